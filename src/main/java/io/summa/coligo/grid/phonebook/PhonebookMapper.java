/*
 * Turns a phonebook JSON snapshot into a PhonebookDefault, and applies incremental diffs for
 * contacts, groups and group memberships to an existing Phonebook. fromJson parses contacts first,
 * then groups, then membership entries that attach group ids to the contacts already parsed. Each
 * perform...Operation method runs its add, update and remove helpers in that order against the
 * same Phonebook, changing it in place. It then merges the helpers' DiffResult maps into one
 * result that reports success only when something was affected. Every contact or group that is
 * created or changed passes through validate, so a missing id aborts with IllegalStateException.
 */
package io.summa.coligo.grid.phonebook;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.DiffOperationData;
import io.summa.coligo.grid.mapper.JsonMapper;
import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.phonebook.clients.PhonebookDefault;
import io.summa.coligo.grid.roster.diff.DiffResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum, so MAP is the one shared mapper instance and all behaviour lives in its
 * constant body; it keeps no state beyond the log tag, so calls only affect each other through the
 * Phonebook passed in.
 */
public enum PhonebookMapper implements JsonMapper<PhonebookDefault>, DiffPhonebookGroupMapper, DiffPhonebookMemberMapper, DiffPhonebookContactMapper {

    MAP {

        // Tag for the Log.e calls made when a diff names a field that the target contact or group
        // lacks.
        private final String TAG = "PhonebookMapper";

        // Builds a fresh phonebook from a full snapshot. Contacts must be parsed before members,
        // because parseMembers attaches group ids to the contact objects in that list rather than
        // to the phonebook; only afterwards are both lists handed to the phonebook. A validate
        // failure in any parser throws IllegalStateException, and no phonebook is returned.
        @Override
        public PhonebookDefault fromJson(final JsonNode node) throws IllegalStateException, IllegalArgumentException {

            PhonebookDefault phonebook = new PhonebookDefault();

            JsonNode groupsMappings = node.get("groups");
            JsonNode membersMappings = node.get("members");

            List<PhonebookContact> contacts = parseContacts(node.get("contacts"));
            List<PhonebookGroup> groups = parseGroups(groupsMappings);
            parseMembers(membersMappings, contacts);

            phonebook.addContacts(contacts);
            phonebook.addGroups(groups);

            return phonebook;
        }

        // Serialization is one-way: every call throws, so this mapper can only read phonebooks
        // from JSON.
        @Override
        public JsonNode toJson(final PhonebookDefault object) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        // Applies a contact diff in add, update, remove order. All three helpers can report
        // UPDATED contacts, so their lists are concatenated here rather than merged with putAll,
        // which would let a later helper's UPDATED list replace an earlier one. A contact touched
        // by several operations can therefore appear more than once. A key is put only when its
        // list is non-empty, and success is set only when at least one key was put.
        @Override
        public DiffResult<PhonebookContact> performPhonebookContactOperation(final DiffPhonebookContactOperation operation, final Phonebook phonebook) {

            DiffResult<PhonebookContact> result = new DiffResult<>();
            List<PhonebookContact> added = new ArrayList<>();
            List<PhonebookContact> updated = new ArrayList<>();
            List<PhonebookContact> removed = new ArrayList<>();

            if (operation.getAdded() != null) {
                DiffResult<PhonebookContact> opResult = addContactData(operation.getAdded(), phonebook);
                if (opResult.isSuccess()) {
                    added.addAll(opResult.getAffected().get(DiffResult.DIFF_TYPE.ADDED));
                    updated.addAll(opResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }
            if (operation.getUpdated() != null) {
                DiffResult<PhonebookContact> opResult = updateContactData(operation.getUpdated(), phonebook);
                if (opResult.isSuccess()) {
                    updated.addAll(opResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }
            if (operation.getRemoved() != null) {
                DiffResult<PhonebookContact> opResult = removeContactData(operation.getRemoved(), phonebook);
                if (opResult.isSuccess()) {
                    updated.addAll(opResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                    removed.addAll(opResult.getAffected().get(DiffResult.DIFF_TYPE.REMOVED));
                }
            }

            if (!added.isEmpty()) {
                result.getAffected().put(DiffResult.DIFF_TYPE.ADDED, added);
            }
            if (!updated.isEmpty()) {
                result.getAffected().put(DiffResult.DIFF_TYPE.UPDATED, updated);
            }
            if (!removed.isEmpty()) {
                result.getAffected().put(DiffResult.DIFF_TYPE.REMOVED, removed);
            }

            if (!result.getAffected().isEmpty()) {
                result.setSuccess(true);
            }

            return result;
        }

        // Handles two kinds of add. A whole new contact (objectAdded) is built from the id, main
        // group, user id and data fields and goes to ADDED. A single field added to an existing
        // contact (fieldAdded), addressed by path, goes to UPDATED. Empty input returns an
        // untouched DiffResult at once. A validate failure throws part-way, and contacts from
        // earlier entries stay in the phonebook.
        private DiffResult<PhonebookContact> addContactData(final List<DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>>> operationData,
                                                            final Phonebook phonebook)
                throws IllegalStateException {

            if (operationData.isEmpty()) {
                return new DiffResult<>();
            }

            DiffResult<PhonebookContact> result = new DiffResult<>();
            List<PhonebookContact> added = new LinkedList<>();
            List<PhonebookContact> updated = new LinkedList<>();

            for (DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>> op : operationData) {
                // objectAdded is checked first, so an entry carrying both kinds of value is
                // treated only as a whole-contact add; an entry with neither is skipped.
                if (op.getValue().getObjectAdded() != null) {
                    PhonebookContactDiffOperationAddValue addedValue = op.getValue().getObjectAdded();

                    PhonebookContact contact = new PhonebookContact();

                    // A null value is simply not set, so the contact only carries keys the diff
                    // supplied; a null id then fails validate below.
                    String id = addedValue.getContactId();
                    if (id != null) {
                        contact.setValue(PhonebookContact.ID, id);
                    }
                    String mainGroup = addedValue.getGroupId();
                    if (mainGroup != null) {
                        contact.setValue(PhonebookContact.MAIN_GROUP_ID, mainGroup);
                    }
                    String userId = addedValue.getUserId();
                    if (userId != null) {
                        contact.setValue(PhonebookContact.USER_ID, userId);
                    }

                    PhonebookContactDataDiffOperationAddValue data = addedValue.getData();
                    if (data != null) {

                        String number = data.getPhoneNumber();
                        if (number != null) {
                            contact.addData(PhonebookContact.DATA_PHONE_NUMBER, number);
                        }
                        String firstName = data.getFirstName();
                        if (firstName != null) {
                            contact.addData(PhonebookContact.DATA_FIRST_NAME, firstName);
                        }
                        String lastName = data.getLastName();
                        if (lastName != null) {
                            contact.addData(PhonebookContact.DATA_LAST_NAME, lastName);
                        }
                    }

                    // Validated before addContact, so a contact without an id throws and is never
                    // added to the phonebook.
                    validate(contact);
                    phonebook.addContact(contact);
                    added.add(contact);

                } else if (op.getValue().getFieldAdded() != null) {

                    StringBuilder path = new StringBuilder();
                    // The first path element is the contact id and the rest form the field key,
                    // joined with dots. For example, ["c1", "data", "first_name"] becomes
                    // "data.first_name".
                    List<String> searchPath = op.getPath().subList(1, op.getPath().size());
                    for (int i = 0; i < searchPath.size(); i++) {
                        path.append(searchPath.get(i));
                        if (i < searchPath.size() - 1) {
                            path.append(".");
                        }
                    }
                    String updatePath = path.toString();
                    // Every contact with a matching id is changed and reported, not just the first
                    // one.
                    for (PhonebookContact contact : phonebook.getContacts()) {
                        if (op.getPath().get(0).equals(contact.getValue(PhonebookContact.ID))) {
                            // A key the contact lacks is logged and then created with
                            // setFieldValue; an existing key is overwritten with setValue.
                            if (contact.getValue(updatePath) == null) {
                                Log.e(TAG, "Update data key does not exist: " + updatePath);
                                String fieldValue = op.getValue().getFieldAdded();
                                if (fieldValue != null) {
                                    contact.setFieldValue(updatePath, fieldValue);
                                }
                            } else {
                                String fieldValue = op.getValue().getFieldAdded();
                                if (fieldValue != null) {
                                    contact.setValue(updatePath, fieldValue);
                                } else {
                                    contact.clearValue(updatePath);
                                }
                            }
                            validate(contact);
                            updated.add(contact);
                        }
                    }
                }
            }

            // Both keys are put together even when one list is empty, which lets
            // performPhonebookContactOperation read both lists from a successful result.
            if (!added.isEmpty() || !updated.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.ADDED, added);
                modified.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // Replaces existing field values. Each path is a contact id followed by field key parts,
        // which are joined with dots: for example, ["c1", "data", "last_name"] updates
        // "data.last_name" on contact c1. A null value clears the field. A missing key is only
        // logged, yet the contact is still validated and reported as UPDATED. A short or null path
        // throws and ends the whole batch.
        private DiffResult<PhonebookContact> updateContactData(final List<DiffOperationData<String>> operationData,
                                                               final Phonebook phonebook)
                throws IllegalStateException {

            List<PhonebookContact> updated = new LinkedList<>();
            DiffResult<PhonebookContact> result = new DiffResult<>();

            for (DiffOperationData<String> op : operationData) {

                // Data must have path of at least 2 items - contactId and data.fieldName
                if (op.getPath() == null || op.getPath().size() < 2) {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }

                // remove(0) changes the list returned by op.getPath(). The next line calls
                // getPath() again and expects to see only the field parts, so this depends on the
                // getter returning that same list. The op keeps the shortened path afterwards.
                String id = op.getPath().remove(0);
                StringBuilder path = new StringBuilder();
                List<String> dataPath = op.getPath();
                for (int i = 0; i < dataPath.size(); i++) {
                    path.append(dataPath.get(i));
                    if (i < dataPath.size() - 1) {
                        path.append(".");
                    }
                }
                String updatePath = path.toString();
                for (PhonebookContact contact : phonebook.getContacts()) {

                    if (id.equals(contact.getValue(PhonebookContact.ID))) {

                        if (contact.getValue(updatePath) == null) {
                            Log.e(TAG, "Update data key does not exist: " + updatePath);
                        } else {
                            if (op.getValue() != null) {
                                contact.setValue(updatePath, op.getValue());
                            } else {
                                contact.clearValue(updatePath);
                            }
                        }
                        validate(contact);
                        updated.add(contact);
                    }
                }
            }

            if (!updated.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // A path either names a whole contact (one element) or a contact id plus field key parts.
        // Whole contacts are taken out of the phonebook and reported as REMOVED; named fields are
        // cleared and the contact is reported as UPDATED. A null path is logged as a non-fatal and
        // skipped, so it does not abort the batch.
        private DiffResult<PhonebookContact> removeContactData(final List<List<String>> paths, final Phonebook phonebook)
                throws IllegalStateException {

            List<PhonebookContact> updated = new LinkedList<>();
            List<PhonebookContact> removed = new LinkedList<>();
            DiffResult<PhonebookContact> result = new DiffResult<>();

            for (List<String> path : paths) {

                if (path == null) {
                    LogNonFatalsHelper.log(PhonebookMapper.class, "removeContactData", new IllegalStateException("Path is null"));
                    continue;
                }

                if (path.size() == 1) { // This is the whole contact

                    String id = path.get(0);
                    for (PhonebookContact contact : phonebook.getContacts()) {
                        if (id.equals(contact.getFieldValue(PhonebookContact.ID))) {
                            removed.add(contact);
                            phonebook.removeContact(contact);
                        }
                    }

                } else {

                    // The id is removed from the path list itself, so the loop below joins only
                    // the field parts with dots: ["c1", "data", "phone_number"] becomes
                    // "data.phone_number".
                    String id = path.remove(0);
                    StringBuilder formattedPath = new StringBuilder();
                    for (String item : path) {
                        formattedPath.append(item);
                        if (path.indexOf(item) < path.size() - 1) {
                            formattedPath.append(".");
                        }
                    }
                    String removePath = formattedPath.toString();
                    for (PhonebookContact contact : phonebook.getContacts()) {

                        if (id.equals(contact.getFieldValue(PhonebookContact.ID))) {

                            // Unlike updates, a contact whose field is missing is skipped with a
                            // log entry and is not reported as UPDATED.
                            if (contact.getFieldValue(removePath) == null) {

                                Log.e(TAG, "Removing data that does not exist: " + removePath);
                                continue;
                            } else {
                                contact.clearFieldValue(removePath);
                            }
                            updated.add(contact);
                        }
                    }
                }
            }

            // Both keys are put together here too, as performPhonebookContactOperation reads both
            // UPDATED and REMOVED from a successful result.
            if (!updated.isEmpty() || !removed.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                modified.put(DiffResult.DIFF_TYPE.REMOVED, removed);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // Applies a group diff in add, update, remove order. Each helper fills a different key
        // (ADDED, UPDATED, REMOVED), so putAll merges them without one replacing another. Success
        // is set only when at least one helper reported something.
        @Override
        public DiffResult<PhonebookGroup> performPhonebookGroupOperation(final DiffPhonebookGroupOperation operation, final Phonebook phonebook) {

            DiffResult<PhonebookGroup> result = new DiffResult<>();

            if (operation.getAdded() != null) {
                DiffResult<PhonebookGroup> opResult = addGroupData(operation.getAdded(), phonebook);
                if (opResult.isSuccess()) {
                    result.getAffected().putAll(opResult.getAffected());
                }
            }
            if (operation.getUpdated() != null) {
                DiffResult<PhonebookGroup> opResult = updateGroupData(operation.getUpdated(), phonebook);
                if (opResult.isSuccess()) {
                    result.getAffected().putAll(opResult.getAffected());
                }
            }
            if (operation.getRemoved() != null) {
                DiffResult<PhonebookGroup> opResult = removeGroupData(operation.getRemoved(), phonebook);
                if (opResult.isSuccess()) {
                    result.getAffected().putAll(opResult.getAffected());
                }
            }

            if (!result.getAffected().isEmpty()) {
                result.setSuccess(true);
            }

            return result;
        }

        // Builds each whole new group from five fields. Each field is either set or explicitly
        // cleared, so every key is handled whether or not the diff supplies it. Field-level
        // additions are ignored. The group is validated before addGroup, so one without an id
        // throws and is not added, while groups from earlier entries stay added.
        private DiffResult<PhonebookGroup> addGroupData(final List<DiffOperationData<DiffAddOperationValue<PhonebookGroupDiffOperationAddValue>>> operationData,
                                                        final Phonebook phonebook)
                throws IllegalStateException {

            DiffResult<PhonebookGroup> result = new DiffResult<>();

            if (operationData.isEmpty()) {
                return result;
            }

            List<PhonebookGroup> added = new LinkedList<>();

            for (DiffOperationData<DiffAddOperationValue<PhonebookGroupDiffOperationAddValue>> op : operationData) {

                if (op.getValue().getObjectAdded() != null) {

                    PhonebookGroupDiffOperationAddValue addValue = op.getValue().getObjectAdded();

                    PhonebookGroup group = new PhonebookGroup();

                    String id = addValue.getGroupId();
                    if (id != null) {
                        group.setValue(PhonebookGroup.ID, id);
                    } else {
                        group.clearValue(PhonebookGroup.ID);
                    }
                    String name = addValue.getName();
                    if (name != null) {
                        group.setValue(PhonebookGroup.NAME, name);
                    } else {
                        group.clearValue(PhonebookGroup.NAME);
                    }
                    String userId = addValue.getUser_id();
                    if (userId != null) {
                        group.setValue(PhonebookGroup.USER_ID, userId);
                    } else {
                        group.clearValue(PhonebookGroup.USER_ID);
                    }
                    String type = addValue.getType();
                    if (type != null) {
                        group.setValue(PhonebookGroup.TYPE, type);
                    } else {
                        group.clearValue(PhonebookGroup.TYPE);
                    }
                    String order = addValue.getOrder();
                    if (order != null) {
                        group.setValue(PhonebookGroup.ORDER, order);
                    } else {
                        group.clearValue(PhonebookGroup.ORDER);
                    }

                    validate(group);
                    phonebook.addGroup(group);
                    added.add(group);

                } else if (op.getValue().getFieldAdded() != null) {
                    // Nothing for now - NOT SUPPORTED
                }
            }

            if (!added.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookGroup>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.ADDED, added);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // Works like the contact update: the group id is taken off the front of the path and the
        // rest is joined with dots into a field key, so ["g3", "name"] gives "name". Unlike
        // contacts, a group is reported as UPDATED only when the key already existed; a missing
        // key is logged and skipped, though the group is still validated.
        private DiffResult<PhonebookGroup> updateGroupData(final List<DiffOperationData<String>> operationData,
                                                           final Phonebook phonebook)
                throws IllegalStateException {

            DiffResult<PhonebookGroup> result = new DiffResult<>();
            List<PhonebookGroup> updated = new LinkedList<>();

            for (DiffOperationData<String> op : operationData) {

                // Data must have path of at least 2 items - groupId and field name
                if (op.getPath() == null || op.getPath().size() < 2) {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }

                // As with contacts, remove(0) alters the op's path list, and the getPath() call
                // below expects to see the shortened list.
                String groupId = op.getPath().remove(0);
                StringBuilder path = new StringBuilder();
                List<String> dataPath = op.getPath();
                for (int i = 0; i < dataPath.size(); i++) {
                    path.append(dataPath.get(i));
                    if (i < dataPath.size() - 1) {
                        path.append(".");
                    }
                }
                String updatePath = path.toString();
                for (PhonebookGroup group : phonebook.getGroups()) {

                    if (groupId.equals(group.getValue(PhonebookGroup.ID))) {

                        if (group.getValue(updatePath) == null) {
                            Log.e(TAG, "Update data key does not exist: " + updatePath);
                        } else {
                            if (op.getValue() != null) {
                                group.setValue(updatePath, op.getValue());
                            } else {
                                group.clearValue(updatePath);
                            }
                            updated.add(group);
                        }
                        validate(group);
                    }
                }
            }

            if (!updated.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookGroup>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // Removes whole groups by the id in the first element of each path; later elements are not
        // read. An empty or null id throws. Only the phonebook's group list changes, and contact
        // memberships are left as they are.
        private DiffResult<PhonebookGroup> removeGroupData(final List<List<String>> paths, final Phonebook phonebook)
                throws IllegalStateException {

            DiffResult<PhonebookGroup> result = new DiffResult<>();
            List<PhonebookGroup> removed = new LinkedList<>();

            for (List<String> path : paths) {

                String id = path.get(0);
                if (TextUtils.isEmpty(id)) {
                    throw new IllegalStateException("groupId is null.");
                }

                for (PhonebookGroup group : phonebook.getGroups()) {
                    if (id.equals(group.getValue(PhonebookGroup.ID))) {
                        removed.add(group);
                    }
                }

                // removed collects groups across all paths and is removed through the list that
                // getGroups() returns, so this depends on that being the phonebook's own list.
                // Groups already gone are not found again, so a repeated id adds no second entry.
                phonebook.getGroups().removeAll(removed);
            }

            if (!removed.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookGroup>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.REMOVED, removed);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // Applies membership diffs, additions first and then removals; membership has no update
        // step. ADDED and REMOVED come from different helpers, so putAll keeps both.
        @Override
        public DiffResult<PhonebookContact> performPhonebookMemberOperation(final DiffPhonebookMemberOperation operation, final Phonebook phonebook) {

            DiffResult<PhonebookContact> result = new DiffResult<>();

            if (operation.getAdded() != null) {
                DiffResult<PhonebookContact> opResult = addMemberData(operation.getAdded(), phonebook);
                if (opResult.isSuccess()) {
                    result.getAffected().putAll(opResult.getAffected());
                }
            }
            if (operation.getRemoved() != null) {
                DiffResult<PhonebookContact> opResult = removeMemberData(operation.getRemoved(), phonebook);
                if (opResult.isSuccess()) {
                    result.getAffected().putAll(opResult.getAffected());
                }
            }

            if (!result.getAffected().isEmpty()) {
                result.setSuccess(true);
            }

            return result;
        }

        // Each entry carries a contact id and a group id directly, with no path. Each contact
        // whose id matches gets the group added and is reported as ADDED. A null contact id
        // matches nothing, and an empty group id changes nothing. A contact that gains several
        // groups is listed once per group.
        private DiffResult<PhonebookContact> addMemberData(final List<DiffOperationData<PhonebookMemberDiffOperationAddValue>> operationData,
                                                           final Phonebook phonebook)
                throws IllegalStateException {

            DiffResult<PhonebookContact> result = new DiffResult<>();

            if (operationData.isEmpty()) {
                return result;
            }

            List<PhonebookContact> added = new LinkedList<>();

            for (DiffOperationData<PhonebookMemberDiffOperationAddValue> op : operationData) {

                PhonebookMemberDiffOperationAddValue addValue = op.getValue();

                String contactId = addValue.getContactId();
                String groupId = addValue.getGroupId();

                for (PhonebookContact contact : phonebook.getContacts()) {
                    if (contactId != null && contactId.equals(contact.getFieldValue(PhonebookContact.ID))) {
                        if (!TextUtils.isEmpty(groupId)) {
                            contact.addGroup(groupId);
                            validate(contact);
                            added.add(contact);
                        }
                    }
                }
            }

            if (!added.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.ADDED, added);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // The first element of each path is a member id. It is not split by a separator but
        // matched against contact ids as a prefix; an empty or null member id throws.
        private DiffResult<PhonebookContact> removeMemberData(final List<List<String>> paths, final Phonebook phonebook)
                throws IllegalStateException {

            List<PhonebookContact> removed = new LinkedList<>();
            DiffResult<PhonebookContact> result = new DiffResult<>();

            for (List<String> path : paths) {

                String memberId = path.get(0);
                if (TextUtils.isEmpty(memberId)) {
                    throw new IllegalStateException("memberId is null.");
                }

                // The first pass picks the longest contact id that begins the member id. With
                // contacts "c7" and "c71", member "c71g3" matches "c71", so the removed group is
                // "g3" and not "1g3". If no contact id is a prefix, matchedId stays null and
                // nothing is removed.
                String matchedId = null;
                for (PhonebookContact contact : phonebook.getContacts()) {
                    String candidateId = contact.getValue(PhonebookContact.ID);
                    if (!TextUtils.isEmpty(candidateId) && memberId.startsWith(candidateId)
                            && (matchedId == null || candidateId.length() > matchedId.length())) {
                        matchedId = candidateId;
                    }
                }

                // The second pass applies the removal to every contact carrying the chosen id and
                // reports each one as REMOVED.
                for (PhonebookContact contact : phonebook.getContacts()) {

                    String contactId = contact.getValue(PhonebookContact.ID);
                    // A member id is taken to be the contact id joined with the group id. The
                    // contact whose id is the longest prefix of it loses the group left after
                    // cutting that id off. For example, member "c7g3" and contact "c7" give
                    // removeGroup("g3").
                    if (!TextUtils.isEmpty(contactId) && contactId.equals(matchedId)) {
                        // Only the leading contact id is cut off.
                        contact.removeGroup(memberId.substring(contactId.length()));
                        validate(contact);
                        removed.add(contact);
                    }
                }
            }

            if (!removed.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> modified = new LinkedHashMap<>();
                modified.put(DiffResult.DIFF_TYPE.REMOVED, removed);
                result = new DiffResult<>(modified);
            }

            return result;
        }

        // Reads the contacts object, whose field names are per-contact keys. That key itself is
        // not used as the contact's id, which must come from the fields inside. The data field is
        // expanded by parseData; other non-null fields are stored as text, and JSON nulls are
        // dropped. Each contact is validated, so one lacking an id aborts the whole parse.
        private List<PhonebookContact> parseContacts(final JsonNode node)
                throws IllegalStateException {

            List<PhonebookContact> contacts = new ArrayList<>();

            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {

                String contactId = iter.next();
                JsonNode contactJson = node.get(contactId);

                PhonebookContact contact = new PhonebookContact();

                Iterator<String> iterator = contactJson.fieldNames();
                while (iterator.hasNext()) {

                    String key = iterator.next();
                    JsonNode fieldNode = contactJson.get(key);

                    if (key.equals(PhonebookContact.DATA)) {
                        parseData(fieldNode, contact);
                    } else {
                        if (!fieldNode.isNull()) {
                            contact.setFieldValue(key, fieldNode.asText());
                        }
                    }
                }

                validate(contact);
                contacts.add(contact);
            }

            return contacts;
        }

        // Copies each non-null data entry onto the contact. Scalars are stored as text. A
        // container is kept only under DATA_NUMBERS, where it is stored as its JSON text; any
        // other container is reported as a non-fatal and left out.
        private void parseData(final JsonNode node, final PhonebookContact contact)
                throws IllegalStateException {

            Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonNode childNode = node.get(key);
                if (!childNode.isNull()) {
                    if (!childNode.isContainerNode()) {
                        contact.addData(key, childNode.asText());
                    } else {
                        if (key.equals(PhonebookContact.DATA_NUMBERS)) {
                            contact.addData(key, childNode.toString());
                        } else {
                            LogNonFatalsHelper.log(PhonebookMapper.class, "parseData", new IllegalStateException("Data numbers not found."));
                        }
                    }
                }
            }
        }

        // Copies each group object's non-null attributes as text under their own names, so the
        // group's id comes from its attributes and not from the enclosing key. Validation throws
        // for a group without an id.
        private List<PhonebookGroup> parseGroups(final JsonNode node)
                throws IllegalStateException {

            List<PhonebookGroup> groups = new ArrayList<>();

            Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonNode groupJson = node.get(key);
                PhonebookGroup group = new PhonebookGroup();

                Iterator<String> iter = groupJson.fieldNames();
                while (iter.hasNext()) {
                    String attribute = iter.next();
                    JsonNode attributeNode = groupJson.get(attribute);
                    if (!attributeNode.isNull()) {
                        group.setValue(attribute, attributeNode.asText());
                    }
                }

                validate(group);
                groups.add(group);
            }

            return groups;
        }

        // Each member entry names a contact and a group under the contact and group id keys; the
        // entry's own key is not read. Every contact in the given list with that id gains the
        // group, and an entry whose contact is absent changes nothing.
        private void parseMembers(final JsonNode node, final List<PhonebookContact> contacts)
                throws IllegalStateException {

            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {

                String entryId = iter.next();
                JsonNode memberJson = node.get(entryId);
                String contactId = memberJson.get(PhonebookContact.ID).asText();
                String groupId = memberJson.get(PhonebookGroup.ID).asText();

                for (PhonebookContact contact : contacts) {
                    if (contactId.equals(contact.getFieldValue(PhonebookContact.ID))) {
                        contact.addGroup(groupId);
                    }
                }
            }
        }

        // Called after every contact is created or changed. TextUtils.isEmpty treats both null and
        // an empty string as missing, so a diff that clears the id throws here after the change
        // has already been applied.
        private void validate(final PhonebookContact contact)
                throws IllegalStateException {

            if (TextUtils.isEmpty(contact.getFieldValue(PhonebookContact.ID))) {
                throw new IllegalStateException("PhonebookDefault contact has no ID.");
            }
        }

        // Group counterpart of the contact check; it reads the id with getValue and throws on a
        // null or empty id the same way.
        private void validate(final PhonebookGroup group)
                throws IllegalStateException {

            if (TextUtils.isEmpty(group.getValue(PhonebookGroup.ID))) {
                throw new IllegalStateException("PhonebookDefault group has no ID.");
            }
        }
    };
}
