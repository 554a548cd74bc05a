/*
 * Handles system broadcasts for boot, app update, quick-boot power-on and shutdown. Boot and
 * package replacement call scheduleServiceStarter so the starter job can bring ScreenLogService
 * back. Power-on and shutdown call the application's onScreenOff hook. Any other action is logged
 * and ignored.
 */
package com.jalvetix.balance.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.scheduleServiceStarter
import timber.log.Timber

class JobStartBootServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("intent action = %s", intent.action)
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> onBootCompleted(context)
            Intent.ACTION_MY_PACKAGE_REPLACED -> onPackageReplaced(context)
            "android.intent.action.QUICKBOOT_POWERON" -> onApplicationRestart()
            Intent.ACTION_SHUTDOWN -> onApplicationShutdown()
        }
    }

    private fun onApplicationShutdown() {
        Timber.d("applicationShutdown")
        JalvetixApplication.getInstance().onScreenOff()
    }

    private fun onApplicationRestart() {
        Timber.d("applicationRestart")
        JalvetixApplication.getInstance().onScreenOff()
    }

    private fun onBootCompleted(context: Context) {
        Timber.d("bootCompleted")
        scheduleServiceStarter(context)
    }

    private fun onPackageReplaced(context: Context) {
        Timber.d("packageReplaced")
        // The application is notified of the update before the starter is scheduled again.
        JalvetixApplication.getInstance().onPackageReplaced()
        scheduleServiceStarter(context)
    }
}
