/*
 * Schedules a single JobScheduler job that runs ServiceStarterJobService after a given delay, and
 * returns the scheduler's result. The two top-level functions below only forward a Context to the
 * extension.
 */
package com.jalvetix.balance.ui

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.jalvetix.balance.service.ServiceStarterJobService
import timber.log.Timber
import java.util.concurrent.TimeUnit

// Moved from BalanceUtils.kt: it needs the service it schedules, which comes with the background tracking.

fun Context.scheduleServiceStarter(periodInSeconds: Long = 1): Int {
    Timber.d("Scheduling job, duration = %d", periodInSeconds)
    // The fixed job id means scheduling again replaces the job still pending.
    val builder = JobInfo.Builder(1742, ComponentName(this, ServiceStarterJobService::class.java))
    builder.setMinimumLatency(TimeUnit.SECONDS.toMillis(periodInSeconds))
    // With the default 1 second, the job waits at least 1000 ms and must run by 11000 ms.
    builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(periodInSeconds + 10))
    builder.setRequiresCharging(false)
    val scheduler = getSystemService("jobscheduler") as? JobScheduler
    // Returns 0 when no JobScheduler is available; otherwise it returns schedule's own result.
    return scheduler?.schedule(builder.build()) ?: 0
}

// The forms the services call it in
@JvmName("scheduleServiceStarterFor")
fun scheduleServiceStarter(context: Context, periodInSeconds: Long = 1): Int = context.scheduleServiceStarter(periodInSeconds)

/**
 * Unlike the other forms, the period has no default and must be given.
 */
fun scheduleServiceStarterJob(context: Context, periodInSeconds: Long): Int = context.scheduleServiceStarter(periodInSeconds)
