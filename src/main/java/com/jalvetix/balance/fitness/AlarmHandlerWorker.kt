/*
 * Runs when a job scheduled by AlarmScheduler fires, and invokes the callback that
 * AlarmScheduler's shared map holds for the caller key in the job's input.
 */
package com.jalvetix.balance.fitness

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.jalvetix.balance.fitness.AlarmScheduler.Companion.CALLER_ID_TAG
import timber.log.Timber

class AlarmHandlerWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Timber.d("start working on work, item id = %s", this.id)

        val intData = inputData

        // A missing key reads as 0, and a key with no stored callback invokes nothing while the
        // job still reports success.
        val key = intData.getInt(CALLER_ID_TAG, 0)

        AlarmScheduler.getBlocks()[key]?.invoke()

        return Result.success()
    }
}
