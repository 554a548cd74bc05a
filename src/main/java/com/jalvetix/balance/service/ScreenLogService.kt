/*
 * Long-lived service that keeps a runtime broadcast receiver registered for screen on/off, user
 * present, Bluetooth state and location provider changes, forwarding each event to the
 * JalvetixApplication singleton. onCreate puts the service in the foreground on Android O and
 * later, sets up the activity recognition client, and registers the receiver. onDestroy
 * unregisters that receiver. START_STICKY lets the system recreate the service after it is killed.
 * Removing the app's task schedules the starter job again. Binding returns a LocalBinder that adds
 * nothing to Binder.
 */
package com.jalvetix.balance.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.scheduleServiceStarter
import timber.log.Timber

class ScreenLogService : Service() {

    /**
     *  LocalBinder.
     */
    inner class LocalBinder : Binder()

    /**
     * ScreenStateReceiver. Receives screen on/off, user present, bluetooth state and location provider actions
     */
    class ScreenStateReceiver(private val app: JalvetixApplication) : BroadcastReceiver() {

        /**
         * Both parameters are nullable, so a null intent matches no branch and is ignored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    app.onScreenOn()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    app.onScreenOff()
                }
                Intent.ACTION_USER_PRESENT -> {
                    app.onUserPresent()
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra, or a null intent, is passed on as BluetoothAdapter.ERROR.
                    val newState = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ?: BluetoothAdapter.ERROR
                    app.onBluetoothStateChanged(newState)
                }
                LocationManager.PROVIDERS_CHANGED_ACTION -> {
                    app.onLocationProvidersChanged()
                }
            }
        }
    }

    private val binder = LocalBinder()
    /**
     * Set by registerScreenReceiver during onCreate; onDestroy reads it, so it depends on onCreate
     * having run first.
     */
    private lateinit var receiver: ScreenStateReceiver

    override fun onBind(intent: Intent?): IBinder? {
        Timber.d("ScreenLogService.onBind")
        return binder
    }

    override fun onCreate() {
        Timber.d("onCreate")
        super.onCreate()
        // ServiceStarterJobService starts this service with startForegroundService on these
        // versions, and such a service must call startForeground soon after starting. It uses the
        // same notification id and notification as the job service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Calling startForeground")
            startForeground(1742, JalvetixApplication.getInstance().getForegroundNotification())
        }
        JalvetixApplication.getInstance().setupActivityRecognitionClient()
        registerScreenReceiver()
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Timber.d("onTaskRemoved: restart")
        scheduleServiceStarter(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Timber.d("onUnbind")
        return super.onUnbind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The start intent is ignored; sticky means the system may restart the service after
        // killing it, passing a null intent.
        return START_STICKY
    }

    private fun registerScreenReceiver() {
        receiver = ScreenStateReceiver(JalvetixApplication.getInstance())
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        // The receiver is registered at runtime because screen on/off broadcasts are not delivered
        // to receivers declared in the manifest.
        registerReceiver(receiver, filter)
    }
}
