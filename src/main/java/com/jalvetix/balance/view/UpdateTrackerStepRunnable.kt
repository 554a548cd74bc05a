package com.jalvetix.balance.view

import com.jalvetix.balance.JalvetixApplication
import n.a.a

object UpdateTrackerStepRunnable : Runnable {

    override fun run() {
        a.a("updateTrackerStepData")
        // Logs first so each trigger is traceable even if the update throws.
        JalvetixApplication.instance.updateTrackerSteps()
    }
}
