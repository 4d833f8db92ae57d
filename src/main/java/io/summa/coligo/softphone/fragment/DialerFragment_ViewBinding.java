/*
 * Generated ButterKnife binding for DialerFragment. The constructor looks up each annotated field
 * by id in the inflated root and assigns it, and it wires the backspace, back-to-call, call and
 * hide views to the fragment's single onClick, which switches on the view id. The backspace long
 * press goes to onLongClickBackspace. The four clickable views are kept so unbind can detach their
 * listeners.
 */
package io.summa.coligo.softphone.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.dialer.AppCompatDialerEditText;
import io.summa.coligo.softphone.widget.dialer.DialerView;

public class DialerFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; this null is also what makes a second unbind throw.
   */
  private DialerFragment target;

  /**
   * The views that received listeners are kept only so unbind can remove those listeners.
   */
  private View backspaceView;
  private View backToCallView;
  private View callView;
  private View hideView;

  public DialerFragment_ViewBinding(final DialerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView and its variants throw if the id is missing from the inflated layout, so
    // every field bound here must exist in it.
    target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.etPhoneNumber, "field 'etPhoneNumber'", AppCompatDialerEditText.class);
    // The backspace view is looked up once and used for the field, the click and the long press,
    // so all three refer to the same view.
    view = Utils.findRequiredView(source, R.id.ivBackspace, "field 'mBtnBackspace', method 'onClick', and method 'onLongClickBackspace'");
    target.mBtnBackspace = Utils.castView(view, R.id.ivBackspace, "field 'mBtnBackspace'", ImageView.class);
    backspaceView = view;
    // All four clickable views share target.onClick; DebouncingOnClickListener discards a click
    // that arrives right after another one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        // The fragment's return value decides whether the long press is consumed.
        return target.onLongClickBackspace();
      }
    });
    target.mDialerView = Utils.findRequiredViewAsType(source, R.id.dialpadHolder, "field 'mDialerView'", DialerView.class);
    view = Utils.findRequiredView(source, R.id.btnBackToCall, "field 'mBtnBackToCall' and method 'onClick'");
    target.mBtnBackToCall = Utils.castView(view, R.id.btnBackToCall, "field 'mBtnBackToCall'", Button.class);
    backToCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.iBtnCall, "field 'btnCall' and method 'onClick'");
    target.btnCall = Utils.castView(view, R.id.iBtnCall, "field 'btnCall'", ImageButton.class);
    callView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.mCsLayout = Utils.findRequiredViewAsType(source, R.id.dialpadContraint, "field 'mCsLayout'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.btnHide, "field 'hideButton' and method 'onClick'");
    target.hideButton = Utils.castView(view, R.id.btnHide, "field 'hideButton'", Button.class);
    hideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.mDialerLayout = Utils.findRequiredViewAsType(source, R.id.includeDialer, "field 'mDialerLayout'", ConstraintLayout.class);
    target.mDialerBaselineGuideline = Utils.findRequiredViewAsType(source, R.id.glBaselineDtmf, "field 'mDialerBaselineGuideline'", Guideline.class);
    target.mDTMFLayout = Utils.findRequiredViewAsType(source, R.id.includeDTMF, "field 'mDTMFLayout'", ConstraintLayout.class);
    target.mHideDialer = Utils.findRequiredViewAsType(source, R.id.llEmptyList, "field 'mHideDialer'", LinearLayout.class);
    target.mDialerErrorSmallText = Utils.findRequiredViewAsType(source, R.id.tvDialerErrorSmallText, "field 'mDialerErrorSmallText'", TextView.class);
  }

  /**
   * The fragment calls this from onDestroyView after removing its own listeners; the bound fields
   * go to null here, so later fragment code must null-check them.
   */
  @Override
  public void unbind() {
    DialerFragment target = this.target;
    // A second call fails, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPhoneNumber = null;
    target.mBtnBackspace = null;
    target.mDialerView = null;
    target.mBtnBackToCall = null;
    target.btnCall = null;
    target.mCsLayout = null;
    target.hideButton = null;
    target.mDialerLayout = null;
    target.mDialerBaselineGuideline = null;
    target.mDTMFLayout = null;
    target.mHideDialer = null;
    target.mDialerErrorSmallText = null;

    // Listeners are detached so the views no longer call back into the fragment.
    backspaceView.setOnClickListener(null);
    backspaceView.setOnLongClickListener(null);
    backspaceView = null;
    backToCallView.setOnClickListener(null);
    backToCallView = null;
    callView.setOnClickListener(null);
    callView = null;
    hideView.setOnClickListener(null);
    hideView = null;
  }
}
