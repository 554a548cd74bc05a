/*
 * Runs in the background as the job enqueued by UploadScheduler. It reads the data type and device
 * id from its input and calls the matching sync method. A true result from that method asks
 * WorkManager to retry; anything else ends the job as successful.
 */
package com.jalvetix.balance.report

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.Worker
import timber.log.Timber

class UploadWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        Timber.d("start working on work, item id = %s", id)

        // A missing type defaults to 0, the screen upload.
        val durationType = inputData.getInt(UploadScheduler.DURATION_TYPE, 0)
        val deviceId = inputData.getString(UploadScheduler.SCREEN_LOG_DEVICE_ID) ?: ""

        Timber.d("start working duration type = %s, device = %s", durationType, deviceId)

        // Stays null when the type is neither 0 nor 1 or when the sync throws, and both cases end
        // in success rather than retry.
        var isFailed: Boolean? = null
        if (durationType == 0) {
            try {
                isFailed = UploadScheduler.syncScreens(deviceId)
            } catch (e: Throwable) {
                Timber.e(e,"Failed to upload duration type = %s", durationType)
            }
        } else if (durationType == 1) {
            try {
                isFailed = UploadScheduler.syncActivities(deviceId)
            } catch (e: Throwable) {
                Timber.e(e, "Failed to upload duration type = %s", durationType)
            }
        }

        return if (isFailed == true) {
            Timber.d("uploading data failed, type = %s", durationType)
            Result.retry()
        } else {
            Timber.d("uploading data type = %s", durationType)
            Result.success()
        }
    }


}
