/*
 * Room entity for one per-minute phone step record of a date, with its step and second counts; the
 * primary key is id, so many rows can share a date and minute.
 */
package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDateTime

@Entity(
    tableName = "phone_step_details_table",
)
data class PhoneStepDetailsData(
    @ColumnInfo(name = "date_string") val dateString: String,
    @ColumnInfo(name = "day_minute") val dayMinute: Int,
    @ColumnInfo(name = "steps") val steps: Int,
    @ColumnInfo(name = "seconds") val seconds: Int,
    @ColumnInfo(name = "start_time") val timestamp: LocalDateTime,
    @ColumnInfo(name = "insert_time") val insertTime: LocalDateTime = LocalDateTime.now()
) {
    /**
     * Left at 0 so Room generates the id.
     */
    @PrimaryKey(autoGenerate = true) var id: Long = 0
}
