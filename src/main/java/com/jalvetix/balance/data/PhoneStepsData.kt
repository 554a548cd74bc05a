/*
 * Room entity for one snapshot of a date's phone step totals, all and active; rows are appended,
 * and PhoneStepDao reads the newest insert_time as current.
 */
package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDateTime

@Entity(tableName = "phone_step_table")
data class PhoneStepsData(
    @ColumnInfo(name = "date_string") val dateString: String,
    @ColumnInfo(name = "all_seconds") val allSeconds: Int,
    @ColumnInfo(name = "all_steps") val allSteps: Int,
    @ColumnInfo(name = "active_seconds") val activeSeconds: Int,
    @ColumnInfo(name = "active_steps") val activeSteps: Int,
    @ColumnInfo(name = "start_time") val timestamp: LocalDateTime,
    @ColumnInfo(name = "insert_time") val insertTime: LocalDateTime = LocalDateTime.now()
) {
    /**
     * Left at 0 so Room generates the id on insert.
     */
    @PrimaryKey(autoGenerate = true) var id: Long = 0
}
