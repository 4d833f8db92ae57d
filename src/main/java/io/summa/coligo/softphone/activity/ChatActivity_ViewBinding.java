/*
 * Finds the chat screen's views in the activity layout, assigns them to ChatActivity's fields, and
 * attaches click handlers to the media send and cancel edit buttons. Each lookup is required: a
 * missing id or a view of the wrong type makes the constructor fail. The quoted field and method
 * names only label that error. unbind nulls every field and detaches both listeners, and it may
 * run only once per binding.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.MorphingButton;

public class ChatActivity_ViewBinding implements Unbinder {
	private ChatActivity target;

	/**
	 * Keeps the media send button so unbind can remove its listener even after the target's fields
	 * have been nulled.
	 */
	private View view1;

	/**
	 * Keeps the cancel edit button for the same reason as view1.
	 */
	private View view2;

	public ChatActivity_ViewBinding(ChatActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	/**
	 * target is final so the anonymous click listeners below can capture it.
	 */
	public ChatActivity_ViewBinding(final ChatActivity target, View source) {
		this.target = target;

		View view;
		target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.srlRefreshWrapper, "field 'refreshLayout'", SwipeRefreshLayout.class);
		target.recyclerViewChat = Utils.findRequiredViewAsType(source, R.id.rvChat, "field 'recyclerViewChat'", RecyclerView.class);
		target.composeChat = Utils.findRequiredViewAsType(source, R.id.etComposeChat, "field 'composeChat'", EditText.class);
		// The lookup and the cast are split because this one view is both stored in a field and
		// given a click listener.
		view = Utils.findRequiredView(source, R.id.btnMediaSendButton, "field 'btnMediaSendButton' and method 'sendMediaMessage'");
		target.btnMediaSendButton = Utils.castView(view, R.id.btnMediaSendButton, "field 'btnMediaSendButton'", Button.class);
		view1 = view;
		// The debouncing listener filters out rapid repeated clicks before doClick forwards to
		// sendMediaMessage.
		view.setOnClickListener(
				new DebouncingOnClickListener() {
					@Override
					public void doClick(View clickedView) {
						target.sendMediaMessage();
					}
				});
		view = Utils.findRequiredView(source, R.id.btnCancelEditButton, "field 'btnCancelEditButton' and method 'cancelMessageEditing'");
		target.btnCancelEditButton = Utils.castView(view, R.id.btnCancelEditButton, "field 'btnCancelEditButton'", Button.class);
		view2 = view;
		view.setOnClickListener(
				new DebouncingOnClickListener() {
					@Override
					public void doClick(View clickedView) {
						target.cancelMessageEditing();
					}
				});
		target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
		target.llConnectionState = Utils.findRequiredViewAsType(source, R.id.llConnectionState, "field 'llConnectionState'", LinearLayout.class);
		target.tvConnectionState = Utils.findRequiredViewAsType(source, R.id.tvConnectionState, "field 'tvConnectionState'", TextView.class);
		target.mSendMessageMorphingButton = Utils.findRequiredViewAsType(source, R.id.mbSend, "field 'mSendMessageMorphingButton'", MorphingButton.class);
		target.mRecordingTime = Utils.findRequiredViewAsType(source, R.id.tvRecordingTime, "field 'mRecordingTime'", TextView.class);
		target.mRecordPanel = Utils.findRequiredViewAsType(source, R.id.flRecordPanel, "field 'mRecordPanel'", FrameLayout.class);
		target.mSlideHolder = Utils.findRequiredViewAsType(source, R.id.llSlideTextHolder, "field 'mSlideHolder'", LinearLayout.class);
		target.mSendMessageWrapper = Utils.findRequiredViewAsType(source, R.id.rlSendWrapper, "field 'mSendMessageWrapper'", RelativeLayout.class);
		target.mNewMessage = Utils.findRequiredViewAsType(source, R.id.rlNewMessage, "field 'mNewMessage'", RelativeLayout.class);
		target.mNewMessageText = Utils.findRequiredViewAsType(source, R.id.tvNewMessageText, "field 'mNewMessageText'", TextView.class);
		target.mArrowDown = Utils.findRequiredViewAsType(source, R.id.ivDownArrow, "field 'mArrowDown'", ImageView.class);
	}

	@Override
	public void unbind() {
		ChatActivity target = this.target;
		// Throws on a second call, since the first call already set target to null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.refreshLayout = null;
		target.recyclerViewChat = null;
		target.composeChat = null;
		target.btnMediaSendButton = null;
		target.btnCancelEditButton = null;
		target.toolbar = null;
		target.llConnectionState = null;
		target.tvConnectionState = null;
		target.mSendMessageMorphingButton = null;
		target.mRecordingTime = null;
		target.mRecordPanel = null;
		target.mSlideHolder = null;
		target.mSendMessageWrapper = null;
		target.mNewMessage = null;
		target.mNewMessageText = null;
		target.mArrowDown = null;

		// Removing the listeners matters because each one captured the activity; a view that
		// outlives this binding would otherwise keep the activity reachable.
		view1.setOnClickListener(null);
		view1 = null;
		view2.setOnClickListener(null);
		view2 = null;
	}
}
