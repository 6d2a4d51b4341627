/*
 * Room data access for the ctxData table: read all rows, insert or replace one row, and delete
 * either every row or a given collection matched by primary key.
 */
package com.cyrizo.internal.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.cyrizo.commons.library.models.CtxData

@Dao
interface CtxDataDAO {
    @Query("SELECT * from ctxData")
    fun getAll(): List<CtxData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(basicData: CtxData)

    @Query("DELETE from ctxData")
    fun deleteAll()

    @Delete
    fun deleteMany(ctxData: Collection<CtxData>)
}
