/*
 * Looks up the full, top and bottom fragment holder FrameLayouts and assigns them to
 * CallActivity's fields; unbind nulls them again. The single-argument constructor searches from
 * the window's decor view, so the content view must already be set when it runs.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class CallActivity_ViewBinding implements Unbinder {
	private CallActivity target;

	public CallActivity_ViewBinding(CallActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public CallActivity_ViewBinding(CallActivity target, View source) {
		this.target = target;

		target.mFullFragmentHolder = Utils.findRequiredViewAsType(source, R.id.fragmentFull, "field 'mFullFragmentHolder'", FrameLayout.class);
		target.mPrimaryFragmentHolder = Utils.findRequiredViewAsType(source, R.id.fragmentTop, "field 'mPrimaryFragmentHolder'", FrameLayout.class);
		target.mSecondaryFragmentHolder = Utils.findRequiredViewAsType(source, R.id.fragmentBottom, "field 'mSecondaryFragmentHolder'", FrameLayout.class);
	}

	@Override
	public void unbind() {
		CallActivity target = this.target;
		// A second unbind throws, because the first unbind already dropped the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mFullFragmentHolder = null;
		target.mPrimaryFragmentHolder = null;
		target.mSecondaryFragmentHolder = null;
	}
}
