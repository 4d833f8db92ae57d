/*
 * Softphone login parameters (user, domain, password, version) stored through the PersistableModel
 * base. instantiate builds a GridEntityDTO from the base class, then adds the four values under
 * the USER, DOMAIN, PASS and VERSION keys; populateWithData lets the base fill its part, then
 * reads the same four keys back. A field added here needs a matching put and get under the same
 * key, or it will not survive that round trip.
 */
package io.summa.coligo.grid.model;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;

public final class SophoJoinParams extends PersistableModel {

    public static final String DOMAIN = "domain";
    public static final String USER = "user";
    public static final String PASS = "password";
    public static final String VERSION = "version";
    public static final String PERSIST_REGISTRATION = "persist_registration";

    private String mSoftphonePassword;
    private String mSoftphoneUser;
    private String mSoftphoneDomain;
    private String version;

    public SophoJoinParams() {
    }

    public String getSoftphonePassword() {
        return mSoftphonePassword;
    }

    public void setSoftphonePassword(String softphonePassword) {
        mSoftphonePassword = softphonePassword;
    }

    public String getSoftphoneUser() {
        return mSoftphoneUser;
    }

    public void setSoftphoneUser(String softphoneUser) {
        mSoftphoneUser = softphoneUser;
    }

    public String getSoftphoneDomain() {
        return mSoftphoneDomain;
    }

    public void setSoftphoneDomain(String softphoneDomain) {
        mSoftphoneDomain = softphoneDomain;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getIdentifier() {
        // Fixed string, so every instance reports the same identifier.
        return "sopho_join_params";
    }

    @Override
    public GridEntityDTO instantiate() {
        // The base DTO comes first, so the four data entries are added on top of whatever the base
        // class set.
        final GridEntityDTO dto = super.instantiate();
        dto.putDataString(USER, mSoftphoneUser);
        dto.putDataString(DOMAIN, mSoftphoneDomain);
        dto.putDataString(PASS, mSoftphonePassword);
        dto.putDataString(VERSION, version);
        return dto;
    }

    @Override
    public SophoJoinParams populateWithData(GridEntityDTO dto) {
        super.populateWithData(dto);
        mSoftphoneUser = dto.getDataString(USER);
        mSoftphoneDomain = dto.getDataString(DOMAIN);
        mSoftphonePassword = dto.getDataString(PASS);
        version = dto.getDataString(VERSION);
        // Returns this so the call can be chained right after construction.
        return this;
    }
}
