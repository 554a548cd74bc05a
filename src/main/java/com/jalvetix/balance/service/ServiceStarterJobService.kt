/*
 * Job run by JobScheduler that keeps ScreenLogService alive. Each run posts a delayed start of the
 * service and puts the job service in the foreground. It then schedules the same job again, 180 s
 * ahead when the device is idle or the screen is off, otherwise 60 s. All of this is done inside
 * onStartJob, which reports the work as finished. onStopJob cancels the job by its id.
 */
package com.jalvetix.balance.service

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.NoOpIntentBlockC
import com.jalvetix.balance.ui.scheduleServiceStarterJob
import timber.log.Timber

class ServiceStarterJobService : JobService() {

    /**
     * A Handler built without arguments uses the looper of the constructing thread, which is the
     * main thread when the system creates the service.
     */
    private val handler = Handler()
    private val startServiceRunnable = object : Runnable {
        override fun run() {
            Timber.d("Start ScreenLogService")
            val cntx = this@ServiceStarterJobService
            // Above N_MR1 means Android O and later, where a background start must use
            // startForegroundService; both branches pass the intent through
            // NoOpIntentBlockC.applyIntent first.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                val intent = Intent(cntx, ScreenLogService::class.java)
                NoOpIntentBlockC.applyIntent(intent)
                cntx.startForegroundService(intent)
            } else {
                val intent = Intent(cntx, ScreenLogService::class.java)
                NoOpIntentBlockC.applyIntent(intent)
                cntx.startService(intent)
            }
        }
    }

    // Is called when the scheduled job runs
    override fun onStartJob(params: JobParameters?): Boolean {
        // The 2000 ms delay means ScreenLogService starts after this method has returned.
        Timber.d("onStartJob Id = %d", params?.jobId)
        // start the screen service..
        handler.postDelayed(startServiceRunnable, 2000)
        // start foreground mode
        Timber.d("Calling startForeground")
        startForeground(1742, JalvetixApplication.getInstance().getForegroundNotification())
        // schedule it to reoccur...
        val seconds = getCheckIntervalSeconds()
        // The returned JobScheduler result code is only logged here, as "success" for
        // RESULT_SUCCESS and "failure" for anything else.
        val state = scheduleServiceStarterJob(this, seconds)
        Timber.d("scheduled job status = %s", stateName(state))
        // Returning false tells the scheduler the job is already done; the posted runnable still
        // runs later on the handler.
        return false // no async work..
    }

    // Is called when the system stops the job
    override fun onStopJob(params: JobParameters?): Boolean {
        Timber.d("onStopJob")
        if (params != null) {
            // The safe cast leaves jobScheduler null instead of throwing, and the cancel call is
            // then skipped.
            val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            jobScheduler?.cancel(params.jobId)
            Timber.d("onStopJob cancel job id = %d", params.jobId)
        }
        return true
    }

    private fun stateName(state: Int): String {
        return if (state == JobScheduler.RESULT_SUCCESS) "success" else "failure"
    }

    private fun getCheckIntervalSeconds(): Long {
        // With the screen off the result is 180; with the screen on and no idle mode it is 60.
        return if (isScreenOffOrIdle(this) ) 180L else 60L
    }

    private fun isScreenOffOrIdle(context: Context): Boolean {
        var isIdle = false
        // isDeviceIdleMode exists only from API 23 (M); below that, only the screen state decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isDeviceIdleMode) {
                isIdle = true
            }
            val isScreenOn = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            if (!isScreenOn) {
                isIdle = true
            }
        } else {
            val isScreenOn: Boolean = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            if (!isScreenOn) {
                isIdle = true
            }
        }
        return isIdle
    }
}
