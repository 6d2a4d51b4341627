package com.cyrizo.internal.db.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One content id cached under a key; sequence keeps the order in which the ids were cached.
 */
@Entity(tableName = "cachingentry")
public class CachingEntry {
    @ColumnInfo(name = "cachingkey")
    private String cachingKey;
    @ColumnInfo(name = "contentID")
    private String contentId;
    /**
     * Left at 0 by the constructor. Room treats 0 as unset on insert and assigns the next value,
     * so inserting the same key and id twice makes two rows instead of a replacement.
     */
    @PrimaryKey(autoGenerate = true)
    private long sequence;

    /**
     * Room builds rows through this constructor because its parameter names match the cachingKey
     * and contentId fields. sequence arrives through setSequence.
     */
    public CachingEntry(String cachingKey, String contentId) {
        this.cachingKey = cachingKey;
        this.contentId = contentId;
    }

    public String getCachingKey() {
        return cachingKey;
    }

    public String getContentId() {
        return contentId;
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Lets Room write the stored sequence into a row it reads.
     */
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }
}
