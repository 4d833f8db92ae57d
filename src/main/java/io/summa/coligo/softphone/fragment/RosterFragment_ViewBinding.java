/*
 * Finds the two roster views by id in the inflated layout, casts them to the fragment's field
 * types and stores them on the fragment. unbind nulls both fields and throws if called a second
 * time.
 */
package io.summa.coligo.softphone.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

public class RosterFragment_ViewBinding implements Unbinder {
  private RosterFragment target;

  public RosterFragment_ViewBinding(RosterFragment target, View source) {
    this.target = target;

    // Each lookup names its field, so a missing or wrongly typed view reports which field failed.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvRoster, "field 'recyclerView'", CustomRecyclerView.class);
    target.tvEmptyList = Utils.findRequiredViewAsType(source, R.id.tvEmptyList, "field 'tvEmptyList'", TextView.class);
  }

  @Override
  public void unbind() {
    RosterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.tvEmptyList = null;
  }
}
