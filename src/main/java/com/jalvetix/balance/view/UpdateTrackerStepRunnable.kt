/*
 * Singleton runnable that logs and then asks the application to update tracker step data, on
 * whichever thread runs it.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.JalvetixApplication
import timber.log.Timber

object UpdateTrackerStepRunnable : Runnable {

    override fun run() {
        Timber.d("updateTrackerStepData")
        JalvetixApplication.instance.updateTrackerSteps()
    }
}
