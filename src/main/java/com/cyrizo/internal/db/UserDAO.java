/*
 * Room queries over the user table. insert replaces a row with the same id, update rewrites an
 * existing row by id, and the single-row lookups return null when nothing matches.
 */
package com.cyrizo.internal.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.cyrizo.commons.library.models.User;

@Dao
public interface UserDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(User user);

    /**
     * Matches by primary key and changes nothing when no row has that id.
     */
    @Update
    void update(User user);

    /**
     * Clears the active flag on every row and deletes nothing.
     */
    @Query("Update user set isActive = 0")
    void resetAllUsers();

    /**
     * IN with one bound value acts as equality. LIMIT 1 returns at most one row.
     */
    @Query("Select * from user WHERE id IN (:id) LIMIT 1")
    User getSingleById(String id);

    /**
     * With no ORDER BY, which row comes back is not fixed when several are flagged.
     */
    @Query("Select * from user WHERE isActive = 1 LIMIT 1")
    User getActiveUser();

    /**
     * Parameters bind by name, so their order in the signature does not matter.
     */
    @Query("Select * from user WHERE customerID IN (:customerID) and id IN (:userId) LIMIT 1")
    User getSingleByUserAndCustomerId(String userId, String customerID);

    @Query("Select * from user WHERE customerID IN (:customerID) LIMIT 1")
    User getSingleByCustomerId(String customerID);
}
