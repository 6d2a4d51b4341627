/*
 * Holds a token payload with its expiry time and passes it between Android components as a
 * Parcelable. Two tokens with the same payload count as equal even when their expiresAt values
 * differ.
 */
package com.cyrizo.commons.library.models;

import android.os.Parcel;
import android.os.Parcelable;

public class JWTToken implements Parcelable {
    public long expiresAt;

    public String payload;

    public JWTToken() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: the expiry long first, then
     * the payload string. Changing one order without the other mixes up the fields on restore.
     */
    public JWTToken(final Parcel in) {
        expiresAt = in.readLong();
        payload = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JWTToken that = (JWTToken) o;

        return payload != null ? payload.equals(that.payload) : that.payload == null;
    }

    @Override
    public int hashCode() {
        // Built from payload alone, as equals is.
        return payload != null ? payload.hashCode() : 0;
    }

    public void writeToParcel(final Parcel out, final int flags) {
        out.writeLong(expiresAt);
        out.writeString(payload);
    }

    public static final Parcelable.Creator<JWTToken> CREATOR = new Parcelable.Creator<JWTToken>() {
        @Override
        public JWTToken createFromParcel(final Parcel in) {
            return new JWTToken(in);
        }

        @Override
        public JWTToken[] newArray(final int size) {
            return new JWTToken[size];
        }
    };
}
