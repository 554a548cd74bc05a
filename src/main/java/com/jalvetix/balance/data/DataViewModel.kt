package com.jalvetix.balance.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.TimeUtils

/**
 * What the debug screens read from the application database: the paged logs of the app's jobs and
 * one day's per-minute steps of each source (the lists are blocking reads, for a background thread).
 */
class DataViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read once, when the view model is built.
     */
    private val database = getApplication<JalvetixApplication>().database

    /**
     * The properties build their factory once per view model; the functions below query again on
     * every call.
     */
    val activityList = database.activityLog().getActivityLogFactory()

    val dailyStepList = database.dailyStepDao().getDailyStepsPaged()

    val btSyncAttemptList = database.getBtDao().getAttemptLogs()

    val fitcareStepDetailsList = database.fitcareStepDetailsDao.getPagingFactory()

    fun getBtDailyStepList() = database.getBtDao().getSyncSessions()

    fun getTrackerBatteryHistory() = database.trackerBatteryDao().getPagingFactory()

    /**
     * The activity-recognition rows after the given time, as they are stored.
     */
    fun observeActivityLogs(startMillis: Long) = database.activityLog().observeActivityLogsFrom(TimeUtils.toLocalDateTime(startMillis))

    fun getPhoneDailySteps(dateString: String) = database.minuteDao().getStepDetails(dateString)

    fun getDailyDetails(dateString: String) = database.dailyDetailDao().getSessions(dateString)

    fun getFitcareStepDetails(dateString: String, deviceId: String) = database.fitcareStepDao().getStepDetails(dateString, deviceId)
}
