/*
 * Room access to cached content ids. insert stores a batch, getByKey returns one key's ids in the
 * order they were inserted, and clear empties the table.
 */
package com.cyrizo.internal.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.cyrizo.internal.db.models.CachingEntry;

import java.util.List;

@Dao
public interface CachingEntryDAO {

    /**
     * The whole list goes in one transaction, in its order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<CachingEntry> entry);

    /**
     * Removes the entries of every key, not only one.
     */
    @Query("Delete from cachingentry")
    void clear();

    @Query("SELECT * FROM cachingentry WHERE cachingkey = :key order by sequence ASC")
    List<CachingEntry> getByKey(String key);
}
