/*
 * Connects the four view fields of GroupChatSetupActivity to views found by ID under a source
 * view, which is the window's decor view when only the activity is given. unbind clears those
 * fields and may run once only; a second call throws IllegalStateException because the stored
 * target is already null.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class GroupChatSetupActivity_ViewBinding implements Unbinder {
  private GroupChatSetupActivity target;

  public GroupChatSetupActivity_ViewBinding(GroupChatSetupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GroupChatSetupActivity_ViewBinding(GroupChatSetupActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception if the ID is missing or the view has a different type;
    // the quoted field name is used in that message.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvMemberList, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ivGroupImage = Utils.findRequiredViewAsType(source, R.id.ivGroupImage, "field 'ivGroupImage'", ImageView.class);
    target.etGroupName = Utils.findRequiredViewAsType(source, R.id.etGroupName, "field 'etGroupName'", EditText.class);
  }

  @Override
  public void unbind() {
    GroupChatSetupActivity target = this.target;
    // The target is nulled before the fields are cleared, which is what makes any second unbind
    // fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.toolbar = null;
    target.ivGroupImage = null;
    target.etGroupName = null;
  }
}
