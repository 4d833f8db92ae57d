/*
 * Turns a content or file URI into a bare file name and splits that name at its last dot.
 * ContentFileSource uses these to name the local copy of a picked file.
 */
package io.summa;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Responsible for providing utilities for file management.
 */
class FileUtils {

    static String getFileNameWithExtension(Context context, Uri uri) {
        String fileNameWithExt = null;

        if (uri == null || uri.getScheme() == null) {
            return null;
        }

        // For content URIs, the name is the provider's DISPLAY_NAME from the first cursor row.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileNameWithExt = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // When there is no display name, the URI path is used instead.
        if (fileNameWithExt == null && uri.getPath() != null) {
            fileNameWithExt = uri.getPath();
        }
        if (fileNameWithExt != null) {
            // Keeps only the part after the last slash or backslash, e.g. "a/b/c.png" gives
            // "c.png".
            int cut = Math.max(fileNameWithExt.lastIndexOf('/'), fileNameWithExt.lastIndexOf('\\'));
            if (cut != -1) {
                fileNameWithExt = fileNameWithExt.substring(cut + 1);
            }
            // Returns null for "." and "..", since neither is a real file name.
            if (fileNameWithExt.equals(".") || fileNameWithExt.equals("..")) {
                return null;
            }
        }
        return fileNameWithExt;
    }


    static String getFileName(String fileNameWithExt) {
        int pos = fileNameWithExt.lastIndexOf(".");
        String fileName = "";

        // Requires pos > 0, so "Photo.JPG" gives "photo", while ".bashrc" or "readme" give an
        // empty name.
        if (pos > 0)
            fileName = fileNameWithExt.substring(0, pos).toLowerCase();

        return fileName;
    }

    static String getFileExtension(String fileNameWithExt) {
        int pos = fileNameWithExt.lastIndexOf(".");
        String fileExt = "";

        // Under the same rule, "Photo.JPG" gives "jpg", while a name without a dot gives "".
        if (pos > 0)
            fileExt = fileNameWithExt.substring(pos + 1).toLowerCase();

        return fileExt;
    }
}
