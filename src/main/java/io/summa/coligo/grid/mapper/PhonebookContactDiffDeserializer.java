/*
 * Turns a phonebook contacts diff object into a DiffPhonebookContactOperation with typed added,
 * updated and removed lists, the version and the raw no_diff value. Added and updated elements are
 * walked by hand, and each one's path array becomes a List<String>. For added elements, a
 * one-segment path means a whole object, which is deserialized through the context. A longer path
 * carries a single value, which is stored as a string. Removed and no_diff are handed to the
 * context through small holder classes, and any added or updated element whose path array is empty
 * is dropped.
 */
package io.summa.coligo.grid.mapper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.summa.coligo.grid.phonebook.DiffPhonebookContactOperation;
import io.summa.coligo.grid.phonebook.PhonebookContactDiffOperationAddValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom deserializer for Phonebook API {@link DiffPhonebookContactOperation}.
 * <p>
 * For every added diff element {@link DiffOperationData#path} is parsed and if size == 1
 * (it means the element is added whole, it is not field added), {@link PhonebookContactDiffOperationAddValue} object
 * is created from JsonElement value; else objectAdded = null and fieldAdded is set.
 * If the value of an added element is null, an error is logged but the diff operation continues.
 */
public class PhonebookContactDiffDeserializer implements JsonDeserializer<DiffPhonebookContactOperation> {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------

    public static final String TAG = "PhonebookContactDiffDeserializer";

    //-----------------------------------------------------------------------------------------
    // Gson deserialize
    //-----------------------------------------------------------------------------------------

    @Override
    public DiffPhonebookContactOperation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The lists are attached before parsing, so a missing added or updated section still
        // yields an empty list. The removed list is replaced near the end by the holder's value,
        // and that value is null when the section is absent.
        DiffPhonebookContactOperation diffPhonebookContactOperation = new DiffPhonebookContactOperation();
        List<DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>>> added = new ArrayList<>();
        diffPhonebookContactOperation.setAdded(added);
        List<DiffOperationData<String>> updated = new ArrayList<>();
        diffPhonebookContactOperation.setUpdated(updated);
        List<List<String>> removed = new ArrayList<>();
        diffPhonebookContactOperation.setRemoved(removed);
        // This plain Gson turns path arrays into lists and turns non-primitive updated values back
        // into JSON text.
        final Gson gson = new GsonBuilder().create();

        JsonObject diffJsonObject = json.getAsJsonObject();
        // Each present section is wrapped under its own key so that the later steps, including the
        // DeserializeRemove lookup, can read it by name.
        JsonObject addedJsonObject = new JsonObject();
        JsonObject updatedJsonObject = new JsonObject();
        JsonObject removedJsonObject = new JsonObject();
        JsonObject noDiffJsonObject = new JsonObject();

        // The version is required: if it is missing, get returns null and getAsString throws a
        // NullPointerException.
        diffPhonebookContactOperation.setVersion(diffJsonObject.get("version").getAsString());

        // Each section is optional. A present added, updated or removed section must be an array,
        // or getAsJsonArray throws IllegalStateException. no_diff may have any shape.
        JsonElement jsonArrayElementAdded = diffJsonObject.get("added");
        if (jsonArrayElementAdded != null) {
            addedJsonObject.add("added", jsonArrayElementAdded.getAsJsonArray());
        }
        JsonElement jsonArrayElementUpdated = diffJsonObject.get("updated");
        if (jsonArrayElementUpdated != null) {
            updatedJsonObject.add("updated", jsonArrayElementUpdated.getAsJsonArray());
        }
        JsonElement jsonArrayElementRemoved = diffJsonObject.get("removed");
        if (jsonArrayElementRemoved != null) {
            removedJsonObject.add("removed", jsonArrayElementRemoved.getAsJsonArray());
        }
        JsonElement jsonElementNoDiff = diffJsonObject.get("no_diff");
        if (jsonElementNoDiff != null) {
            noDiffJsonObject.add("no_diff", jsonElementNoDiff);
        }

        if (addedJsonObject.get("added") != null) {
            JsonArray jsonArrayAdded = addedJsonObject.getAsJsonArray("added");

            for (JsonElement jsonElementOPAdded : jsonArrayAdded) {
                DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>> opAdded = new DiffOperationData<>();
                opAdded.setValue(new DiffAddOperationValue<PhonebookContactDiffOperationAddValue>());
                // Each added element must be a JSON object carrying a path array and a value key.
                // Without a path, the toString and size calls below throw.
                JsonObject jsonObjectOPAdded = jsonElementOPAdded.getAsJsonObject();

                JsonArray jsonArrayPath = jsonObjectOPAdded.getAsJsonArray("path");
                Type pathType = new TypeToken<List<String>>() {
                }.getType();
                opAdded.setPath(gson.fromJson(jsonArrayPath.toString(), pathType));
                JsonElement jsonElementValueAdded = jsonObjectOPAdded.get("value");
                // For example, a path of ["c1"] sends the value to the context as a whole
                // PhonebookContactDiffOperationAddValue. A path of ["c1","data","first_name"] with
                // the value "Ann" sets fieldAdded to Ann and leaves objectAdded null.
                if (jsonArrayPath.size() == 1) {
                    PhonebookContactDiffOperationAddValue addValue = context.deserialize(jsonElementValueAdded, PhonebookContactDiffOperationAddValue.class);
                    opAdded.getValue().setObjectAdded(addValue);
                } else {
                    // A JSON null value is only logged here. It is not primitive, so its toString
                    // stores the text null as fieldAdded.
                    if (jsonElementValueAdded.isJsonNull()) {
                        Log.e(TAG, "deserialize: value object not found: " + jsonObjectOPAdded.toString());
                    }
                    // As with updated values, a string is stored without quotes; other values
                    // keep their JSON form.
                    opAdded.getValue().setFieldAdded(jsonElementValueAdded.isJsonPrimitive()
                            ? jsonElementValueAdded.getAsString() : jsonElementValueAdded.toString());
                }

                // The value was set when the entry was created, so in practice the path check is
                // what filters. An element whose path array is [] is not added.
                if (opAdded.getValue() != null && opAdded.getPath() != null && !opAdded.getPath().isEmpty()) {
                    added.add(opAdded);
                }
            }
        }
        if (updatedJsonObject.get("updated") != null) {
            JsonArray jsonArrayUpdated = updatedJsonObject.getAsJsonArray("updated");

            // Each updated element needs a path array and a value key, in the same way as the
            // added elements.
            for (JsonElement jsonElementOPUpdated : jsonArrayUpdated) {
                DiffOperationData<String> opUpdated = new DiffOperationData<>();
                JsonObject jsonObjectOPUpdated = jsonElementOPUpdated.getAsJsonObject();
                JsonArray jsonArrayPath = jsonObjectOPUpdated.getAsJsonArray("path");
                Type pathType = new TypeToken<List<String>>() {
                }.getType();
                opUpdated.setPath(gson.fromJson(jsonArrayPath.toString(), pathType));
                JsonElement jsonElementValue = jsonObjectOPUpdated.get("value");
                // Non-primitive values (arrays or objects) are kept as their JSON string
                if (jsonElementValue.isJsonPrimitive()) {
                    // For example, "Ann" is stored as Ann, 42 as 42, and {"a":1} as the text
                    // {"a":1}. A JSON null value goes through toJson and becomes the text null.
                    opUpdated.setValue(jsonElementValue.getAsString());
                } else {
                    opUpdated.setValue(gson.toJson(jsonElementValue));
                }
                // As with added elements, only an empty path array causes the entry to be skipped.
                if (opUpdated.getValue() != null && opUpdated.getPath() != null && !opUpdated.getPath().isEmpty()) {
                    updated.add(opUpdated);
                }
            }
        }
        // The removed section goes through DeserializeRemove so that the context knows the element
        // type List<List<String>>. If the JSON had no removed key, the wrapper is empty and the
        // list becomes null.
        DeserializeRemove removedValues = context.deserialize(removedJsonObject, DeserializeRemove.class);
        diffPhonebookContactOperation.setRemoved(removedValues.removed);

        // The whole original object is passed here. NoDiff picks out only the no_diff key through
        // its SerializedName, and Gson ignores the other keys.
        NoDiff noDiff = context.deserialize(json, NoDiff.class);
        diffPhonebookContactOperation.setNoDiff(noDiff.noDiff);

        return diffPhonebookContactOperation;
    }

    //-----------------------------------------------------------------------------------------
    // Static classes
    //-----------------------------------------------------------------------------------------

    /**
     * Class that gets removed list with String values.
     * We can't simply take {@link DiffPhonebookContactOperation#removed} because its Type is Generic.
     */
    public static class DeserializeRemove {
        /**
         * The field is public and named removed so that Gson fills it from the wrapper's key; each
         * element is a list of strings.
         */
        public List<List<String>> removed;
    }

    /**
     * Holder whose single field receives the top-level no_diff value, in whatever shape Gson
     * builds for an Object field.
     */
    private static class NoDiff {
        @SerializedName("no_diff")
        private Object noDiff;
    }
}
