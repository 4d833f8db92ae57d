/*
 * Parses a JSON array of phone entries into PhoneWrapper objects and normalizes each number
 * through the grid library's E.164 conversion.
 */
package io.summa.coligo.softphone.utils;

import android.content.Context;
import android.util.Log;

import io.summa.coligo.softphone.adapter.roster.PhoneWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookUtils {

    public static final String TAG = "PhonebookUtils";

    /**
     * Null or empty input gives an empty list. Each element needs "number" and
     * "contactNumberType". A JSONException from malformed JSON or a missing key stops the loop and
     * is logged, and the entries parsed before it are still returned. For example, a valid first
     * entry followed by one without "number" yields a list of one.
     */
    public static ArrayList<PhoneWrapper> getPhonesAndLabelsFromJson(String phonesJson, final Context context) {
        if (phonesJson == null || phonesJson.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<PhoneWrapper> phoneList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(phonesJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String number = obj.getString("number");
                // Fully qualified because this class has the same simple name.
                number = io.summa.coligo.grid.utils.PhonebookUtils.getE164Number(number, context, true);
                String contactNumberType = obj.getString("contactNumberType");
                phoneList.add(new PhoneWrapper(contactNumberType, number));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getPhonesAndLabelsFromJson() [ JSON PARSE ERROR ]", e);
        }

        return phoneList;
    }
}
