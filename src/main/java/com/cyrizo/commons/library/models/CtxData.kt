/*
 * Declares a Room entity holding timestamped string values, each tagged with an optional plugin
 * id.
 */
package com.cyrizo.commons.library.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows start PENDING, and an id of 0 lets Room generate the key.
 */
@Entity(tableName = "ctxData")
data class CtxData(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id : Long = 0,
    @ColumnInfo(name = "timestamp") var timestamp : Long,
    @ColumnInfo(name = "value") var value : String,
    @ColumnInfo(name = "pluginID") val pluginID : String?,
    @ColumnInfo(name = "state") var state: State = State.PENDING
)
