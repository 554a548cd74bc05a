/*
 * Schedules a one-shot WorkManager job that runs a registered callback about two minutes ahead.
 * startAlarm stores the callback in a static map under this scheduler's hash code. scheduleAlarm
 * puts that same hash code into the job's input, and AlarmHandlerWorker uses it to look the
 * callback up when the job runs. Every job goes under one unique work name, so each new one
 * replaces any job still pending.
 */
package com.jalvetix.balance.fitness

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.util.Clock
import java.util.concurrent.TimeUnit
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/** The name the application uses for the scheduler. */
typealias AlarmHandler = AlarmScheduler

class AlarmScheduler(private val context: Context, private val timeManager: Clock) {
    companion object {
        const val CALLER_ID_TAG = "caller_id_tag"
        private const val UNIQUE_WORK_NAME = "alarm_handler_reqeust_name"
        private const val ALARM_HANDLER_WORK_REQUEST_TAG = "ALARM_HANDLER"

        /**
         * This map is shared by every scheduler instance and is read by the worker when the job
         * runs.
         */
        private var blocks: MutableMap<Int, () -> Unit> = LinkedHashMap()

        fun getBlocks() = blocks
    }

    private fun cancelAlarm() {
        Timber.d("stopping alarm")
        WorkManager
            .getInstance(context)
            .cancelUniqueWork(UNIQUE_WORK_NAME)
    }

    // Two minutes ahead, with the seconds cleared
    private fun computeTriggerTime(now: LocalDateTime): Long {
        // For example, if now is 10:15:42, the trigger is 10:17:00, so scheduleAlarm waits 78
        // seconds.
        val startVisualDate = now
            .plusMinutes(2L)
            .withSecond(0)
            .let(TimeUtils::toEpochMillis)

        return startVisualDate
    }

    fun scheduleAlarm() {
        cancelAlarm()
        val now = timeManager.now()

        val triggerAt = computeTriggerTime(TimeUtils.fromEpochMillis(now))

        // This delay is in milliseconds and feeds both setInitialDelay and the log below, which
        // divides it by 1000 to get seconds.
        val delay = triggerAt - now

        val intData = Data
            .Builder()
            .apply {
                // This key must equal the one startAlarm used for the callback, or the worker
                // finds nothing to invoke; both are this instance's hashCode.
                putInt(CALLER_ID_TAG, this@AlarmScheduler.hashCode())
            }
            .build()

        val request = OneTimeWorkRequest
            .Builder(AlarmHandlerWorker::class.java)
            .addTag(ALARM_HANDLER_WORK_REQUEST_TAG)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(intData)
            .build()

        WorkManager.getInstance(context).apply {
            val op =
                enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)

            Timber.d(
                "WorkManager invocation at = %s, in %s",
                triggerAt.let(TimeUtils::formatFullDateTimeMillis),
                TimeUtils.formatLongSecondsAsClock(delay / 1000)
            )

            // op.result.get() blocks the calling thread until WorkManager has recorded the
            // enqueue.
            Timber.d("state = %s, thread = %s", op.result.get(), Thread.currentThread().name)

            // This is also a blocking get, and the job states it returns are used only for
            // logging.
            val workInfos = getWorkInfosForUniqueWork(UNIQUE_WORK_NAME).get()
            for (workInfo in workInfos) {
                Timber.d("work info = %s, state = %s", workInfo.id, workInfo.state)
            }
            // Removes finished work records from WorkManager's database.
            pruneWork()
        }
    }

    fun startAlarm(block: () -> Unit) {
        Timber.d("startAlarm")
        blocks[this.hashCode()] = block
        cancelAlarm()
    }

    /**
     * Forwards to startAlarm.
     */
    fun setOnAlarm(block: () -> Unit) = startAlarm(block)
}
