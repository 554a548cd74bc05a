package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.LocalDateTime
import java.sql.Timestamp

/**
 * The activity-recognition log (activity_items); implemented by ActivityLogDaoImpl.
 */
interface ActivityLogDao {
    fun add(item: ActivityLogItem)

    /**
     * A paged source; DataViewModel hands it to the debug list.
     */
    fun getActivityLogFactory(): DataSource.Factory<Int, ActivityLogItem>

    /**
     * Timestamp callers use findActivities below, which converts through ThreeTen's DateTimeUtils.
     */
    fun observeActivityLogsFrom(startDateTime: LocalDateTime): LiveData<List<ActivityLogItem>>
}

// The name the application reads the activity log from a time on under
fun ActivityLogDao.findActivities(since: Timestamp) = observeActivityLogsFrom(DateTimeUtils.toLocalDateTime(since))
