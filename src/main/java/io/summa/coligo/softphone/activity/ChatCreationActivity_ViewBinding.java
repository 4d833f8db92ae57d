/*
 * Binds ChatCreationActivity's view fields to views looked up by id under a root view, and sets
 * them back to null on unbind.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.CustomRecyclerView;
import io.summa.coligo.softphone.widget.SearchableEditText;

public class ChatCreationActivity_ViewBinding implements Unbinder {
  private ChatCreationActivity target;

  public ChatCreationActivity_ViewBinding(ChatCreationActivity target) {
    // Uses the window's decor view as root, so setContentView must already have run or the lookups
    // fail.
    this(target, target.getWindow().getDecorView());
  }

  public ChatCreationActivity_ViewBinding(ChatCreationActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the string names the
    // field in that error.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvRoster, "field 'recyclerView'", CustomRecyclerView.class);
    target.search = Utils.findRequiredViewAsType(source, R.id.glSearchEdit, "field 'search'", SearchableEditText.class);
    target.tvEmptyList = Utils.findRequiredViewAsType(source, R.id.tvEmptyList, "field 'tvEmptyList'", TextView.class);
    target.tvEmptyMembersList = Utils.findRequiredViewAsType(source, R.id.tvEmptyHorizontalList, "field 'tvEmptyMembersList'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.horizontalRecycle = Utils.findRequiredViewAsType(source, R.id.horizontalRecycle, "field 'horizontalRecycle'", CustomRecyclerView.class);
  }

  @Override
  public void unbind() {
    ChatCreationActivity target = this.target;
    // Unbinding works once; target is nulled, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.search = null;
    target.tvEmptyList = null;
    target.tvEmptyMembersList = null;
    target.toolbar = null;
    target.horizontalRecycle = null;
  }
}
