/*
 * Room entity with one phone step total per date string, the primary key; changeTime defaults to
 * when the object is built.
 */
package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDateTime

@Entity(tableName = "phone_daily_step_table")
data class PhoneDailyStepData(
    @ColumnInfo(name = "date_string") @PrimaryKey val date: String,
    @ColumnInfo(name = "steps") val steps: Int,
    @ColumnInfo(name = "change_time") val changeTime: LocalDateTime = LocalDateTime.now()
)
