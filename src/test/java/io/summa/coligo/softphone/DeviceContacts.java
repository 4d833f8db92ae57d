package io.summa.coligo.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's address book, as the test plays the device: a contacts provider at the
 * ContactsContract authority that answers the app's queries for contacts, their phones and
 * emails (no contact has a photo), and a dialer app.
 */
public final class DeviceContacts extends ContentProvider {

    /** Rows of {name, number}; the contact id is the row's position plus one. */
    private static final List<String[]> CONTACTS = new ArrayList<>();

    /** Puts the contacts, each a {name, number} pair, on the device. */
    static void install(String[]... contacts) {
        CONTACTS.clear();
        for (String[] contact : contacts) {
            CONTACTS.add(contact);
        }
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Puts a dialer app on the device, which takes ACTION_DIAL. */
    static void installDialer(Context context) {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.DialActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < CONTACTS.size(); i++) {
                cursor.addRow(new Object[]{i + 1, CONTACTS.get(i)[0], 1});
            }
            return cursor;
        }
        if (uri.equals(Phone.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
            int id = Integer.parseInt(selectionArgs[0]);
            if (id >= 1 && id <= CONTACTS.size()) {
                cursor.addRow(new Object[]{id, CONTACTS.get(id - 1)[1], String.valueOf(Phone.TYPE_MOBILE)});
            }
            return cursor;
        }
        if (uri.equals(Email.CONTENT_URI)) {
            return new MatrixCursor(new String[]{Email.CONTACT_ID, Email.DATA});
        }
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("no photo: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
