package com.jalvetix.balance.data

import androidx.room.paging.LimitOffsetDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import java.sql.Timestamp

/**
 * The rows that wait for upload (screen events, daily activity durations) and the
 * activity-recognition log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UploadQueueDaoTest {
    private lateinit var db: Database
    private val start = LocalDateTime.of(2024, 3, 1, 8, 0)
    private fun at(minutes: Long) = Timestamp(start.plusMinutes(minutes).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())

    @Before
    fun open() { db = openDatabase() }

    @After
    fun close() = db.close()

    @Test
    fun screenEventsAndActivityDurationsWaitUntilMarkedUploaded() {
        val screens = db.screenEventDao()
        val on = ScreenEventData(60, 3, ScreenEventType.ON, false, at(1))
        val ids = offMain { listOf(screens.insertScreenEvent(on), screens.insertScreenEvent(on.copy(type = ScreenEventType.OFF, timestamp = at(2)))) }
        assertEquals(2L, offMain { screens.countItemsToUpload() })
        assertEquals(listOf(ScreenEventType.OFF, ScreenEventType.ON), offMain { screens.getScreenEventItemsToUpload(10).map { it.type } })
        assertEquals(2, offMain { screens.countByIds(ids, isUploaded = true) })
        assertEquals(0L, offMain { screens.countItemsToUpload() })
        assertEquals(1, db.screenEventDao().countScreenEventsSince(start).await())

        val activities = db.activityDao()
        offMain {
            activities.insert(ActivityDailyDuration(120, 300, 600, 900, false, at(-60 * 24 * 8), at(0)))
            activities.insert(ActivityDailyDuration(180, 400, 700, 1000, false, at(10), at(11)))
        }
        val pending = offMain { activities.getActivityItemsToUpload(start.minusWeeks(1)) }
        assertEquals(listOf(180 to 700), pending.map { it.getActiveSeconds() to it.getNonSedentarySeconds() })
        assertEquals(listOf(Triple(400, 1000, at(10))), pending.map { Triple(it.activeSteps, it.allSteps, it.timestamp) })
        assertEquals(2L, offMain { activities.countItemsToUpload() })
        offMain { activities.markUploaded(pending.map { it.uid }, true) }
        assertEquals(1L, offMain { activities.countItemsToUpload() })
    }

    @Test
    fun activityReadingsRoundTrip() {
        val log = db.activityLogItemDao()
        val walking = ActivityLogItem(7, 80, at(5), at(6))
        offMain {
            log.add(ActivityLogItem(3, 90, at(0), at(0)))
            log.add(walking)
            log.add(ActivityLogItem(8, 40, at(7), at(7)))
        }
        assertEquals(listOf(walking, ActivityLogItem(8, 40, at(7), at(7))), db.activityLog().observeActivityLogsFrom(start).await())
        val paged = log.getActivityLogFactory().create() as LimitOffsetDataSource<ActivityLogItem>
        assertEquals(listOf(3, 7), offMain { paged.loadRange(0, 10).map { it.type } })
    }
}
