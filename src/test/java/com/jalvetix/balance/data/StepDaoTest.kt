/*
 * Round-trips step data through the step DAOs: daily totals with a count per source, the separate
 * per-source daily tables, and per-minute totals and details for the phone, Google Fit and a band.
 * Writes and direct reads go through offMain, LiveData reads are awaited, and paged factories are
 * read through pages. Each check compares whole rows, so a value stored in the wrong column fails
 * the equality.
 */
package com.jalvetix.balance.data

import androidx.room.paging.LimitOffsetDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDateTime

/**
 * Daily step totals from the phone, Google Fit and the wristband, and their per-minute details.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StepDaoTest {
    private lateinit var db: Database
    /**
     * One fixed change time shared by all rows, so rows compare equal field by field.
     */
    private val time = LocalDateTime.of(2024, 3, 1, 10, 30)

    @Before
    fun open() { db = openDatabase() }

    @After
    fun close() = db.close()

    /**
     * Casts the factory's data source to Room's LimitOffsetDataSource and loads its first ten rows
     * synchronously on a worker thread; a factory of another type fails the cast.
     */
    private fun <T> pages(factory: androidx.paging.DataSource.Factory<Int, T>) =
        offMain { (factory.create() as LimitOffsetDataSource<T>).loadRange(0, 10) }

    @Test
    fun dailyTotalsRoundTripAndEachSourceUpdatesItsOwnCount() {
        val daily = db.dailyStepDao()
        offMain {
            daily.saveDailySteps(DailyStepData("2024-03-01", phoneSteps = 100, changeTime = time))
            daily.insertSteps("2024-03-01", 200, time)
            daily.updateSteps("2024-03-01", 150, time)
            daily.updateFitcareSteps("2024-03-01", 300, time.plusHours(1))
        }
        // The expected row holds 150, 200 and 300 side by side with the time of the last call: the
        // first 100 does not survive, while the other calls leave one another's counts in place.
        val expected = DailyStepData("2024-03-01", 150, 200, 300, time.plusHours(1))
        assertEquals(expected, offMain { daily.getDailyStepsByDate("2024-03-01") })
        // A date without a row reads as null.
        assertNull(offMain { daily.getDailyStepsByDate("2024-03-02") })
        assertEquals(listOf(expected), pages(daily.getDailyStepsPaged()))

        offMain {
            db.phoneDailyStepDao().insert(PhoneDailyStepData("2024-03-01", 10, time))
            // A second phone row for the same date replaces the first, so only 20 is paged back.
            db.phoneDailyStepDao().insert(PhoneDailyStepData("2024-03-01", 20, time))
            db.fitDailyStepDao().insert(FitDailyStepData("2024-03-01", 30, time))
            db.fitcareDailyStepsDao().insert(FitcareDailyStep("2024-03-01", "band", 40, time))
        }
        assertEquals(listOf(PhoneDailyStepData("2024-03-01", 20, time)), pages(db.phoneDailyStepDao().getDailyStepFactory()))
        assertEquals(listOf(FitDailyStepData("2024-03-01", 30, time)), pages(db.fitDailyStepDao().getFitDailySteps()))
        // The band's daily row is checked column by column through SQL.
        val row = offMain { db.query("SELECT deviceId, steps FROM fitcare_daily_step_data", null).use { it.moveToFirst(); it.getString(0) to it.getInt(1) } }
        assertEquals("band" to 40, row)
    }

    @Test
    fun minuteDetailsRoundTripPerSource() {
        val phone = PhoneStepsData("2024-03-01", 600, 900, 120, 300, time, time)
        val phoneMinute = PhoneStepDetailsData("2024-03-01", 630, 80, 60, time, time)
        offMain {
            db.minuteDao().insertSteps(phone)
            db.minuteDao().insertStepDetails(phoneMinute)
        }
        assertEquals(phone, offMain { db.minuteDao().getSteps("2024-03-01") })
        assertEquals(listOf(phoneMinute), db.minuteDao.observeDetails("2024-03-01").await())

        val fit = FitStepsData("2024-03-01", 500, 800, 100, 250, time, time)
        val fitMinute = FitStepDetailsData("2024-03-01", 631, 70, 60, time, time)
        offMain {
            db.dailyDetailDao().insertDetails(fit)
            db.dailyDetailDao().insertSession(fitMinute)
        }
        assertEquals(fit, offMain { db.dailyDetailDao().getDetails("2024-03-01") })
        assertEquals(fitMinute, offMain { db.dailyDetailDao().getSession("2024-03-01", 631) })
        assertEquals(fit, db.dailyDetailDao.observeTotal("2024-03-01").await())

        val band = FitcareSteps("band", "2024-03-01", 400, 700, 60, 150, time, time)
        val bandMinutes = listOf(632, 631).map { FitcareStepDetails("band", "2024-03-01", it, 90, 60, time, time) }
        offMain {
            db.fitcareStepDao.insertSteps(band)
            // Inserting the band's total again for the same band and date replaces it, so 750 is
            // read back.
            db.fitcareStepDao.insertSteps(band.copy(allSteps = 750))
            bandMinutes.forEach { db.fitcareStepDao.insertDetails(it) }
        }
        assertEquals(band.copy(allSteps = 750), db.fitcareStepDao.observeTotal("2024-03-01", "band").await())
        // Inserted as minute 632 then 631, the details come back as 631 then 632.
        assertEquals(bandMinutes.reversed(), db.fitcareStepDao.observeDetails("2024-03-01", "band").await())
        // The date written to three sources is listed once.
        assertEquals(listOf("2024-03-01"), db.dailyStepDao().getDates().await())
    }
}
