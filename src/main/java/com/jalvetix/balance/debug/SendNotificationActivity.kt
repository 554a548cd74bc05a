/*
 * Debug screen where each of seven buttons posts one kind of notification through a shared
 * NotificationHelper and an eighth button clears them. Each send button passes the threshold value
 * that the matching preference holds at the moment of the click. The clear button runs seven
 * dismiss calls on the same helper.
 */
package com.jalvetix.balance.debug

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.jalvetix.balance.R
import com.jalvetix.balance.notification.NotificationHelper
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewClickDelayed

class SendNotificationActivity : FragmentActivity() {

    /**
     * Built while the activity object is constructed, before onCreate, and used by every button
     * handler. Because it is the same instance each time, the clear button acts on what the send
     * buttons posted through it.
     */
    private val presenter = NotificationHelper(this)

    /**
     * apply returns the helper itself, so the result is the helper and not a value from any
     * dismiss call. The calls do not depend on each other, so their order does not matter.
     */
    private fun resetPresenter() = presenter.apply {
        dismissExcessDuration()
        dismissExcessPickup()
        dismissExcessUsage()
        dismissMovementMinutes()
        dismissActiveNotification()
        dismissMovementSteps()
        dismissSedentary()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_notification)

        // The preference is read inside the click lambda, so a value changed elsewhere is picked
        // up on the next click without recreating the screen.
        findViewById<Button>(R.id.send_screen_excessive_duration_notification_button).onViewClickDelayed {
            presenter.notifyExcessDuration(PreferencesAccessor.getInstance().excessDurationPref().value())
        }
        findViewById<Button>(R.id.send_screen_time_notification_button).onViewClickDelayed {
            presenter.notifyExcessUsage(PreferencesAccessor.getInstance().screenTimePref().value())
        }
        findViewById<Button>(R.id.send_pickups_notification_button).onViewClickDelayed {
            presenter.notifyExcessPickup(PreferencesAccessor.getInstance().pickupsPref().value())
        }
        findViewById<Button>(R.id.send_movement_minutes_notification_button).onViewClickDelayed {
            presenter.notifyMovementMinutes(PreferencesAccessor.getInstance().movementMinutesPref().value())
        }
        findViewById<Button>(R.id.send_active_minutes_notification_button).onViewClickDelayed {
            presenter.notifyActiveMinutes(PreferencesAccessor.getInstance().activeMinutesPref().value())
        }
        findViewById<Button>(R.id.send_movement_steps_notification_button).onViewClickDelayed {
            presenter.notifyMovementSteps(PreferencesAccessor.getInstance().movementStepsPref().value())
        }
        findViewById<Button>(R.id.send_sedentary_notification_button).onViewClickDelayed {
            presenter.notifySedentary(PreferencesAccessor.getInstance().sedentaryPref().value())
        }
        findViewById<Button>(R.id.remove_all_notification_button).onViewClickDelayed {
            resetPresenter()
        }
    }
}
