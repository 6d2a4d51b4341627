/*
 * Room data-access interface for the ctxData table; Room generates its implementation, which reads
 * rows by state, pluginID or value and inserts, updates or deletes them.
 */
package com.cyrizo.internal.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.commons.library.models.State

@Dao
interface CtxDataDAO {
    @get:Query("SELECT * from ctxData")
    val all: List<CtxData>

    @Query("SELECT * from ctxData where state = :state")
    fun getAllByState(state: State): List<CtxData>

    @Query("SELECT * from ctxData where pluginID = :pluginID")
    fun getDataByDataTypeID(pluginID: String): List<CtxData>

    @Update
    fun updateCtxData(ctxData: Collection<CtxData>)

    /**
     * REPLACE overwrites any row with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(basicData: CtxData)

    @Query("DELETE from ctxData")
    fun deleteAll()

    @Delete
    fun deleteMany(ctxData: Collection<CtxData>)

    /**
     * Returns null when no row matches; with several matches, only one is returned.
     */
    @Query("SELECT * from ctxData WHERE value = :value LIMIT 1")
    fun getDataByValue(value: String): CtxData?
}
