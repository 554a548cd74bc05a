/*
 * Receives activity recognition results from Google Play services and stores selected detected
 * activities in the app database's activity log. onReceive checks the action and pulls the result
 * out of the intent, and handleResult keeps activities with confidence of at least 25 that are not
 * STILL. For each kept activity, handleResult starts a background thread that calls addItem.
 * addItem compares the hour-minute stamp of the result time with the last stamp stored for that
 * activity type in the shared lastStampByType map, and skips the item when they match.
 */
package com.jalvetix.balance.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.data.ActivityLogItem
import com.jalvetix.balance.ui.activityName
import com.jalvetix.balance.ui.formatHourMinute
import java.sql.Timestamp
import kotlin.concurrent.thread
import timber.log.Timber

class ActivityRecognizedReceiver : BroadcastReceiver() {

    // Kept for the process: the system makes a new receiver object for each broadcast, so an
    // instance field would forget the stamps between two results.
    companion object {
        private val lastStampByType = mutableMapOf<Int, String>()
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("action = %s", intent.action)
        // Only this action is handled; any other intent reaching the receiver is logged and then
        // dropped.
        if (intent.action == "com.jalvetix.balance.ACTION_PROCESS_ACTIVITY_RECOGNITION") {
            if (ActivityRecognitionResult.hasResult(intent)) {
                val result: ActivityRecognitionResult? = ActivityRecognitionResult.extractResult(intent)
                if (result != null) {
                    handleResult(result)
                }
            }
        }
    }

    private fun handleResult(result: ActivityRecognitionResult) {
        Timber.d("number of probable activityList %d", result.probableActivities.size)
        val mostProbable = result.mostProbableActivity
        Timber.d("most probable activity %s", activityName(mostProbable.type))
        val processingTime = Timestamp(System.currentTimeMillis())
        // Confidence 24 is dropped and 25 is kept; the most probable activity is only logged above
        // and gets no special treatment here.
        val filteredList = result.probableActivities.filter { it.confidence >= 25 }
        for (activity in filteredList) {
            Timber.d("%s with %d confidence, %s", activityName(activity.type), activity.confidence, Timestamp(System.currentTimeMillis()))
            // STILL is never written to the log, however high its confidence.
            if (activity.type != DetectedActivity.STILL) {
                // One thread per kept activity keeps the database write off the thread onReceive
                // runs on; all items from one result share result.time and processingTime.
                thread {
                    val timeStamp = result.time
                    val item = ActivityLogItem(activity.type, activity.confidence, Timestamp(timeStamp), processingTime)
                    addItem(item)
                }
            }
        }
    }

    private fun addItem(item: ActivityLogItem) {
        Timber.d("Add activity item, item = %s", item)
        // add the item only if no item of the same type was already added with the same minute stamp.
        val minuteStamp = formatHourMinute(item.timestamp.time)
        Timber.d("add minuteStamp %s, lastDate[%s] = %s", minuteStamp, activityName(item.type), lastStampByType[item.type])
        if (minuteStamp != lastStampByType[item.type]) {
            Timber.d("item %s added", item)
            val app = JalvetixApplication.getInstance()
            app.db.activityLog().add(item)
            // The stamp is recorded only after add returns, so an add that throws leaves the old
            // stamp and the next result of that type is tried again.
            lastStampByType[item.type] = minuteStamp
        } else {
            Timber.d("item %s NOT added, to frequent", item)
        }
    }
}
