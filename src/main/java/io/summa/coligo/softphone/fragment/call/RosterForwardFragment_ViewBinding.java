/*
 * Connects RosterForwardFragment's view fields to the views of an inflated layout and later clears
 * them. The constructor looks up each view by id and assigns it to the matching field, failing if
 * a required view is missing or has the wrong type. unbind nulls all five fields and may be called
 * only once.
 */
package io.summa.coligo.softphone.fragment.call;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.CustomRecyclerView;
import io.summa.coligo.softphone.widget.SearchableEditText;

public class RosterForwardFragment_ViewBinding implements Unbinder {
  private RosterForwardFragment target;

  public RosterForwardFragment_ViewBinding(RosterForwardFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvRoster, "field 'mRecyclerView'", CustomRecyclerView.class);
    target.mSearchableEditText = Utils.findRequiredViewAsType(source, R.id.etRosterSearch, "field 'mSearchableEditText'", SearchableEditText.class);
    target.mTVEmptyList = Utils.findRequiredViewAsType(source, R.id.tvEmptyList, "field 'mTVEmptyList'", TextView.class);
    target.mVSearchPanel = Utils.findRequiredView(source, R.id.searchPanel, "field 'mVSearchPanel'");
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tbRosterForwardFragment, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    RosterForwardFragment target = this.target;
    // The first call clears target, so any second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSearchableEditText = null;
    target.mTVEmptyList = null;
    target.mVSearchPanel = null;
    target.mToolbar = null;
  }
}
