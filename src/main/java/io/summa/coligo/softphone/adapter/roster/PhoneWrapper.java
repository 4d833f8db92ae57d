/*
 * Pairs a phone number with its caption and makes the pair Parcelable, so lists of them can be
 * passed to a dial dialog. Strings are written and read back in the same order: caption first,
 * then phone.
 */
package io.summa.coligo.softphone.adapter.roster;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper class for caption and phone
 */

public class PhoneWrapper implements Parcelable {

    /**
     * Rebuilds instances from a Parcel through the protected constructor.
     */
    public static final Creator<PhoneWrapper> CREATOR = new Creator<PhoneWrapper>() {
        @Override
        public PhoneWrapper createFromParcel(Parcel in) {
            return new PhoneWrapper(in);
        }

        @Override
        public PhoneWrapper[] newArray(int size) {
            return new PhoneWrapper[size];
        }
    };
    private String caption;
    private String phone;

    public PhoneWrapper(String caption, String phone) {
        this.caption = caption;
        this.phone = phone;
    }

    /**
     * The read order must match writeToParcel, or the caption and phone would swap.
     */
    protected PhoneWrapper(Parcel in) {
        caption = in.readString();
        phone = in.readString();
    }

    public String getCaption() {
        return caption;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        // Renders as two lines, caption above number.
        return String.format("%s\n%s", getCaption(), getPhone());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(caption);
        dest.writeString(phone);
    }
}
