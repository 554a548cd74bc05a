/*
 * Room entity recording one sync attempt: the device's brand and type, whether it succeeded, and
 * when.
 */
package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.sql.Timestamp

@Entity(tableName = "bt_sync_attempt_log")
public data class BtSyncAttemptLogItem(
        @ColumnInfo(name = "brandAndType") val brandAndType: String,
        @ColumnInfo(name = "is_succeed") val isSucceed: Boolean,
        @ColumnInfo(name = "timeStamp") val timestamp: Timestamp
) {
    /**
     * Left at 0 so Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true) var uid: Int = 0
}
