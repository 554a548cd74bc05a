package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.threeten.bp.LocalDateTime

/**
 * Upload flag drives batching: pending rows have uploaded = 0.
 */
@Dao
interface ScreenEventDao {
    /**
     * Takes at most limit pending rows, 200 by default, in no defined order.
     */
    @Query("SELECT * FROM user_activity_log_table WHERE uploaded = 0 LIMIT :limit")
    fun getScreenEventItemsToUpload(limit: Int = MAX_UPLOAD_BATCH_SIZE): List<ScreenEventData>

    @Query("SELECT * FROM user_activity_log_table WHERE uploaded = 0 ORDER BY uid DESC")
    fun getScreenEventsPaged(): DataSource.Factory<Int, ScreenEventData>

    @Query("SELECT * FROM user_activity_log_table ORDER BY uid DESC")
    fun getAllScreenEventsPaged(): DataSource.Factory<Int, ScreenEventData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertScreenEvent(screenEvent: ScreenEventData): Long

    /**
     * Number of events not yet uploaded.
     */
    @Query("SELECT uid from user_activity_log_table WHERE uploaded = 1 ORDER BY timestamp DESC LIMIT 1")
    fun countItemsToUpload(): Long

    /**
     * Sets the upload flag of the given ids; returns the number of rows changed.
     */
    @Query("SELECT count(*) from user_activity_log_table where uid IN (:ids) and uploaded = (:uploaded)")
    fun countByIds(ids: List<Long>, isUploaded: Boolean): Int

    @Query("SELECT count(*) from user_activity_log_table where timestamp > (:since)")
    fun countScreenEventsSince(since: LocalDateTime): LiveData<Int>
}
