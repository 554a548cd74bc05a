/*
 * Builds and posts Android notifications about activity goals, phone usage, Bluetooth, device
 * shutdown and challenges, and cancels them by the same fixed ids. Most notify methods turn a
 * number into text, using formatDuration for minutes or formatIntThousand for steps. They then
 * hand an id, an optional title resource and the message to showNotification, which posts a
 * big-text notification on the "message" channel that opens SplashActivity and removes itself when
 * tapped. Reusing an id replaces the notification already shown under it, and the matching dismiss
 * method cancels it. The Bluetooth and challenge notifications are built separately: one carries
 * an enable action, the other opens a challenge screen.
 */
package com.jalvetix.balance.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.ChallengeActivity
import com.jalvetix.balance.challenge.ChallengeViewModel
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.ui.formatIntThousand
import com.jalvetix.balance.view.SplashActivity

class NotificationHelper(private val context: Context) {
  private fun getSplashPendingIntent(): PendingIntent {
    val splashIntent = Intent(context, SplashActivity::class.java)
    // With request code 0 and an intent that is the same on every call, each call yields the same
    // PendingIntent, updated in place.
    return PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT)
  }

  private fun getChallengePendingIntent(intentInitializer: (intent: Intent) -> Unit): PendingIntent {
    val intent = Intent(context, ChallengeActivity::class.java)
    intentInitializer.invoke(intent)
    // A PendingIntent is matched on the intent's action but not its extras. Giving each intent a
    // time-based action keeps an older challenge notification from having its extras overwritten
    // through FLAG_UPDATE_CURRENT, which would happen because the request code is always 0.
    intent.action = System.currentTimeMillis().toString()

    val stackBuilder = TaskStackBuilder.create(context)
    // Any parent activities declared for ChallengeActivity are placed beneath it, so Back from the
    // opened challenge stays inside the app.
    stackBuilder.addNextIntentWithParentStack(intent)
    return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Splits minutes into hours and remaining minutes. For example, 135 gives 2 and 15, so the
   * result is the hours plural followed by the "and 15 minutes" text; 120 gives the hours text
   * alone, and 45 gives only the minutes string.
   */
  private fun formatDuration(minutes: Int): String {
    val hours = minutes / 60
    val mins = minutes % 60
    if (hours == 0) {
      return context.getString(R.string.notification_minutes, mins)
    }
    // The hour count both selects the plural form and fills its format argument.
    val hoursStr = context.resources.getQuantityString(R.plurals.notification_hours, hours, hours)
    return if (mins == 0) hoursStr
           else "$hoursStr ${context.getString(R.string.notification_and_minutes, mins)}"
  }

  private fun cancelNotification(id: Int) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(id)
  }

  /**
   * Each dismiss method cancels the id its notify counterpart posts under. Id 49 is shared by the
   * half-goal and full-goal active-minute notifications, so this removes whichever one was shown
   * last.
   */
  fun dismissActiveNotification() {
    cancelNotification(49)
  }

  fun dismissDeviceShutdown() {
    cancelNotification(46)
  }

  fun dismissExcessPickup() {
    cancelNotification(45)
  }

  fun dismissExcessDuration() {
    cancelNotification(44)
  }

  /**
   * Id 48 is shared by both movement-minute notifications.
   */
  fun dismissMovementMinutes() {
    cancelNotification(48)
  }

  /**
   * Id 50 is shared by both step notifications.
   */
  fun dismissMovementSteps() {
    cancelNotification(50)
  }

  fun dismissBluetooth() {
    cancelNotification(43)
  }

  fun dismissExcessUsage() {
    cancelNotification(47)
  }

  fun dismissSedentary() {
    cancelNotification(51)
  }

  /**
   * The message is used for the collapsed text and for the expanded big text, so long messages
   * stay readable when the notification is expanded.
   */
  private fun showNotification(id: Int, @StringRes titleRes: Int, message: String) {
    val builder = NotificationCompat.Builder(context, "message")
    builder.setSmallIcon(R.drawable.ic_notification)
    builder.setContentText(message)

    val bigTextStyle = NotificationCompat.BigTextStyle()
    bigTextStyle.bigText(message)
    builder.setStyle(bigTextStyle)
    builder.priority = NotificationCompat.PRIORITY_DEFAULT
    builder.setContentIntent(getSplashPendingIntent())
    builder.setAutoCancel(true)

    // Callers pass 0 to post a notification with no title, because 0 is never a valid resource id.
    if (titleRes > 0) {
      builder.setContentTitle(context.getString(titleRes))
    }

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Notifying with an id that is already showing replaces that notification instead of adding a
    // second one.
    manager.notify(id, builder.build())
  }

  //
  // Methods to show notification messages
  //

  fun notifyActiveHalfMinutes(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_active_half_minutes, durationText)
    // Shares id 49 with notifyActiveMinutes, so reaching the full goal replaces the half-goal
    // message.
    showNotification(49, R.string.notification_message_well_done_title, message)
  }

  fun notifyActiveMinutes(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_active_minutes, durationText)
    showNotification(49, R.string.notification_message_brilliant_title, message)
  }

  fun notifyExcessDuration(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_excess_duration_usage, durationText)
    showNotification(44, 0, message)
  }

  fun notifyMovementHalfMinutes(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_movement_half_minutes, durationText)
    showNotification(48, R.string.notification_message_well_done_title, message)
  }

  fun notifyMovementMinutes(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_movement_minutes, durationText)
    showNotification(48, R.string.notification_message_brilliant_title, message)
  }

  fun notifyMovementHalfSteps(steps: Int) {
    val stepsText = steps.formatIntThousand()
    val message = context.getString(R.string.notification_message_movement_half_steps, stepsText)
    showNotification(50, R.string.notification_message_well_done_title, message)
  }

  fun notifyMovementSteps(steps: Int) {
    val stepsText = steps.formatIntThousand()
    val message = context.getString(R.string.notification_message_movement_steps, stepsText)
    showNotification(50, R.string.notification_message_brilliant_title, message)
  }

  fun notifyBluetoothOff() {
    // The action launches the system prompt to turn Bluetooth on. This notification sets no
    // content intent and no auto-cancel, so it stays visible until dismissBluetooth cancels id 43.
    val actionIntent = PendingIntent.getActivity(context, 0, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), PendingIntent.FLAG_UPDATE_CURRENT)

    val builder = NotificationCompat.Builder(context, "message")
    builder.setSmallIcon(R.drawable.ic_notification)
    builder.setContentTitle(context.getString(R.string.activity_tracker_bluetooth_title))
    builder.setContentText(context.getString(R.string.activity_tracker_bluetooth_off))

    val bigTextStyle = NotificationCompat.BigTextStyle()
    bigTextStyle.bigText(context.getString(R.string.activity_tracker_bluetooth_off_description))
    builder.setStyle(bigTextStyle)
    builder.priority = NotificationCompat.PRIORITY_DEFAULT

    val actionName = context.getString(R.string.activity_tracker_activate_bluetooth)
    builder.addAction(R.drawable.ic_notification, actionName, actionIntent)

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(43, builder.build())
  }

  fun notifyChallengeReached(challenge: ChallengeEntity) {
    val builder = NotificationCompat.Builder(context, "message")
    builder.setSmallIcon(R.drawable.ic_notification)
    builder.setContentTitle(context.getString(R.string.challenge_goal_reached_title))
    // The member count selects the plural form, and the challenge name is the only format
    // argument.
    builder.setContentText(context.resources.getQuantityString(R.plurals.challenge_goal_reach_text,
      challenge.memberCount, challenge.name))

    val longText = context.resources.getQuantityString(R.plurals.challenge_goal_reach_long_text,
      challenge.memberCount, ChallengeViewModel.formatGoal(context, challenge), challenge.name)
    val bigTextStyle = NotificationCompat.BigTextStyle()
    bigTextStyle.bigText(longText)
    builder.setStyle(bigTextStyle)
    builder.priority = NotificationCompat.PRIORITY_DEFAULT

    // The challenge is attached as an extra under this key to the ChallengeActivity intent.
    builder.setContentIntent(getChallengePendingIntent { it.putExtra("challenge_details_key", challenge) })
    builder.setAutoCancel(true)

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Id 42 has no dismiss method here, so only the user or auto-cancel removes this notification.
    manager.notify(42, builder.build())
  }

  fun notifyDeviceShutdown(seconds: Long) {
    // Integer division truncates, so 119 seconds reports 1 minute and anything under 60 seconds
    // reports 0.
    val minutes = seconds / 60
    val message = context.getString(R.string.notification_device_shutdown, minutes)
    showNotification(46, R.string.message_device_title, message)
  }

  fun notifyExcessPickup(pickups: Int) {
    // The pickup count goes into the format string unformatted, unlike step counts, which get
    // thousand separators.
    val message = context.getString(R.string.notification_message_excess_pickup, pickups)
    showNotification(45, 0, message)
  }

  fun notifyExcessUsage(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_excess_usage, durationText)
    showNotification(47, 0, message)
  }

  fun notifySedentary(minutes: Int) {
    val durationText = formatDuration(minutes)
    val message = context.getString(R.string.notification_message_sedentary_minutes, durationText)
    showNotification(51, 0, message)
  }
}

// The name the application uses for it
typealias NotificationFactory = NotificationHelper
