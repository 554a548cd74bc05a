/*
 * Checks whether there is pending screen or activity data and, if there is, enqueues one
 * network-constrained WorkManager job carrying the data type and device id. UploadWorker later
 * calls syncScreens or syncActivities, which load the pending rows and pass them to a chunk
 * uploader. The uploaders post items through AnalyticsClient in chunks of 100, report each
 * successful chunk to the repository, and on HTTP 409 retry the failing chunk in chunks ten times
 * smaller. Their Boolean result means failure, which the worker turns into a retry; type 0 selects
 * screen data and 1 activity data.
 */
package com.jalvetix.balance.report

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.data.ActivityDailyDuration
import com.jalvetix.balance.data.ScreenEventData
import com.jalvetix.balance.history2.UploadActivityTimeDataRequest
import com.jalvetix.balance.history2.UploadScreenTimeDataRequest
import com.jalvetix.balance.network.AnalyticsClient
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/** The name the application uses for the screen-event upload. */
typealias ScreenEventUploader = UploadScheduler

object UploadScheduler {

    /**
     * Counts pending activity rows first so that no job is enqueued when there is nothing to send;
     * type 1 makes the worker run syncActivities.
     */
    fun uploadActivities(context: Context) {
        val activityItemCount = JalvetixApplication.getInstance().dataRepository.activityDao().countItemsToUpload()
        if (activityItemCount == 0L) {
            Timber.d("No activity items to upload")
        } else {
            enqueueUpload(context, 1)
        }
    }

    /**
     * Same check for screen events; type 0 makes the worker run syncScreens.
     */
    fun uploadScreens(context: Context) {
        val screenItemCount = JalvetixApplication.getInstance().dataRepository.screenEventDao().countItemsToUpload()
        if (screenItemCount == 0L) {
            Timber.d("No screen items to upload")
        } else {
            enqueueUpload(context, 0)
        }
    }

    /**
     * Schedules only the screen-event upload; activity data is scheduled through uploadActivities.
     */
    fun schedule(context: Context) = uploadScreens(context)

    private class ActivityChunkUploader(private val deviceId: String) {

        // Returns true when the upload should be retried and false when every chunk was either
        // sent or given up after conflicts. An exception or a non-409 error stops the whole pass
        // at once. For example, 250 items with chunkSize 100 give chunks of 100, 100 and 50.
        fun uploadChunks(chunkSize: Int, itemList: List<ActivityDailyDuration>): Boolean {
            Timber.d("Uploading %s items, first item db id = %s", itemList.size, itemList.firstOrNull()?.uid)

            itemList.chunked(chunkSize).forEach { chunk ->
                try {
                    Timber.d("Uploading items = %s", chunk)
                    val requests = chunk.map { item ->
                        UploadActivityTimeDataRequest(
                            activeTime = item.getActiveSeconds(),
                            walkingTime = item.getNonSedentarySeconds(),
                            activeSteps = item.activeSteps,
                            walkingSteps = item.allSteps,
                            timestamp = TimeUtils.toZonedDateTime(item.timestamp.time)
                        )
                    }
                    val result =
                        AnalyticsClient.getInstance().sendActivity(deviceId, requests).execute()
                    if (result.isSuccessful) {
                        Timber.d("Uploaded chunk with %s items.", chunk.size)
                        // The chunk's ids reach markUploaded only after a successful response, so
                        // a failure before this point leaves them for a later run.
                        JalvetixApplication.getInstance().dataRepository.activityDao()
                            .markUploaded(chunk.map { it.uid }, true)
                        JalvetixApplication.getInstance().onDataPointUploaded()
                    } else {
                        val badItemIds = chunk.map { t ->  t.uid }
                        // A 409 narrows the chunk instead of failing the pass. A conflicting chunk
                        // of 100 is retried as ten chunks of 10, and a conflicting chunk of 10 as
                        // ten single items. A conflicting single item is only logged, and the loop
                        // moves on without reporting it.
                        if (result.code() == 409) {
                            Timber.d(
                                "Conflict when uploading chunk with item ids = %s",
                                badItemIds
                            )
                            if (chunk.size == 1) {
                                Timber.w("Conflict when uploading item = %s", chunk.firstOrNull())
                            }
                            // The retry calls this same method. A true from the smaller pass
                            // propagates up at once, while a false lets the outer loop continue
                            // with its next chunk.
                            if (chunkSize > 1 && chunk.size > 1) {
                                val newChunkSize = chunkSize / 10
                                if (newChunkSize > 0) {
                                    // Retry the conflicting chunk in smaller pieces; chunked() needs a positive size.
                                    Timber.d("Trying a smaller chunkSize = %s", newChunkSize)
                                    if (uploadChunks(newChunkSize, chunk)) {
                                        return true
                                    }
                                }
                            }
                        } else {
                            // Any other error code ends the pass with true, so the worker asks
                            // WorkManager to retry and the remaining chunks wait for that run.
                            Timber.w("Failed to upload chunk with item ids = %s", badItemIds)
                            Timber.w("error code = %s, body = %s", result.code(), result.body()?.string())
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to synchronize activity data")
                    return true
                }
            }

            return false
        }

    }

    /**
     * Mirrors ActivityChunkUploader for screen events, with the same return meaning and the same
     * 409 narrowing by a factor of ten.
     */
    private class ScreenChunkUploader(private val deviceId: String) {

        fun uploadChunks(chunkSize: Int, itemList: List<ScreenEventData>): Boolean {
            itemList.chunked(chunkSize).forEach { chunk ->
                Timber.d("Uploading chunk with %s items: %s", chunk.size, chunk)
                try {
                    val requests = chunk.map { item ->
                        UploadScreenTimeDataRequest(
                            eventType = item.type.name,
                            dailyTotalDuration = item.dailyTotal,
                            dailyPickupCount = item.dailyPickups,
                            timestamp = TimeUtils.toZonedDateTime(item.timestamp.time)
                        )
                    }

                    val result = AnalyticsClient.getInstance().sendScreen(deviceId, requests).execute()
                    // On success, the chunk's ids are passed to the screen-event DAO with
                    // isUploaded set to true.
                    if (result.isSuccessful) {
                        Timber.d("Uploaded chunk with %s items.", chunk.size)
                        JalvetixApplication.getInstance().dataRepository.screenEventDao()
                            .countByIds(chunk.map { t -> t.uid }, isUploaded = true)
                        JalvetixApplication.getInstance().onDataPointUploaded()
                    } else {
                        val badItemIds = chunk.map { t -> t.uid }
                        if (result.code() == 409) {
                            Timber.d(
                                "Conflict when uploading chunk with item ids = %s",
                                badItemIds
                            )
                            if (chunk.size == 1) {
                                Timber.w("Conflict when uploading item = %s", chunk.firstOrNull())
                            }
                            if (chunkSize > 1 && chunk.size > 1) {
                                val newChunkSize = chunkSize / 10
                                if (newChunkSize > 0) {
                                    // Retry the conflicting chunk in smaller pieces; chunked() needs a positive size.
                                    Timber.d("Trying a smaller chunkSize = %s", newChunkSize)
                                    if (uploadChunks(newChunkSize, chunk)) {
                                        return true
                                    }
                                }
                            }
                        } else {
                            Timber.w("Failed to upload chunk with item ids = %s", badItemIds)
                            Timber.w(
                                "error code = %s, body = %s",
                                result.code(),
                                result.body()?.string()
                            )
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to synchronize screen data")
                    return true
                }
            }

            return false
        }

    }

    /**
     * Requests only activity rows newer than one week before now, and starts the pass with chunks
     * of 100.
     */
    fun syncActivities(deviceId: String): Boolean {
        val items =
            JalvetixApplication.getInstance().dataRepository.activityDao()
                .getActivityItemsToUpload(LocalDateTime.now().minusWeeks(1))
        val uploader = ActivityChunkUploader(deviceId)
        return uploader.uploadChunks(100, items)
    }

    /**
     * Requests pending screen events with no age cutoff and uses the same starting chunk size of
     * 100.
     */
    fun syncScreens(deviceId: String): Boolean {
        val items =
            JalvetixApplication.getInstance().dataRepository.screenEventDao().getScreenEventItemsToUpload()
        val uploader = ScreenChunkUploader(deviceId)
        return uploader.uploadChunks(100, items)
    }


    private fun enqueueUpload(
        context: Context,
        durationType: Int,
    ) {
        // Without a login nothing is enqueued; the pending rows stay for a later call.
        if (PreferencesAccessor.getInstance().loginPreference().isNotSet()) {
            Timber.d("Not logged in. Cannot upload items")
            return
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The worker reads these two keys back, and a missing device id becomes an empty string
        // there.
        val data = Data.Builder()
            .putInt(DURATION_TYPE, durationType)
            .putString(SCREEN_LOG_DEVICE_ID, PreferencesAccessor.getInstance().deviceIdPreference().get())
            .build()

        val uploadWorkRequest = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .addTag("UPLOADER")
            .setConstraints(constraints)
            .setInputData(data)
            .build()

        val workManager = WorkManager.getInstance(context)
        // Unique work with REPLACE cancels any queued or running job under the same name, so at
        // most one upload job exists at a time, and the last type enqueued wins.
        val operation = workManager.enqueueUniqueWork(
            UPLOAD_REQUEST_NAME,
            ExistingWorkPolicy.REPLACE,
            uploadWorkRequest
        )

        // result.get() blocks the calling thread until WorkManager has recorded the enqueue. The
        // work-info lookup below blocks the same way.
        val state = operation.result.get()
        val threadName = Thread.currentThread().name
        Timber.d("state = %s, thread = %s", state, threadName)
        val workInfos = workManager.getWorkInfosForUniqueWork(UPLOAD_REQUEST_NAME).get()
        for (workInfo in workInfos) {
            Timber.d("work info = %s, state = %s", workInfo.id, workInfo.state)
        }
        // Removes finished, failed and cancelled work from WorkManager's internal database.
        workManager.pruneWork()
    }

    /**
     * The input-data keys below are shared with UploadWorker.
     */
    const val UPLOAD_REQUEST_NAME = "upload_reqeust_name"
    const val DURATION_TYPE = "duration_type"
    const val SCREEN_LOG_DEVICE_ID = "screen_log_device_id"
}
