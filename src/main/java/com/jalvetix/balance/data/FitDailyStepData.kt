/*
 * Room entity holding one step total per date string, the primary key; changeTime defaults to the
 * moment the object is built.
 */
package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDateTime

@Entity(tableName = "fit_daily_step_table")
data class FitDailyStepData(
    @PrimaryKey @ColumnInfo(name = "date") val date: String,
    @ColumnInfo(name = "steps") val steps: Int,
    @ColumnInfo(name = "change_time") val changeTime: LocalDateTime = LocalDateTime.now()
)
