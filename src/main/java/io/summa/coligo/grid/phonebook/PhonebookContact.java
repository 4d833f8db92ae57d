/*
 * Models a phonebook contact as a string map of fields plus a list of group ids, and converts both
 * to and from a GridEntityDTO for storage. Personal details sit in the map under keys prefixed
 * with "data.", which the data helpers add, while raw keys such as contact_id go through the value
 * and field setters. Identity for equals and hashCode comes from the contact_id field alone.
 * Helpers build a display name from the name fields and parse a positive local contact id.
 */
package io.summa.coligo.grid.phonebook;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;
import io.summa.coligo.grid.phonebook.local.LocalContact;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class PhonebookContact extends PersistableModel {

	public final static String ID = "contact_id";
	public final static String USER_ID = "user_id";
	public final static String JOB_TITLE = "job_title";
	public final static String AVATAR = "avatar";

	public final static String EXTENSION = "extension";

	public final static String DATA = "data";
	public final static String DATA_FIRST_NAME = "firstName";
	public final static String DATA_LAST_NAME = "lastName";
	public final static String DATA_COMPANY_NAME = "companyName";
	public final static String DATA_NUMBERS = "numbers";
	public final static String DATA_PHONE_NUMBER = "phoneNumber";

	/**
	 * Full map key that addData produces for the first name, "data.firstName".
	 */
	public final static String FIRST_NAME = DATA + "." + DATA_FIRST_NAME;

	public static final String MAIN_GROUP_ID = "main_group_id";


	public static final String BROADCAST_ACTION_FAVORITES = "broadcast_action_favorites";
	public static final String BROADCAST_ACTION_FAVORITES_ID = "broadcast_action_favorites_id";
	public static final String BROADCAST_ACTION_FAVORITES_IS_FAVORITE = "broadcast_action_favorites_is_favorite";

	public static final String PHONEBOOK_CONTACT_DB_NAME = "phonebook_contact_db";
	public static final String PHONEBOOK_CONTACT_GROUPS = "phonebook_contact_groups";
	public static final String PHONEBOOK_CONTACT_FIELDS = "phonebook_contact_fields";

	/**
	 * Log tag used when a local contact id fails to parse.
	 */
	private final String tag = PhonebookContact.class.getSimpleName();

	/**
	 * Not written by instantiate nor read by populateWithData, so emails do not travel through
	 * GridEntityDTO.
	 */
	private final PhonebookContactAppendices appendices;
	private Map<String, String> fields;

	private List<String> groups;

	public PhonebookContact() {
		fields = new HashMap<>();
		groups = new LinkedList<>();
		appendices = new PhonebookContactAppendices();
	}


	@Override
	public GridEntityDTO instantiate() {
		// Adds the fields map and group list under their own keys on top of the base DTO;
		// populateWithData reads the same keys back.
		GridEntityDTO object = super.instantiate();
		object.putDataStringMap(PHONEBOOK_CONTACT_FIELDS, fields);
		object.putDataStringList(PHONEBOOK_CONTACT_GROUPS, groups);

		return object;
	}

	@Override
	public PhonebookContact populateWithData(final GridEntityDTO gridEntity) {
		super.populateWithData(gridEntity);
		// Replaces both collections with those from the DTO instead of merging into the current
		// ones.
		fields = gridEntity.getDataStringMap(PHONEBOOK_CONTACT_FIELDS);
		groups = gridEntity.getDataStringList(PHONEBOOK_CONTACT_GROUPS);

		return this;
	}

	@Override
	public String getIdentifier() {
		return PHONEBOOK_CONTACT_DB_NAME;
	}

	/**
	 * Routes each key through addData, so {firstName=Ann} is stored as data.firstName=Ann;
	 * existing entries not in data are kept.
	 */
	public void setData(final Map<String, String> data) {
        for(final String key : data.keySet()) {
            addData(key, data.get(key));
        }
	}

	/**
	 * Stores the caller's list itself, so later changes to it show up in this contact.
	 */
	public void setGroups(final List<String> groups) {
		this.groups = groups;
	}

	/**
	 * Like setGroups, keeps the caller's map itself rather than a copy.
	 */
	public void setFields(final Map<String, String> fields) {
		this.fields = fields;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public String getFieldValue(final String key) {
		return fields.get(key);
	}

	public void setFieldValue(final String key, final String value) {
		fields.put(key, value);
	}

	public void clearFieldValue(final String key) {
		fields.remove(key);
	}

	public void setFieldValue(final MapperPair object) {
		fields.put(object.getKey(), object.getValue());
	}

	public List<String> getGroups() {
		return groups;
	}

    public void clearGroups() {
        groups.clear();
    }

	/**
	 * Skips ids already present, so adding the same group twice leaves one entry.
	 */
	public void addGroup(final String groupId) {
		if (!groups.contains(groupId))
			groups.add(groupId);
	}

	public void removeGroup(final String groupId) {
		// A String argument selects List.remove(Object), dropping the first matching id rather
		// than an index.
		groups.remove(groupId);
	}

	/**
	 * Applies the same data. prefix as addData, so pass the bare name such as lastName.
	 */
	public void removeData(final String key) {
		fields.remove(String.format("%s.%s", DATA, key));
	}

	public void addData(final String key, final String value) {
		fields.put(String.format("%s.%s", DATA, key), value);
	}

	/**
	 * Looks the key up as given, with no data. prefix, just like getFieldValue.
	 */
	public String getValue(final String key) {
		return fields.get(key);
	}

	public String getData(final String key) {
		return fields.get(String.format("%s.%s", DATA, key));
	}

	public void setValue(final String key, final String value) {
		fields.put(key, value);
	}

	public void clearValue(final String key) {
		fields.remove(key);
	}

	public void setValue(final MapperPair object) {
		fields.put(object.getKey(), object.getValue());
	}

	public PhonebookContactAppendices getAppendices() {
		return appendices;
	}

	@Override
	public boolean equals(Object obj) {

		// Only contact_id decides equality; names, groups and other fields are ignored, and two
		// contacts without an id compare equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final PhonebookContact that = (PhonebookContact) obj;
		return Objects.equals(that.getFieldValue(ID), getFieldValue(ID));
	}

	/**
	 * Hashes the ID field value, matching equals; a null ID hashes to zero.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getFieldValue(ID));
	}

	public boolean isLocalContact() {
		try {
			final String localContactStringId = getFieldValue(LocalContact.LOCAL_CONTACT_ID);
			// Requires a non-empty, digits-only string, so "-5" or "12a" give false without
			// parsing.
			final boolean numeric = localContactStringId != null && !TextUtils.isEmpty(localContactStringId) && TextUtils.isDigitsOnly(localContactStringId);
			if(numeric) {
				// A digit string too long for a long throws NumberFormatException, which is logged
				// and yields false; "0" parses but is not positive.
				final long localContactId = Long.parseLong(localContactStringId);
				return localContactId > 0;
			}
		} catch (NumberFormatException ex) {
			Log.e(tag, ex.getMessage(), ex);
		}
		return false;
	}

	public long getLocalContactId() throws IllegalStateException {
		try {
			final String localContactStringId = getFieldValue(LocalContact.LOCAL_CONTACT_ID);
			// Same checks as isLocalContact, but a missing, zero or unparsable id ends in
			// IllegalStateException instead of false.
			final boolean numeric = localContactStringId != null && !TextUtils.isEmpty(localContactStringId) && TextUtils.isDigitsOnly(localContactStringId);
			if(numeric) {
				final long localContactId = Long.parseLong(localContactStringId);
				if (localContactId > 0) {
					return localContactId;
				}
			}
		} catch (NumberFormatException ex) {
			Log.e(tag, ex.getMessage(), ex);
		}
		throw new IllegalStateException("Not a local contact");
	}

	public String getDisplayName() {
		final StringBuilder name = new StringBuilder();
		// An empty first name is appended but adds nothing, leaving the builder empty.
		if (getData(DATA_FIRST_NAME) != null)
			name.append(getData(DATA_FIRST_NAME));

		// Adds a space only after a written first name: Ann and Lee give "Ann Lee", a lone Lee
		// gives "Lee".
		if (getData(DATA_LAST_NAME) != null && !getData(DATA_LAST_NAME).isEmpty()) {
			if(!name.toString().isEmpty()) {
				name.append(" ");
			}
			name.append(getData(DATA_LAST_NAME));
		}

		// Company name is used only when both name parts produced nothing, e.g. no names and Acme
		// gives "Acme".
		if (name.toString().isEmpty() && getData(DATA_COMPANY_NAME) != null) {
			name.append(getData(DATA_COMPANY_NAME));
		}

		return name.toString();
	}
}
