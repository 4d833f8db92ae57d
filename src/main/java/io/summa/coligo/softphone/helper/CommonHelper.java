/*
 * Shows long toasts through one shared instance. The previous toast is cancelled first, so a new
 * message replaces the old one at once instead of waiting in the queue.
 */
package io.summa.coligo.softphone.helper;

import android.content.Context;
import android.widget.Toast;

public class CommonHelper {

    private static CommonHelper INSTANCE;
    /**
     * The last toast shown, kept only so the next showToast can cancel it.
     */
    private Toast toast;

    public static CommonHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CommonHelper();
        }
        return INSTANCE;
    }

    public void showToast(Context context, int messageResId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, messageResId, Toast.LENGTH_LONG);
        toast.show();
    }

    public void showToast(Context context, String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
