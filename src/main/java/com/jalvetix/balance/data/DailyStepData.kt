package com.jalvetix.balance.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDateTime

/**
 * One row per date; each source's step count stays null until that source reports.
 */
@Entity(tableName = "daily_step_table")
data class DailyStepData(
    @ColumnInfo(name = "date_string") @PrimaryKey val date: String,
    @ColumnInfo(name = "phoneSteps") val phoneSteps: Int? = null,
    @ColumnInfo(name = "fitSteps") val fitSteps: Int? = null,
    @ColumnInfo(name = "fitcareSteps") val fitcareSteps: Int? = null,
    @ColumnInfo(name = "change_time") val changeTime: LocalDateTime = LocalDateTime.now()
)

// The form the application records a band's steps of the day in: the band's column, fitcareSteps
fun DailyStep(date: String, steps: Int) = DailyStepData(date, fitcareSteps = steps)
