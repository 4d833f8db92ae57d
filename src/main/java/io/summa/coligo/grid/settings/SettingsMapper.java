/*
 * Flattens a JSON settings document into a SettingsState and applies diff operations to an
 * existing state. fromJson flattens the tree into dot-joined keys with the recursive getData and
 * copies each pair into the state. performSettingsDiffOperation applies the added, updated and
 * removed parts in that order, joining each path with dots into the same kind of key. Serializing
 * a state back to JSON is not supported.
 */
package io.summa.coligo.grid.settings;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.mapper.DiffOperationData;
import io.summa.coligo.grid.mapper.JsonMapper;
import io.summa.coligo.grid.mapper.MapperPair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public enum SettingsMapper implements JsonMapper<SettingsState>, DiffSettingsMapper {

    MAP {

        private final String tag = getClass().getSimpleName();

        @Override
        public SettingsState fromJson(final JsonNode jsonNode)
                throws IllegalStateException, IllegalArgumentException {
            final SettingsState result = new SettingsState();
            fillUpState(result, jsonNode);
            return result;
        }

        @Override
        public JsonNode toJson(final SettingsState pojo)
                throws IllegalStateException, IllegalArgumentException {
            // Conversion works one way only: every call throws.
            throw new IllegalStateException(
                    "Json serialization not supported for this type of data.");
        }

        @Override
        public boolean performSettingsDiffOperation(final SettingsDiffOperation operation,
                                                    final SettingsState state) {
            // Starts false, so an operation with all parts null reports false; each helper returns
            // true, so any non-null part makes the result true.
            boolean result = false;

            if (operation.getAdded() != null) {
                result = addData(operation.getAdded(), state);
            }

            // Every present part of the operation is applied, regardless of earlier results.
            if (operation.getUpdated() != null) {
                result = updateData(operation.getUpdated(), state) || result;
            }

            if (operation.getRemoved() != null) {
                result = removeData(operation.getRemoved(), state) || result;
            }

            return result;
        }

        private boolean addData(final List<DiffOperationData<String>> data, final SettingsState state) {
            return extendData(data, state, false);
        }

        private boolean updateData(final List<DiffOperationData<String>> data, final SettingsState state) {
            return extendData(data, state, true);
        }

        // Each removal is a list of path segments joined with dots, e.g. [a, b] becomes a.b; a
        // missing key is only logged, and the method returns true in every case.
        private boolean removeData(final List<List<String>> data, final SettingsState state) {
            for (final List<String> node : data) {
                final StringBuilder path = new StringBuilder();
                for (int i = 0; i < node.size(); i++) {
                    path.append(node.get(i));

                    if (i < node.size() - 1) {
                        path.append(".");
                    }
                }

                final String field = path.toString();
                if (state.getValue(field) == null) {
                    Log.e(tag, "Removing data that does not exist: " + field);
                }

                state.clearValue(field);
            }

            return true;
        }

        // Shared by add and update: exists only picks which mismatch is logged, and the value is
        // written either way, so adding an existing key overwrites it. Returns true even for an
        // empty list.
        private boolean extendData(final List<DiffOperationData<String>> data,
                                   final SettingsState state, final boolean exists) {
            final boolean result = true;

            for (final DiffOperationData<String> node : data) {
                final StringBuilder path = new StringBuilder();

                for (int i = 0; i < node.getPath().size(); i++) {
                    path.append(node.getPath().get(i));

                    if (i < node.getPath().size() - 1) {
                        path.append(".");
                    }
                }

                final String fieldName = path.toString();
                if (exists && state.getValue(fieldName) == null) {
                    Log.e(tag, "Updating data that does not exist: " + fieldName);
                }

                if (!exists && state.getValue(fieldName) != null) {
                    Log.e(tag, "Adding data that already exists: " + fieldName);
                }

                state.setValue(fieldName, node.getValue());
            }

            return result;
        }

        // A later pair with the same key replaces an earlier one in the state's map.
        private void fillUpState(final SettingsState state, final JsonNode jsonNode)
                throws IllegalStateException {
            final List<MapperPair> data = getData(jsonNode);
            for (final MapperPair node : data) {
                state.setValue(node);
            }
        }

        private List<MapperPair> getData(final JsonNode parent) {
            return getData("", parent);
        }

        // A leaf yields one pair keyed by the given name; a container prefixes its children's keys
        // with its own name. For {"a":{"b":"x"},"c":"y"} the top call, with an empty name, returns
        // a.b=x and c=y.
        private List<MapperPair> getData(final String name, final JsonNode parent) {
            final List<MapperPair> result = new LinkedList<MapperPair>();
            final StringBuilder keyPrefix = new StringBuilder(name);
            final boolean container = parent.isContainerNode();

            if (!container) {
                final MapperPair pair = new MapperPair(keyPrefix.toString());
                // textValue gives null for non-text leaves such as numbers or booleans, so those
                // keys get null values.
                pair.setValue(parent.textValue());

                result.add(pair);
            } else {
                // An array is a container without field names, so it contributes no pairs.
                final Iterator<String> fields = parent.fieldNames();

                while (fields.hasNext()) {
                    final String fieldName = fields.next();
                    final List<MapperPair> data = getData(fieldName, parent.get(fieldName));

                    for (final MapperPair pair : data) {
                        final String prefix = keyPrefix.toString();
                        // The top-level prefix is empty, so no leading dot is added.
                        final String format = TextUtils.isEmpty(prefix) ? "%s%s" : "%s.%s";
                        final String key = String.format(format, prefix, pair.getKey());

                        pair.setKey(key);
                        result.add(pair);
                    }
                }
            }

            return result;
        }

    };

}
