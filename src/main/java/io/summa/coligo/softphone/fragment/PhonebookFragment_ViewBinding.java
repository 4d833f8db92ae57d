/*
 * Looks up the phonebook fragment's list and empty-list label in an inflated view and assigns them
 * to its fields, then nulls them in unbind, which may run only once.
 */
package io.summa.coligo.softphone.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

public class PhonebookFragment_ViewBinding implements Unbinder {
  private PhonebookFragment target;

  public PhonebookFragment_ViewBinding(PhonebookFragment target, View source) {
    this.target = target;

    // Required lookups: a missing id or a view of another class makes construction fail rather
    // than leave the field null.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvPhonebook, "field 'recyclerView'", CustomRecyclerView.class);
    target.tvEmptyList = Utils.findRequiredViewAsType(source, R.id.tvEmptyList, "field 'tvEmptyList'", TextView.class);
  }

  @Override
  public void unbind() {
    PhonebookFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a second unbind call hits the check above and throws.
    this.target = null;

    target.recyclerView = null;
    target.tvEmptyList = null;
  }
}
