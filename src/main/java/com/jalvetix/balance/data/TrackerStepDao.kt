package com.jalvetix.balance.data

/**
 * The application's store of a band's daily step readings (bt_tracker_daily_step_items), and the
 * one-time move of a day's period rows to a band's name.
 */
class TrackerStepDao(private val database: Database) {
    /**
     * Delegates to the insertSyncSession of the daily step log dao and returns its result.
     */
    fun insert(item: TrackerStepItem) = database.btDailyStepLogItemDao().insertSyncSession(item)

    // A band paired before bands were stored by name gets the day's period rows
    fun migrateDaily(trackerName: String, date: String) =
        database.fitcareTrackerDetailsDao().setTrackerNameForPeriodStepDetails(date, trackerName)
}
