/*
 * Stores chat message drafts in the app's own preferences file as a single JSON object that maps
 * an address to its draft text. Each save or removal reads the whole map, changes one entry and
 * writes the full JSON string back.
 */
package io.summa.coligo.softphone.helper;

import android.content.Context;
import android.util.Log;

import io.summa.coligo.grid.helper.SharedPreferencesManager;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("LawOfDemeter")
public class SharedPreferencesAppManager extends SharedPreferencesManager {

    public final String tag = SharedPreferencesAppManager.class.getSimpleName();

    public static final String PREF_CHAT_DRAFTS = "io.summa.coligo.grid.pref_chat_drafts";
    public static final String PREF_ROSTER_ACTION = "io.summa.coligo.grid.pref_roster_action";
    public static final String PREF_SHOW_ONBOARDING =
            "io.summa.coligo.grid.pref_show_onboarding";
    public static final String PREF_SHOW_WITHOUT_SOFTPHONE_DIALOG =
            "io.summa.coligo.grid.pref_show_without_softphone_dialog";
    public static final String PREF_AUTO_DOWNLOAD = "io.summa.coligo.grid.pref_auto_download";

    private static final String PREF_SHARED_PREFERENCES_NAME =
            "io.summa.coligo.grid.apppreferences";

    public SharedPreferencesAppManager(Context context) throws IllegalArgumentException {
        super(context, PREF_SHARED_PREFERENCES_NAME);
    }

    /**
     * Saving for an address that already has a draft replaces that draft; GeneralSecurityException
     * from setSharedPreference reaches the caller.
     */
    public void saveDraft(String address, String message) throws GeneralSecurityException {
        Map<String, String> values = getDrafts();
        values.put(address, message);
        JSONObject jsonObject = new JSONObject(values);
        String jsonString = jsonObject.toString();
        setSharedPreference(PREF_CHAT_DRAFTS, jsonString);
    }

    public void removeDraft(String address) throws GeneralSecurityException {
        Map<String, String> values = getDrafts();
        values.remove(address);
        JSONObject jsonObject = new JSONObject(values);
        String jsonString = jsonObject.toString();
        setSharedPreference(PREF_CHAT_DRAFTS, jsonString);
    }

    /**
     * Returns null when the address has no draft.
     */
    public String getDraft(String address) {
        Map<String, String> values = getDrafts();
        return values.get(address);
    }

    /**
     * Reads the stored JSON and falls back to "{}" when nothing is saved. Any failure, such as
     * malformed JSON or a value that is not a string, is logged and the entries read up to that
     * point are returned, possibly none; the next save or removal then writes back only those
     * entries with its own change.
     */
    private Map<String, String> getDrafts() {
        Map<String, String> outMap = new HashMap<>();
        JSONObject jsonObject;

        try {
            String jsonString =
                    getStringSharedPreference(PREF_CHAT_DRAFTS, new JSONObject().toString());
            jsonObject = new JSONObject(jsonString);
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = (String) jsonObject.get(key);
                outMap.put(key, value);
            }
        } catch (Exception e) {
            Log.e(tag, "getDrafts: ", e);
        }
        return outMap;
    }
}
