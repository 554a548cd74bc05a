package com.jalvetix.balance.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.scheduleServiceStarter
import n.a.a

class JobStartBootServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        a.a("intent action = %s", intent.action)
        // Actions not listed here are ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> onBootCompleted(context)
            Intent.ACTION_MY_PACKAGE_REPLACED -> onPackageReplaced(context)
            "android.intent.action.QUICKBOOT_POWERON" -> onApplicationRestart()
            Intent.ACTION_SHUTDOWN -> onApplicationShutdown()
        }
    }

    private fun onApplicationShutdown() {
        a.a("applicationShutdown")
        JalvetixApplication.getInstance().onScreenOff()
    }

    private fun onApplicationRestart() {
        a.a("applicationRestart")
        JalvetixApplication.getInstance().onScreenOff()
    }

    private fun onBootCompleted(context: Context) {
        a.a("bootCompleted")
        scheduleServiceStarter(context)
    }

    private fun onPackageReplaced(context: Context) {
        a.a("packageReplaced")
        JalvetixApplication.getInstance().onPackageReplaced()
        // After an app update the starter is scheduled again, the same as after boot.
        scheduleServiceStarter(context)
    }
}
