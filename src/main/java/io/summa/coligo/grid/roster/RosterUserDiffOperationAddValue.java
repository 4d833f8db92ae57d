/*
 * Gson fills these seven string fields from one user entry of a user_diff, using RosterUser's key
 * constants as the JSON names. Nothing but Gson sets them, and the getters only read them back.
 */
package io.summa.coligo.grid.roster;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a whole roster user added by a user_diff; the keys are those of
 * {@link RosterUser}.
 */
public class RosterUserDiffOperationAddValue {

    /**
     * A key that is absent from the JSON leaves its field null, so any of these getters may return
     * null.
     */
    @SerializedName(RosterUser.ID)
    private String userId;

    @SerializedName(RosterUser.AVATAR)
    private String avatar;

    @SerializedName(RosterUser.DISPLAY_NAME)
    private String displayname;

    @SerializedName(RosterUser.EXTENSION)
    private String extension;

    @SerializedName(RosterUser.JOB_TITLE)
    private String jobTitle;

    @SerializedName(RosterUser.PRESENCE_MESSAGE)
    private String presenceMessage;

    @SerializedName(RosterUser.PRESENCE_CODE)
    private String presenceCode;

    public String getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getExtension() {
        return extension;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getPresenceMessage() {
        return presenceMessage;
    }

    public String getPresenceCode() {
        return presenceCode;
    }
}
