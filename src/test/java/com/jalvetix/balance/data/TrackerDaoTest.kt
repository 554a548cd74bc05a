package com.jalvetix.balance.data

import androidx.room.paging.LimitOffsetDataSource
import com.jalvetix.balance.fitcare.dao.DateStepData
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.fitcare.dao.PeriodStepData
import com.jalvetix.balance.fitcare.dao.StepDetailsData
import com.jalvetix.balance.fitcare.dao.TrackerBatteryHistoryData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDateTime
import java.sql.Timestamp

/**
 * The paired wristbands, their synced steps per date and period, battery history and sync log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackerDaoTest {
    private lateinit var db: Database
    private val time = Timestamp(1_709_280_000_000)

    @Before
    fun open() { db = openDatabase() }

    @After
    fun close() = db.close()

    private fun <T> pages(factory: androidx.paging.DataSource.Factory<Int, T>) =
        offMain { (factory.create() as LimitOffsetDataSource<T>).loadRange(0, 10) }

    @Test
    fun trackersAndTheirStepsRoundTrip() {
        val tracker = FitcareTracker("band", "AA:BB", isActive = true, batteryLevel = 50,
            updatedAt = LocalDateTime.of(2024, 3, 1, 9, 0), createdAt = LocalDateTime.of(2024, 2, 1, 9, 0))
        offMain {
            db.trackerDao().insertTracker(tracker)
            db.trackerDao.updateBatteryLevel("band", 80)
        }
        assertEquals(listOf(tracker.copy(batteryLevel = 80)), offMain { db.getTrackerDao().findTrackersByName("band") })
        assertEquals(listOf(tracker.copy(batteryLevel = 80)), offMain { db.trackerDao().getAllTrackers() })

        val steps = db.dateStepDao()
        val period = PeriodStepData("2024-03-01", time, "band", 12, 900, 1500, 40)
        val day = DateStepData("2024-03-01", "band", 12, 900, 1500, 40)
        val periodId = offMain { steps.insertPeriodStep(period) }
        offMain {
            steps.insertStepDetail(StepDetailsData(75, periodId))
            steps.updateDateStep(day)
            steps.updateDateStep(day)
        }
        assertEquals(listOf(period), offMain { steps.getPeriodStepDetails("2024-03-01", "band") })
        assertEquals(listOf(StepDetailsData(75, periodId)), offMain { steps.getStepDetailsByPeriod(periodId) })
        assertEquals(listOf(day), offMain { steps.getAllDateSteps() })
        assertEquals(day, steps.getTrackerData("2024-03-01", "band").await())
        offMain { steps.setTrackerNameForPeriodStepDetails("2024-03-01", "band2") }
        assertEquals(listOf("band2"), pages(steps.getPagingFactory()).map { it.trackerName })
    }

    @Test
    fun batteryHistoryAndSyncLogRoundTrip() {
        val battery = TrackerBatteryHistoryData("2024-03-01", "band", 80, time)
        offMain {
            db.trackerBatteryDao().savePeriod(battery)
            db.trackerBatteryDao().savePeriod(battery)
        }
        assertEquals(listOf(battery), pages(db.trackerBatteryDao().getPagingFactory()))

        val sync = db.getBtDao()
        val session = BtDailyStepLog("AA:BB", "2024-03-01", "band", 1500, time, time)
        val attempt = BtSyncAttemptLogItem("band", true, time)
        offMain {
            sync.insertSyncSession(session.copy(steps = 1000, insertTime = Timestamp(time.time - 1)))
            sync.insertSyncSession(session)
            sync.insert(attempt)
        }
        assertEquals(session, offMain { sync.findSyncSession("2024-03-01", "AA:BB") })
        assertEquals(2, pages(sync.getSyncSessions()).size)
        assertEquals(listOf(attempt), pages(sync.getAttemptLogs()))
    }
}
