package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import org.threeten.bp.LocalDateTime

/**
 * The activity-recognition log (activity_items); implemented by ActivityLogDaoImpl.
 */
interface ActivityLogDao {
    fun add(item: ActivityLogItem)

    fun getActivityLogFactory(): DataSource.Factory<Int, ActivityLogItem>

    fun observeActivityLogsFrom(startDateTime: LocalDateTime): LiveData<List<ActivityLogItem>>
}
