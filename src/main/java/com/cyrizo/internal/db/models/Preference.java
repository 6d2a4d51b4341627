/*
 * Immutable Room row pairing a preference key with one value. The primary key spans both columns,
 * so one key holds many distinct values, while inserting the same pair twice hits one row.
 */
package com.cyrizo.internal.db.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A value stored locally under a preference key; a key can hold several values (favourites).
 */
@Entity(tableName = "preferences", primaryKeys = {"prefKey", "value"})
public class Preference {
    @NonNull
    private final String prefKey;
    @NonNull
    private final String value;

    // Room fills both final fields through this constructor, since they have no setters.
    public Preference(@NonNull String prefKey, @NonNull String value) {
        this.prefKey = prefKey;
        this.value = value;
    }

    @NonNull
    public String getPrefKey() {
        return prefKey;
    }

    @NonNull
    public String getValue() {
        return value;
    }
}
