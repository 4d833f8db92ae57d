/*
 * Jackson-mapped profile carrying phone and email strings, job title, company, avatar and any
 * extra JSON keys. With NON_NULL, null properties are left out of serialized output, and phone is
 * written before email. Unknown keys met while reading go through setAdditionalProperty into a
 * map, and getAdditionalProperties writes them back as top-level keys. The phoneObject and
 * emailObject lists are @JsonIgnore, so they never appear in JSON and are set only in code.
 */
package io.summa.coligo.grid.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile information.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "phone", "email" })
public class Profile {

    public static final String EMAIL_PRIVATE = "private";
    public static final String EMAIL_WORK = "work";

    public static final String LABEL_NAME = "name";
    public static final String LABEL_TITLE = "title";
    public static final String LABEL_MOBILE = "mobile";
    public static final String LABEL_OFFICE = "office";
    public static final String LABEL_COMPANY = "company";
    public static final String LABEL_WORK = "work";
    public static final String LABEL_WEBSITE = "website";
    public static final String LABEL_NOTE = "note";

    public static final String GROUP_EMAIL = "email";
    public static final String GROUP_PHONE = "phone";
    public static final String GROUP_OTHER = "other";
    public static final String GROUP_GENERAL = "general";

    public static final String NUMBER = "number";
    public static final String MOBILE_PRIVATE = "mobile_private";
    public static final String MOBILE_WORK = "mobile_work";
    public static final String FIX_PRIVATE = "fix_private";
    public static final String FIX_WORK = "fix_work";
    public static final String JOB_TITLE = "job_title";

    public static final String CONTEXT_EMAIL = "email";
    public static final String CONTEXT_PHONE = "phone";
    public static final String CONTEXT_TEXTUAL = "textual";
    public static final String CONTEXT_LINKABLE = "linkable";
    public static final String CONTEXT_DIALIBLE = "dialable";

    public static final String CONTACT_NUMBER_TYPE = "contactNumberType";

    // The int codes 1 to 5 are distinct values, with no link in this class to the string constants
    // above.
    public static final int GENERAL = 1;
    public static final int PHONE = 2;
    public static final int EMAIL = 3;
    public static final int OTHER = 4;
    public static final int EXTENSION = 5;


    @JsonProperty("phone")
    private String phone = null;
    @JsonProperty("email")
    private String email = null;
    // Excluded from JSON reading and writing, so this list is filled only through setPhoneObject;
    // the same holds for emailObject.
    @JsonIgnore
    private List<ProfileGroupData> phoneObject = null;
    @JsonIgnore
    private List<ProfileGroupData> emailObject = null;

    // Starts as an empty HashMap so setAdditionalProperty can store into it at once; the field
    // itself is @JsonIgnore because the any-getter and any-setter pair handles it.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();
    // These three have no annotations, yet Jackson still maps them through their public getters
    // and setters as jobTitle, company and avatar, and NON_NULL drops them when they are null.
    private String jobTitle = null;
    private String company = null;
    private String avatar = null;

    /**
     * @return phone
     **/
    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    // The getter and setter share the name "phone", so reading and writing use the same JSON key.
    @JsonProperty("phone")
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return email
     **/
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The additional properties not defined in this model, but returned by the API.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so entries a caller adds or removes here change what gets
        // serialized.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key replaces the earlier value; during Jackson reading this runs once for
        // each unrecognized key.
        this.additionalProperties.put(name, value);
    }

    public List<ProfileGroupData> getPhoneObject() {
        return phoneObject;
    }

    public void setPhoneObject(List<ProfileGroupData> phoneObject) {
        this.phoneObject = phoneObject;
    }

    public List<ProfileGroupData> getEmailObject() {
        return emailObject;
    }

    public void setEmailObject(List<ProfileGroupData> emailObject) {
        this.emailObject = emailObject;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
