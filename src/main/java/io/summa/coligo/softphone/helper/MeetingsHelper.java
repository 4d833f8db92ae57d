/*
 * Recognises meeting invite links in text and opens links in a Custom Tab. isMeetingInvite checks
 * text against a fixed list of host and path prefixes. openMeetings launches a given link with a
 * tinted toolbar and falls back to a toast when no browser can handle it.
 */
package io.summa.coligo.softphone.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import io.summa.coligo.softphone.R;

import java.util.Arrays;
import java.util.List;

public class MeetingsHelper {

    public static final String COLIGO_MEETINGS_URL = "meetings.alpha.example/meeting/";
    public static final String COLIGO_STAGING__MEETINGS_URL = "meetings-staging.alpha.example/meeting/";
    public static final String ENREACH_MEETINGS_URL = "meetings.beta.example/meeting/";
    public static final String ENREACH_STAGING_MEETINGS_URL = "meetings-staging.beta.example/meeting/";
    public static final String SWYX_MEETINGS_URL = "meeting.gamma.example/meeting/";
    public static final String SWYX_STAGING_MEETINGS_URL = "staging-meeting.gamma.example/meeting/";
    public static final String SUMMA_MEETINGS_URL = "meetings.delta.example/meeting/";
    public static final String MASVOZ_MEETINGS_URL = "meetings.epsilon.example/meeting/";
    public static final String IPNORDIC_MEETINGS_URL = "meetings.zeta.example/meeting/";
    public static final String CENTILE_MEETINGS_URL = "meetings.eta.example/meeting/";
    public static final String UAT_GRID_MEETINGS_URL = "uat-grid.meetings.delta.example/meeting/";

    /**
     * The prefixes carry no scheme, so both http and https links match. A meeting host constant
     * that is not listed here is never matched by isMeetingInvite.
     */
    public static final List<String> meetingsURLs = Arrays.asList(
            COLIGO_MEETINGS_URL,
            COLIGO_STAGING__MEETINGS_URL,
            ENREACH_MEETINGS_URL,
            ENREACH_STAGING_MEETINGS_URL,
            SWYX_MEETINGS_URL,
            SWYX_STAGING_MEETINGS_URL,
            SUMMA_MEETINGS_URL,
            MASVOZ_MEETINGS_URL,
            IPNORDIC_MEETINGS_URL,
            CENTILE_MEETINGS_URL,
            UAT_GRID_MEETINGS_URL
    );

    /**
     * The link is passed to Uri.parse unchanged. When no app can open it, launchUrl throws
     * ActivityNotFoundException and a short toast is shown instead.
     */
    public static void openMeetings(Context context, String meetingsLink) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(Color.parseColor("#89c98b"));
        CustomTabsIntent customTabsIntent = builder.build();
        try {
            customTabsIntent.launchUrl(context, Uri.parse(meetingsLink));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_web_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A plain substring test, so a prefix anywhere in the text matches; for example, a chat
     * message with a sentence before the link returns true. Null, and text containing none of the
     * prefixes, return false.
     */
    public static boolean isMeetingInvite(String text) {
        if (text != null) {
            for (String meetingURL : meetingsURLs) {
                if (text.contains(meetingURL)) {
                    return true;
                }
            }
        }
        return false;
    }
}
