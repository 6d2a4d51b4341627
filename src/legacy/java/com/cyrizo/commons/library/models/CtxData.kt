/*
 * Defines the Room table ctxData. Each row has a timestamp and a string value, and the default id
 * of 0 lets Room generate the key on insert.
 */
package com.cyrizo.commons.library.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "ctxData")
data class CtxData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Long = 0,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long,
    @ColumnInfo(name = "value")
    val value: String
)
