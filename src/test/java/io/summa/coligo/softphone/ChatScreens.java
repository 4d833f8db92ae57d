package io.summa.coligo.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;

/** Finds and taps views of the chat screens as a user would. */
final class ChatScreens {

    static final String ANNA_ID = "3f1c2a9e-6b1d-4c55-9a57-1e0c0b6a2011";
    static final String BEN_ID = "5d2e8b40-7c3a-4f61-8e2b-2a1d3c4b2022";
    static final String CLARA_ID = "7a9b1c2d-3e4f-4a5b-9c6d-3e2f1a0b2033";
    static final String DAVID_ID = "9c8d7e6f-5a4b-4c3d-8e2f-4b3a2c1d2044";
    static final String ANNA_BEN_CHAT = "56a80db2-85f2-452f-82a6-f24a68624843";

    private ChatScreens() {
    }

    /** Every shown text view under the root whose text equals the given one. */
    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }

    static boolean shows(Activity activity, String text) {
        return !texts(activity.getWindow().getDecorView(), text).isEmpty();
    }

    /** Waits for the condition; on a time-out prints the screen's view tree. */
    static void await(Activity activity, String what, java.util.function.BooleanSupplier condition) {
        try {
            AppHost.waitFor(what + " on " + activity.getClass().getSimpleName(), condition);
        } catch (AssertionError e) {
            try {
                StartAppTest.show(activity, "timeout.png");
            } catch (Exception ignored) {
                // the time-out is what is reported
            }
            throw e;
        }
    }

    /** Taps the nearest clickable view that holds the shown text. */
    static void tapText(Activity activity, String text) {
        tapIn(activity, activity.getWindow().getDecorView(), text);
    }

    /** Taps the nearest clickable view under the root that holds the shown text. */
    static void tapIn(Activity activity, View root, String text) {
        await(activity, "\"" + text + "\"", () -> !texts(root, text).isEmpty());
        View view = texts(root, text).get(0);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** Long-presses the nearest long-clickable view that holds the shown text. */
    static void longPressText(Activity activity, String text) {
        AppHost.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
        View view = texts(activity.getWindow().getDecorView(), text).get(0);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        AppHost.idle();
    }

    /** Presses the view down, and lifts the finger after the given time. */
    static void press(View view, long holdMs) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.idle();
        if (holdMs > 0) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + holdMs, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    /** The row of the chat list (a child of the recycler view) that shows the text. */
    static View row(Activity activity, String text) {
        return rowIn(activity.getWindow().getDecorView(), text);
    }

    /** The row of a list under the root (a child of a recycler view) that shows the text. */
    static View rowIn(View root, String text) {
        View view = texts(root, text).get(0);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The drawable resource an image view of the row was last given, or 0 when it is hidden. */
    static int shownImage(View row, int imageViewId) {
        android.widget.ImageView image = row.findViewById(imageViewId);
        if (image == null || image.getVisibility() != View.VISIBLE || image.getDrawable() == null) {
            return 0;
        }
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Picks the item of the latest list dialog that reads the given text. */
    static void pickInDialog(String item) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no \"" + item + "\" in the dialog");
    }

    /** Presses the given button of the latest dialog. */
    static void pressDialogButton(int which) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        AppHost.idle();
    }

    /** Opens the chat list tab of the main screen and taps the chat of that name. */
    static Intent openFromChatList(MainActivity main, String name) {
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        AppHost.idle();
        tapIn(main, main.findViewById(R.id.rvChatList), name);
        return nextStartedOf(main, ChatActivity.class);
    }

    /** Plays the pull-down gesture on the swipe-to-refresh layout. */
    static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        AppHost.idle();
    }

    /**
     * Plays the system picker that the media toolkit started for a result: waits for the request
     * and for the toolkit to wait on it, then answers with the given content.
     */
    static Intent answerPicker(Activity activity, android.net.Uri content) {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] request = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // Earlier plain starts (the chat screen itself) are listed too, with request code -1.
        await(activity, "a picker", () -> (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && request[0].requestCode >= 0);
        await(activity, "the toolkit waiting for the picker", ChatScreens::toolkitWaits);
        // By request code: choosers look alike to an intent match.
        shadowOf(activity).callOnActivityResult(request[0].requestCode, Activity.RESULT_OK, new Intent().setData(content));
        AppHost.idle();
        return request[0].intent;
    }

    private static boolean toolkitWaits() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if ("io.summa.Lockable".equals(frame.getClassName()) && "lock".equals(frame.getMethodName())
                        && entry.getKey().getState() == Thread.State.TIMED_WAITING) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lays a recycler view out again so that it binds the rows its adapter announced. */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Opens the direct chat with the user from the roster row, as a tap with the default action does. */
    static ChatActivity openFromRoster(MainActivity main, String name) {
        tapIn(main, main.findViewById(R.id.rvRoster), name);
        return start(ChatActivity.class, nextStartedOf(main, ChatActivity.class));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    static Intent nextStartedOf(Activity activity, Class<? extends Activity> type) {
        Intent intent = AppHost.nextStarted(activity);
        if (!type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return intent;
    }

    static void noMoreStarted(Activity activity) {
        shadowOf(activity).clearNextStartedActivities();
    }
}
