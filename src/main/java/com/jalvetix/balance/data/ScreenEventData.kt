/*
 * Room entity for a screen event row holding daily_total and daily_pickups counts, its type, an
 * uploaded flag and a timestamp.
 */
package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.sql.Timestamp

/**
 * Default batch size for ScreenEventDao.getScreenEventItemsToUpload.
 */
const val MAX_UPLOAD_BATCH_SIZE = 200

@Entity(tableName = "user_activity_log_table")
data class ScreenEventData(
    @ColumnInfo(name = "daily_total")
    val dailyTotal: Int,

    @ColumnInfo(name = "daily_pickups")
    val dailyPickups: Int,

    @ColumnInfo(name = "type")
    val type: ScreenEventType,

    @ColumnInfo(name = "uploaded")
    val uploaded: Boolean,

    @ColumnInfo(name = "timestamp")
    val timestamp: Timestamp
) {
    /**
     * 0 makes Room generate the id on insert.
     */
    @PrimaryKey(autoGenerate = true) var uid: Long = 0

    // The name the debug event list reads the flag by
    val isUploaded: Boolean get() = uploaded
}
