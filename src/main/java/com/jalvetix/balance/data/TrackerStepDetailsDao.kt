package com.jalvetix.balance.data

import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.tracker.model.TrackerDailyData
import java.util.Date

/**
 * The application's store of a band's per-minute steps: each period's minute counts become the
 * period, minute and day rows (JalvetixApplication.StepDetailsUpdater), and the day's row is read
 * back as the band's totals of the day.
 */
class TrackerStepDetailsDao(private val database: Database) {
    /**
     * An unknown band name gets a new FitcareTracker built from the name alone. The updater runs
     * on the calling thread, so this call blocks until the rows are written.
     */
    fun insert(trackerName: String, date: Date, minuteSteps: List<Int>) {
        val tracker = database.trackerDao().findTrackersByName(trackerName).firstOrNull() ?: FitcareTracker(trackerName, "")
        // A negative battery level leaves the tracker's stored level as it is
        JalvetixApplication.StepDetailsUpdater(JalvetixApplication.instance, listOf(date to minuteSteps), tracker, database.stepDao, -1).run()
    }

    /**
     * Returns null when no day row exists for that date and band.
     */
    fun getDailyData(date: String, trackerName: String): TrackerDailyData? = database.stepDao.getDateStep(date, trackerName)
}
