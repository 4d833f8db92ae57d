package io.summa.coligo.grid.helper;

import android.util.Log;

/**
 * Helper class that isolates the parsing of uris and numbers throughout the app
 */
public class UriHelper {
    public static final String TAG = "UriHelper";

    /**
     * Join a number and a second part with "@". As an example, with
     * number = 1234
     * accountUri = host.example
     * <p>
     * this method will return 1234@host.example
     *
     * @param number     The number that is put in front of the "@"
     * @param accountUri The part that is put after the "@"
     * @return The number and the second part joined with "@"
     */
    public static String parseUriFromNumber(String number, String accountUri) {
        return number + "@" + accountUri;
    }

    public static String parseNumberFromUri(String uri) {
        if (uri == null) return null;

        // indexOf gives -1 when there is no ":", so the +1 makes the scan start at 0. "1234@host"
        // still gives "1234".
        int index = uri.indexOf(":") + 1;

        try {
            String temp = uri.substring(index);
            int end = temp.indexOf("@");
            if (end != -1) {
                return temp.substring(0, end);
            }
        }catch(IndexOutOfBoundsException ex) {
            Log.e(TAG, "parseNumberFromUri() IndexOutOfBoundsException: ex = [" + ex.getLocalizedMessage() + "]", ex);
            return uri;
        }

        Log.d(TAG, "parseNumberFromUri() unable to parse with: uri = [" + uri + "]");

        return uri;
    }

    /**
     * parse e.g. "Jane Doe" &lt;sip:1234@host.example&gt; to Jane Doe
     */
    public static String parseUsernameFromUri(String uri) {
        if (uri == null) return null;

        // Takes the text between the first two double quotes. With fewer than two, the input is
        // returned unchanged.
        int index = uri.indexOf("\"");
        if (index != -1) {
            index++;
            try {
                String temp = uri.substring(index);
                int end = temp.indexOf("\"");
                if (end != -1) {
                    return temp.substring(0, end);
                }
            }catch(IndexOutOfBoundsException ex) {
                Log.e(TAG, "parseUsernameFromUri() IndexOutOfBoundsException: ex = [" + ex.getLocalizedMessage() + "]", ex);
                return uri;
            }
        }

        Log.d(TAG, "parseUsernameFromUri() unable to parse with: uri = [" + uri + "]");

        return uri;
    }

    /**
     * Returns its argument unchanged.
     */
    public static String parseUriFromUsername(String initiatedUsername) {
        return initiatedUsername;
    }
}
