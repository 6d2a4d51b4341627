/*
 * Declares Room operations on the preferences table: replacing inserts, deletes by key or by key
 * and value, and reads by key, one of them as LiveData. Room generates the code that runs them.
 */
package com.cyrizo.internal.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.cyrizo.internal.db.models.Preference;

import java.util.List;

@Dao
public interface PreferenceDAO {

    /**
     * Insert into db Preference. If exists replace it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Preference data);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Preference> data);

    @Query("Delete from preferences")
    void clear();

    @Query("Delete from preferences WHERE prefKey = :key")
    void deleteByPrefKey(final String key);

    @Query("Delete from preferences WHERE value = :value AND prefKey = :key")
    void deleteByKeyAndValue(final String key, final String value);

    /**
     * Returns the values stored under the given key.
     */
    @Query("SELECT value FROM preferences WHERE prefKey = :key")
    List<String> getIdsByKey(final String key);

    /**
     * Returns whole rows, not just values, that match both key and value; no match gives an empty
     * list.
     */
    @Query("SELECT * FROM preferences WHERE prefKey = :key AND value = :value")
    List<Preference> getIdsByKeyAndValue(final String key, final String value);

    /**
     * Room re-runs this query and updates observers whenever the preferences table changes.
     */
    @Query("SELECT value FROM preferences WHERE prefKey = :key")
    LiveData<List<String>> getLiveValues(final String key);

}
