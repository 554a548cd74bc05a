package com.jalvetix.balance.data

import org.threeten.bp.LocalDateTime

/**
 * Daily activity durations waiting for upload (activity_daily_duration); implemented by
 * ActivityDaoImpl.
 */
interface ActivityDao {
    fun insert(item: ActivityDailyDuration): Long

    /**
     * Counts the rows with uploaded = 0.
     */
    fun countItemsToUpload(): Long

    /**
     * Sets uploaded on the rows whose uid is in ids; returns the number of rows changed.
     */
    fun markUploaded(ids: List<Long>, uploaded: Boolean): Int

    /**
     * Rows not yet uploaded whose timestamp is after since, oldest first.
     */
    fun getActivityItemsToUpload(since: LocalDateTime): List<ActivityDailyDuration>
}
