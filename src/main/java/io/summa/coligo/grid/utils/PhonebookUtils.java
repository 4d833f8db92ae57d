/*
 * Converts phone numbers between dialable, international and display forms, using the area code
 * and country ID read from the user's SettingsState. The public entry points get that
 * SettingsState from GridProvider's connection manager, then hand the strings to the static rules
 * below: cleanNumberForDial strips punctuation, toE164withPlus and toE164 add country and area
 * prefixes, and getAppropriatePhoneNumber maps hidden-caller and pick-up numbers to labels. When
 * the connection manager or settings are null, the entry points skip conversion and return the
 * input, with getE164Number turning null into "". All shared state is static constants: two length
 * limits, the hidden-caller markers and the country-ID map.
 */
package io.summa.coligo.grid.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.settings.SettingsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookUtils {

    public static final String TAG = PhonebookUtils.class.getSimpleName();

    /**
     * Numbers of at most 5 characters count as extensions; every formatter returns them without
     * adding any prefix.
     */
    private static final int MAX_EXT_LENGTH = 5;
    /**
     * Without a leading 0 or +, numbers longer than 7 characters are taken to already carry a
     * country code and only get a '+'. Numbers of 6 or 7 characters get country code and area code
     * prepended.
     */
    private static final int MAX_LOCAL_LENGTH = 7;

    /**
     * Matched case-insensitively as substrings by isAnonymous, so "Restricted Number" also
     * matches.
     */
    private static final String[] ANONYMOUS = new String[] {
            "blocked",
            "anonymous",
            "unavailable",
            "restricted",
            "unknown"
    };
    /**
     * Maps a settings country ID to the digits prepended as country code. An unknown ID gives
     * null, and the formatters then skip every step that needs a country code.
     */
    private static final Map<String, String> CODES = new HashMap<String, String>() {};

    static {
        CODES.put("1", "31");
        CODES.put("3", "49");
    }

    public static boolean hasName(String name) {
        return !TextUtils.isEmpty(name);
    }

    /**
     * Expects a JSON array of objects, each with a "number" string, and converts each number with
     * getE164Number including '+'. Null or empty input gives an empty list. A parse error,
     * including a missing "number", ends the loop and returns the numbers converted before it.
     */
    public static ArrayList<String> getPhonesFromJson(String json, Context context) {
        ArrayList<String> phones = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.getJSONObject(i);
                    String number = o.getString("number");
                    phones.add(PhonebookUtils.getE164Number(number, context, true));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getPhonesFromJson() [ JSON PARSE ERROR ]", e);
            }
        }

        return phones;
    }

    /**
     * With settings, uses getAppropriatePhoneNumber, so call history can show "Anonymous" or
     * "PICK_UP ..." labels. Without a connection manager or settings, it falls back to
     * getE164Number, which returns the input unchanged, or "" for null.
     */
    public static String formatCallHistoryNumber(String phone, Context context) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(context).getConnectionManager();

        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();
            if (settingsState != null) {
                String area = settingsState.getValue(SettingsState.AREA_CODE);
                String countryID = settingsState.getValue(SettingsState.COUNTRY_ID);
                phone = getAppropriatePhoneNumber(phone, area, countryID, context);
            } else {
                phone = getE164Number(phone, context, true);
            }
        } else {
            phone = getE164Number(phone, context, true);
        }

        return phone;
    }

    /**
     * Returns international digits without a leading '+', via getAppropriatePhoneNumberFull.
     * Without settings the input comes back untouched, including null.
     */
    public static String getPrettyInternationalNumber(String phone, Context context) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(context).getConnectionManager();

        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();
            if (settingsState != null) {
                String area = settingsState.getValue(SettingsState.AREA_CODE);
                String countryID = settingsState.getValue(SettingsState.COUNTRY_ID);
                Log.d(TAG, "formatCallHistoryNumber: area - " + area + " countryId - " + countryID);
                phone = getAppropriatePhoneNumberFull(phone, area, countryID);
            }
        }

        return phone;
    }

    /**
     * With settings, cleans the number and then applies toE164withPlus, where plus decides whether
     * the result starts with '+'. Without settings no cleaning happens: the raw input is returned,
     * or "" for null.
     */
    public static String getE164Number(String phone, Context context, boolean plus) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(context).getConnectionManager();
        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();
            if (settingsState != null) {
                String area = settingsState.getValue(SettingsState.AREA_CODE);
                String countryID = settingsState.getValue(SettingsState.COUNTRY_ID);
                phone = cleanNumberForDial(phone);
                phone = toE164withPlus(phone, area, countryID, plus);
                return phone;
            }
        }
        if (phone != null) {
            return phone;
        } else {
            return "";
        }
    }

    /**
     * Same steps as getE164Number, but passes null instead of a Context to GridProvider.obtain.
     */
    public static String getE164NumberHacky(String phone, boolean plus) {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(null).getConnectionManager();
        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();
            if (settingsState != null) {
                String area = settingsState.getValue(SettingsState.AREA_CODE);
                String countryID = settingsState.getValue(SettingsState.COUNTRY_ID);
                phone = cleanNumberForDial(phone);
                phone = toE164withPlus(phone, area, countryID, plus);
                return phone;
            }
        }
        if (phone != null) {
            return phone;
        } else {
            return "";
        }
    }

    /**
     * Example with area "20" and countryId "1": "1234567" becomes "31201234567", "0612345678"
     * becomes "31612345678", "0049301234" becomes "49301234", and "12345" stays as is because it
     * fits MAX_EXT_LENGTH. Spaces are not removed here.
     */
    public static String getAppropriatePhoneNumberFull(String phone, String area, String countryId) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        if (TextUtils.isEmpty(area)) {
            return phone;
        }
        final String countryCode = CODES.get(countryId);
        if (TextUtils.isEmpty(countryCode)) {
            return phone;
        }
        String current = phone;
        current = current.replace("+", "");
        current = current.replace("*", "");
        if (TextUtils.isEmpty(current)) {
            return "";
        }
        char firstChar = current.charAt(0);
        // Parentheses are removed only when the number starts with '(', so "(020)1234567" becomes
        // "0201234567".
        if (firstChar == '(') {
            current = current.replace("(", "");
            current = current.replace(")", "");
        }
        current = current.replace(".", "");
        current = current.replace("*", "");
        current = current.replace("?", "");
        if (TextUtils.isEmpty(current)) {
            return "";
        }
        firstChar = current.charAt(0);
        if (firstChar == '+') {
            return current.substring(1);
        }
        // The length check keeps substring from throwing on a one-character number.
        if (current.length() >= 2 && current.substring(0, 2).equals("00")) {
            return current.substring(2);
        }
        if (firstChar == '0') {
            return countryCode + current.substring(1);
        }
        if (current.length() <= MAX_EXT_LENGTH) {
            return current;
        }
        return countryCode + area + current;
    }

    /**
     * Builds the call-history display text. The hidden-caller check runs first because it also
     * catches null and empty input before phone.length() is reached. The "*8" check runs before
     * the digit regex, because '*' would fail that regex. The regex accepts only an optional
     * single '+' followed by digits; anything else is shown as given.
     */
    public static String getAppropriatePhoneNumber(String phone, String area, String countryId, Context context) {
        if (isAnonymous(phone)) {
            return "Anonymous";
        }
        if (phone.length() >= 2 && phone.substring(0, 2).equals("*8")) {
            return "PICK_UP " + phone.substring(2);
        }

        if (!Pattern.matches("^[+]{0,1}\\d+$", phone)) {
            return phone;
        }

        if (TextUtils.isEmpty(area)) {
            return phone;
        }

        final String countryCode = CODES.get(countryId);
        if (TextUtils.isEmpty(countryCode)) {
            return phone;
        }
        String e164Phone = toE164(phone, area, countryCode);
        if (TextUtils.isEmpty(e164Phone)) {
            return "Anonymous";
        }
        // toE164 adds no '+' to extensions, so these are shown in their original form.
        if (e164Phone.charAt(0) != '+') {
            return phone;
        }
        // Numbers in another country keep their international form. Numbers in the user's own
        // country go back through getE164Number, which reads the settings again.
        String countryPrefix = e164Phone.substring(0, (1 + countryCode.length()));
        if (!countryPrefix.equals("+" + countryCode)) {
            return e164Phone;
        }
        return getE164Number(e164Phone, context, true);
    }

    /**
     * Works like toE164withPlus with plus always on, but takes an already resolved country code
     * and does not check that it is empty. With area "20" and code "31": "1234567" (7 characters)
     * becomes "+31201234567", while "12345678" (8 characters) becomes "+12345678".
     */
    private static String toE164(String phone, String area, String countryCode) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        if (!Pattern.matches("^[+]{0,1}\\d+$", phone)) {
            return phone;
        }
        if (phone.length() <= MAX_EXT_LENGTH) {
            return phone;
        }
        final char firstChar = phone.charAt(0);
        if (firstChar == '+') {
            return phone;
        }
        final String firstTwo = phone.substring(0, 2);
        if (firstTwo.equals("00")) {
            return "+" + phone.substring(2);
        }
        if (firstChar == '0') {
            return "+" + countryCode + phone.substring(1);
        }
        if (phone.length() > MAX_LOCAL_LENGTH) {
            return "+" + phone;
        }
        return "+" + countryCode + area + phone;
    }

    /**
     * With plus false the same prefixes are added but the '+' is dropped. For example,
     * "0612345678" with countryId "1" gives "31612345678", and "+31612345678" gives "31612345678".
     */
    public static String toE164withPlus(String phone, String area, String countryId, boolean plus) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        if (!Pattern.matches("^[+]{0,1}\\d+$", phone)) {
            return phone;
        }

        final String countryCode = CODES.get(countryId);
        // Extensions return before any prefix logic, so "12345" never gains a country code.
        if (phone.length() <= MAX_EXT_LENGTH) {
            return phone;
        }

        final char firstChar = phone.charAt(0);
        if (firstChar == '+') {
            if (!plus) {
                return phone.substring(1);
            }
            return phone;
        }
        // The length here is above 5, so the first two characters always exist.
        final String firstTwo = phone.substring(0, 2);
        if (firstTwo.equals("00")) {
            return (plus ? "+" : "") + phone.substring(2);
        }
        if (firstChar == '0') {
            if (TextUtils.isEmpty(countryCode)) {
                return phone;
            }
            return (plus ? "+" + countryCode : countryCode) + phone.substring(1);
        }
        if (phone.length() > MAX_LOCAL_LENGTH) {
            return (plus ? "+" : "") + phone;
        }
        // A local number only gets prefixes when both the country code and the area are known;
        // otherwise it stays as is.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(area)) {
            return phone;
        }
        return (plus ? "+" : "") + countryCode + area + phone;
    }

    ////////////////////////////////////////////////
    // PRIVATE
    ////////////////////////////////////////////////

    private static boolean isAnonymous(String phone) {
        // Empty or null counts as hidden, so callers show "Anonymous" instead of failing on a null
        // string.
        if (TextUtils.isEmpty(phone)) {
            return true;
        }
        final String lowerPhone = phone.toLowerCase();
        for (String marker : ANONYMOUS) {
            if (lowerPhone.toLowerCase().contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes spaces, commas, dots and asterisks, and removes parentheses only when the number
     * starts with '('. Results of up to 7 characters are returned as local numbers. Longer ones
     * get a '+' unless they start with '+', "00", '0' or '#'. For example, "31 20 123 4567"
     * becomes "31201234567" and then "+31201234567".
     */
    private static String cleanNumberForDial(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        String current = phone;
        current = current.replace(" ", "");
        current = current.replace(",", "");
        current = current.replace(".", "");
        current = current.replace("*", "");
        if (current.length() > 0) {
            char firstChar = current.charAt(0);
            if (firstChar == '(') {
                current = current.replace("(", "");
                current = current.replace(")", "");
            }
        }

        if (TextUtils.isEmpty(current)) {
            return "";
        }
        if (current.length() <= MAX_LOCAL_LENGTH) {
            return current;
        }
        char firstChar = current.charAt(0);
        if (firstChar == '+') {
            return current;
        }
        String firstTwo = current.substring(0, 2);
        if (firstTwo.equals("00")) {
            return current;
        }
        if (firstChar == '0') {
            return current;
        }
        if (firstChar == '#') {
            return current;
        }
        return "+" + current;
    }
}
