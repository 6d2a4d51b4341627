/*
 * Room entity and plain holder for one user row. Room reads and writes the columns through these
 * getters and setters, and the column names follow the field names. id is the primary key and is
 * never null; the other strings may be null when the login body left them out.
 */
package com.cyrizo.commons.library.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The signed-in user, as the login answers it (DeserializeLogin). It is kept in the "user" table and
 * as JSON in SharedElements.
 * <p>
 * isOptedIn is the server's opt-in flag ("isActive" on the wire); isActive marks the row of the
 * current local user.
 */
@Entity(tableName = "user")
public class User {
    /**
     * As the primary key, a second User with the same id replaces the row through UserDAO.insert,
     * which uses REPLACE.
     */
    @PrimaryKey
    @NonNull
    private String id = "";
    private String deviceID;
    private String email;
    private String firstName;
    private String lastName;
    private boolean isVerified;
    /**
     * Fed from the wire field isActive by DeserializeLogin. Stored as 0 or 1.
     */
    private boolean isOptedIn;
    /**
     * The column that UserDAO.getActiveUser selects on and resetAllUsers clears. Nothing in this
     * class limits it to one row.
     */
    private boolean isActive;
    /**
     * The value UserDAO's customer-id lookups match on.
     */
    private String customerID;

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Room needs a non-null primary key, so callers must not pass null.
     */
    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public boolean isOptedIn() {
        return isOptedIn;
    }

    public void setOptedIn(boolean optedIn) {
        isOptedIn = optedIn;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }
}
