/*
 * Mutable holder for a SIP user's URI, number and name; the one-argument constructor sets only the
 * URI and leaves the other two null.
 */
package io.summa.coligo.grid.model;

public class SipUser {

    private String mSipUri;
    private String mNumber;
    private String mName;

    public SipUser() {
        // Nothing to do.
    }

    public SipUser(String sipUri) {
        mSipUri = sipUri;
    }

    public String getSipUri() {
        return mSipUri;
    }

    public void setSipUri(String sipUri) {
        mSipUri = sipUri;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        // Output shows name and URI only: the number is left out, and a null field prints as the
        // text "null".
        return "SipUser{" +
                "mName='" + mName + '\'' +
                ", mSipUri='" + mSipUri + '\'' +
                '}';
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

}
