/*
 * Drives the profile screen. It opens a colleague's read-only profile from the roster, edits the
 * user's own job title, phones and emails with checks on new entries, and replaces the avatar with
 * a picture passed through the crop screen. External apps are simulated by delivering activity
 * results straight to the activity, and each change is confirmed both in the server's user
 * settings and in the app's grid managers. Static helpers find a text view anywhere under a root
 * by a depth-first search, climb to the enclosing RecyclerView row and pick items in alert
 * dialogs; OnboardingTest imports findText. Native graphics mode gives Bitmap real pixels, so the
 * avatar's size can be checked after an encode and decode.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.summa.MediaToolkitCropImageActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;

/**
 * A colleague's profile and the own one, its edit and save, and the avatar from the gallery
 * or the camera through the crop screen. The test plays the gallery and camera apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-mdpi")
public class ProfileTest {

    /**
     * Started before each test and stopped after it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void editsOwnPhonesEmailsAndJobTitle() throws Exception {
        ProfileActivity profile = openOwnProfileForEditing();
        View root = profile.getWindow().getDecorView();

        ((TextView) root.findViewById(R.id.etJobTitle)).setText("Head of Sales");
        // a new home phone: a tap on the add row, then its type in the dialog
        addRow(root, "Add phone", "Home").setText("+41445559999");
        // Removes the row of the phone shown as "+41 44 555 20 11" with that row's own remove
        // button.
        rowOf(withText(root, "+41 44 555 20 11")).findViewById(R.id.ibRemove).performClick();
        AppHost.idle();
        // Email rows are edit fields that show their current value, so the field is found by its
        // text and overwritten.
        withText(root, "anna.berg@example.test").setText("anna@sales.example.test");
        withText(root, "Save").performClick();

        // the read-only profile again, loaded from the server
        AppHost.waitFor("the saved profile", () -> findText(root, "+41445559999") != null
                && root.findViewById(R.id.etJobTitle) == null);
        // The save confirmation is the latest toast.
        assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
        // The job title is checked on the server as well as on screen.
        assertEquals("Head of Sales", host.server.userSetting("anna", "job_title"));
        // withText asserts that a view shows the text, so these lines check that the saved values
        // are displayed.
        withText(root, "Head of Sales");
        withText(root, "anna@sales.example.test");
        // The removed phone and the replaced email are gone.
        assertNull(findText(root, "+41 44 555 20 11"));
        assertNull(findText(root, "anna.berg@example.test"));
        // The phone's category label shows the type picked in the dialog.
        TextView label = rowOf(withText(root, "+41445559999")).findViewById(R.id.userProfileCategoryItemTitle);
        assertEquals("Home", label.getText().toString());
    }

    @Test
    public void savesOnlyValidPhonesAndEmails() throws Exception {
        ProfileActivity profile = openOwnProfileForEditing();
        View root = profile.getWindow().getDecorView();
        TextView phone = addRow(root, "Add phone", "Mobile (private)");
        // Letters make the number invalid.
        phone.setText("12ab");
        withText(root, "Save").performClick();
        AppHost.idle();
        assertEquals("Please enter a valid phone number.", ShadowToast.getTextOfLatestToast());
        // The job title field is still present, so the screen stayed in edit mode.
        assertNotNull("left the edit screen", root.findViewById(R.id.etJobTitle));

        // Correcting the phone in place lets the next save pass the phone check and stop at the
        // email.
        phone.setText("+41791234567");
        // a new email row left blank also stops the save
        addRow(root, "Add email", "Personal");
        withText(root, "Save").performClick();
        AppHost.idle();
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertNotNull("left the edit screen", root.findViewById(R.id.etJobTitle));

        // The blank email row is found by its type label and removed.
        rowOf(withText(root, "Personal")).findViewById(R.id.ibRemove).performClick();
        AppHost.idle();
        withText(root, "Save").performClick();
        // the type chosen for the phone comes back from the server
        AppHost.waitFor("the saved profile", () -> findText(root, "+41791234567") != null
                && root.findViewById(R.id.etJobTitle) == null);
        TextView label = rowOf(withText(root, "+41791234567")).findViewById(R.id.userProfileCategoryItemTitle);
        assertEquals("Mobile (private)", label.getText().toString());
        // The original email is still there after the save.
        withText(root, "anna.berg@example.test");
    }

    /** Adds a row through the add row and the type dialog; returns the new row's text field. */
    private static TextView addRow(View root, String addLabel, String type) {
        // The add row is touched with a raw ACTION_UP event instead of performClick.
        tap(rowOf(withText(root, addLabel)));
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = types.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared as strings; each item equal to the type is checked, and the
            // positive button then confirms the choice.
            if (type.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.setItemChecked(i, true);
            }
        }
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        TextView added = rowOf(withText(root, type)).findViewById(R.id.tvCategoryItemData);
        // A new row's data field starts empty, which tells it apart from the existing rows.
        assertEquals("", added.getText().toString());
        return added;
    }

    @Test
    public void showsColleaguesProfileFromTheRoster() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        View roster = main.findViewById(R.id.rvRoster);
        // The roster fills asynchronously from the server.
        AppHost.waitFor("Ben in the roster", () -> findText(roster, "Ben Keller") != null);
        // A long press reveals the row's info action, and the row is looked up again after idling.
        rowOf(withText(roster, "Ben Keller")).findViewById(R.id.clMainLayout).performLongClick();
        AppHost.idle();
        rowOf(withText(roster, "Ben Keller")).findViewById(R.id.llInfo).performClick();
        Intent intent = AppHost.nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        View root = profile.getWindow().getDecorView();
        // Ben's phone number on screen shows that the profile data has arrived.
        AppHost.waitFor("Ben's profile", () -> findText(root, "+41 79 555 20 22") != null);
        withText(root, "Ben Keller");
        withText(root, "Support Engineer");
        withText(root, "ben.keller@example.test");
        withText(root, "202");
        // another user's profile cannot be edited
        assertNull(findText(root, "Edit"));
    }

    @Test
    public void changesAvatarFromGalleryThenDeletesIt() throws Exception {
        // Granted up front so no permission request interrupts the gallery flow.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileActivity profile = openOwnProfileForEditing();
        View root = profile.getWindow().getDecorView();

        root.findViewById(R.id.ivAvatar).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Choose from gallery");
        Intent chooser = AppHost.nextStarted(profile);
        // The app wraps a GET_CONTENT intent in a chooser, and the inner intent is checked.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A 1200x900 picture is wider than it is tall, so the square crop has to cut it.
        File picked = picture(1200, 900);
        // The gallery's answer is a file URI, delivered as the result of the chooser's request.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAsOffered(profile);

        String link = uploadedAvatarLink(profile);
        // The avatar is fetched over HTTP from the link the app uses, then decoded.
        Bitmap served = BitmapFactory.decodeStream(new URL(link).openStream());
        // cropped to a square, then brought down to the toolkit's 256 px
        assertEquals(256, served.getWidth());
        assertEquals(256, served.getHeight());

        // Removing the avatar goes through the same avatar dialog.
        root.findViewById(R.id.ivAvatar).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Remove picture");
        // Done when the server setting is cleared, the latest dialog is no longer shown and the
        // app has no personal avatar link.
        AppHost.waitFor("the avatar removed", () -> host.server.userSetting("anna", "avatar") == null
                && !ShadowDialog.getLatestDialog().isShowing()
                && profile.getGrid().getAvatarManager().getPersonalAvatarLink() == null);
    }

    @Test
    public void takesAvatarWithTheCamera() throws Exception {
        // Granted so the capture intent starts without a permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileActivity profile = openOwnProfileForEditing();

        profile.findViewById(R.id.ivAvatar).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Take a photo");
        Intent capture = AppHost.nextStarted(profile);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app supplies an output location for the photo.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera screen hands back the picture's file
        File photo = picture(600, 800);
        // The result carries the photo file as its data, not at the EXTRA_OUTPUT location.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        cropAsOffered(profile);

        Bitmap served = BitmapFactory.decodeStream(new URL(uploadedAvatarLink(profile)).openStream());
        // A 600x800 picture is taller than it is wide, and it still comes back square.
        assertEquals(served.getWidth(), served.getHeight());
    }

    /** The user accepts the crop screen that the toolkit opens, and its result goes back. */
    private static void cropAsOffered(ProfileActivity profile) {
        // The crop screen is the next activity the profile starts after the picture result.
        Intent cropIntent = AppHost.nextStarted(profile);
        assertEquals(MediaToolkitCropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        MediaToolkitCropImageActivity crop = Robolectric.buildActivity(MediaToolkitCropImageActivity.class, cropIntent).setup().get();
        CropImageView cropView = crop.findViewById(R.id.cropImageView);
        // The crop view loads the picture asynchronously.
        AppHost.waitFor("the picture in the crop screen", () -> cropView.getBitmap() != null);
        crop.findViewById(R.id.btnCrop).performClick();
        AppHost.waitFor("the crop screen to finish", crop::isFinishing);
        // Activities built separately are not linked, so the crop screen's result code and intent
        // are handed to the profile by hand, as onActivityResult would receive them.
        shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Waits for the upload to reach the server and the app; returns the app's link to the avatar. */
    private String uploadedAvatarLink(ProfileActivity profile) {
        // The server's avatar setting starts as anna.png, so any other value means the upload
        // arrived; the latest dialog must also be closed.
        AppHost.waitFor("the uploaded avatar", () -> !"anna.png".equals(host.server.userSetting("anna", "avatar"))
                && !ShadowDialog.getLatestDialog().isShowing());
        String name = host.server.userSetting("anna", "avatar");
        // The app learns the new name through its user settings, and the link is read only once
        // they match.
        AppHost.waitFor("the new avatar in the app's settings", () ->
                name.equals(profile.getGrid().getConnectionManager().getUserSettings().getValue("avatar")));
        String link = profile.getGrid().getAvatarManager().getPersonalAvatarLink();
        // The link ends in the file name that the server stored.
        assertTrue(link, link.endsWith("/" + name));
        return link;
    }

    private ProfileActivity openOwnProfileForEditing() {
        MainActivity main = host.signIn("anna", "anna-pass");
        withText(main.findViewById(R.id.optionsList), "My profile").performClick();
        Intent intent = AppHost.nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        View root = profile.getWindow().getDecorView();
        // The own profile has loaded once its mobile number shows.
        AppHost.waitFor("the own profile", () -> findText(root, "+41 79 555 20 11") != null);
        withText(root, "Edit").performClick();
        // the edit list is refreshed 200 ms after its profile arrives
        AppHost.waitFor("the edit screen", () -> {
            // Each poll moves the looper 200 ms forward, so the delayed refresh runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Both the job title field and the add-phone row must exist before editing starts.
            return root.findViewById(R.id.etJobTitle) != null && findText(root, "Add phone") != null;
        });
        return profile;
    }

    /** Taps the dialog's list item that shows the text. */
    static void pick(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Goes through the list's item-click listener, using child i as the item's view,
                // which matches while the list shows its first item at the top.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        // Reached when no item's text equals the one asked for.
        throw new AssertionError("no item " + item);
    }

    /** A photo as the gallery app would hand it over. */
    static File picture(int width, int height) throws Exception {
        // An ARGB_8888 bitmap of the given size, filled with one colour and saved as a lossless
        // PNG in the app's cache directory.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The list row that holds the view. */
    static View rowOf(View view) {
        View row = view;
        // Climbs through the parents until the next one is a RecyclerView; the view must lie
        // inside one.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** A finger lifted at the row's left edge. */
    static void tap(View view) {
        // An up event at (1, 1) with a down time and an event time of 0; obtain takes a pooled
        // event, so it is recycled after the dispatch.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        AppHost.idle();
    }

    static TextView withText(View root, String text) {
        TextView view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        return view;
    }

    static TextView findText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        // The first match in a depth-first pre-order walk: a parent before its children, and
        // earlier children before later ones.
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, String text, List<TextView> found) {
        // contentEquals compares against any CharSequence, such as spannable text, not only a
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add((TextView) view);
        }
        // Every match is collected, though callers use only the first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }
}
