/*
 * Shows or hides the soft keyboard through InputMethodManager; each method does nothing when the
 * view or the manager is null.
 */
package io.summa.coligo.softphone.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void openSoftInput(View focusedView, Context context) {
        if (focusedView != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // showSoftInput takes effect only for the view that currently holds input focus;
                // SHOW_IMPLICIT marks the request as not explicitly made by the user.
                inputMethodManager
                        .showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void closeSoftInput(View view, Context context) {
        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Hides by window token, so any view attached to the same window works; flags 0
                // means no special hide conditions.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
