/*
 * Places home-screen widgets through Robolectric's shadow AppWidgetManager, sends each provider
 * its first update itself, and checks the layout and texts of the views built from the widget's
 * RemoteViews. Phone supplies the application, the clock and the broadcasts. Every placement is
 * recorded with its provider, so the ids run from 1 in each test and each widget gets a delete
 * afterwards. The first test follows the figures through screen, pickup and step changes and a
 * click; the second maps sizes to layouts and resizes a widget.
 */
package com.jalvetix.balance.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.jalvetix.balance.R
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The home-screen widgets as a launcher places them, showing the figures the app counts and refreshes on its tick.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class WidgetsTest {
    private val app get() = Phone.app
    private val manager get() = AppWidgetManager.getInstance(app)

    /**
     * Placement order gives the ids, and removeTheWidgets walks the same list.
     */
    private val placed = mutableListOf<Pair<Class<out AppWidgetProvider>, Int>>()

    @Before
    fun startTheDay() = Phone.start()

    /** The user removes the widgets again (their providers keep the ids they know for the whole process). */
    @After
    fun removeTheWidgets() = placed.forEach { (provider, id) ->
        provider.newInstance().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }

    /**
     * Only the minimum width and height in dp are set, which is all the layout choice is given
     * here.
     */
    private fun size(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
    }

    /** The launcher binds a new widget at the given size; the system then asks its provider for the first update. */
    private fun place(provider: Class<out AppWidgetProvider>, widthDp: Int, heightDp: Int): Int {
        // Ids are 1, 2, 3… in placement order; the list is per test, so every test starts at 1
        // again.
        val id = placed.size + 1
        placed += provider to id
        val component = ComponentName(app, provider)
        // Without this permission, bindAppWidgetIdIfAllowed returns false and no widget gets
        // bound.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, component, size(widthDp, heightDp))
        // Handed to a new instance of that provider only, as the system does (Robolectric's sendBroadcast would hand
        // it to every provider whose filter lists the action)
        provider.newInstance().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Phone.idle runs before the id is returned, so the caller reads the views after the
        // update.
        Phone.idle()
        return id
    }

    /**
     * The view Robolectric inflated from the widget's latest RemoteViews.
     */
    private fun view(id: Int) = shadowOf(manager).getViewFor(id)

    /**
     * The layout those RemoteViews were built from, which shows which size variant the provider
     * picked.
     */
    private fun layout(id: Int) = view(id).sourceLayoutResId

    private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)

    @Test
    fun eachWidgetShowsTodaysFiguresInTheLayoutForItsSizeFollowsThemAndOpensTheApp() {
        // 75 × 60 = 4500 seconds, shown as "75" on the small layout and "1 hr\n15 min" on the
        // large one.
        app.setDailyActivityDuration(75 * 60) // a tracker's active time and steps
        app.updateDailyMovementStepCounter(4321)
        // The 12 minutes that pass appear as the screen time "12".
        Phone.passMinutes(12)
        val balance = listOf(BalanceAppWidget::class.java, BalanceAppWidget1x1::class.java)
            .flatMap { listOf(place(it, 40, 40), place(it, 250, 110)) }
        val pickups = listOf(place(PickupAppWidget::class.java, 40, 40), place(PickupAppWidget::class.java, 110, 110))
        val steps = listOf(place(DailyStepsAppWidget::class.java, 40, 40), place(DailyStepsAppWidget::class.java, 250, 110))

        fun shows(screen: List<String>, active: List<String>, pickupCount: String, stepCount: String) {
            balance.forEachIndexed { index, id ->
                assertEquals(listOf(R.layout.balance_1x1_app_widget, R.layout.balance_4x2_app_widget)[index % 2], layout(id))
                assertEquals(screen[index % 2], text(id, R.id.appwidget_text_screen).text.toString())
                assertEquals(active[index % 2], text(id, R.id.appwidget_text_activity).text.toString())
            }
            // The count's size follows the widget's: min(width / 2, height) for pickups, min(width / 5, height) for steps
            pickups.zip(listOf(20f, 55f)) { id, textSize ->
                assertEquals(pickupCount, text(id, R.id.appwidget_pickup_text).text.toString())
                // Pickups: min(40 / 2, 40) = 20 and min(110 / 2, 110) = 55.
                assertEquals(textSize, text(id, R.id.appwidget_pickup_text).textSize)
            }
            steps.zip(listOf(8f, 50f)) { id, textSize ->
                assertEquals(stepCount, text(id, R.id.appwidget_daily_steps_text).text.toString())
                // Steps: min(40 / 5, 40) = 8 and min(250 / 5, 110) = 50.
                assertEquals(textSize, text(id, R.id.appwidget_daily_steps_text).textSize)
            }
        }
        // The step count shows with a thousands separator: 4321 becomes "4,321".
        shows(listOf("12", "12 min"), listOf("75", "1 hr\n15 min"), "1", "4,321")

        app.updateDailyMovementStepCounter(5000)
        Phone.send(Intent(Intent.ACTION_SCREEN_OFF))
        Phone.send(Intent(Intent.ACTION_SCREEN_ON))
        // Screen off, on, then unlocked counts one more pickup, taking it from 1 to 2.
        Phone.send(Intent(Intent.ACTION_USER_PRESENT))
        Phone.passMinutes(3)
        // 12 + 3 minutes make 15; the active time stays at 75 because only the steps changed.
        shows(listOf("15", "15 min"), listOf("75", "1 hr\n15 min"), "2", "5,000")

        view(steps[0]).performClick()
        // nextStartedActivity takes the start queued by the click; the steps widget opens the
        // splash screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theLayoutFollowsTheSizeInCellsAndAResizedWidgetTakesItsNewOne() {
        val layouts = listOf(
            Triple(40, 40, R.layout.balance_1x1_app_widget),
            Triple(110, 40, R.layout.balance_2x1_app_widget),
            Triple(180, 40, R.layout.balance_3x1_app_widget),
            Triple(320, 40, R.layout.balance_4x1_app_widget),
            Triple(40, 110, R.layout.balance_1x2_app_widget),
            Triple(110, 110, R.layout.balance_2x2_app_widget),
            Triple(180, 110, R.layout.balance_3x2_app_widget),
            Triple(250, 180, R.layout.balance_4x2_app_widget),
            Triple(110, 180, R.layout.balance_3x1_app_widget),
            Triple(0, 0, R.layout.balance_1x1_app_widget)
        )
        // Each entry places a new widget, so every size is checked on a fresh id; the 0 × 0 entry
        // falls back to 1x1.
        for ((width, height, expected) in layouts) {
            assertEquals(expected, layout(place(BalanceAppWidget::class.java, width, height)))
        }

        val id = place(BalanceAppWidget::class.java, 40, 40)
        // The manager stores the new options, and the broadcast below carries them to the
        // provider.
        manager.updateAppWidgetOptions(id, size(180, 110))
        Phone.send(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(ComponentName(app, BalanceAppWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(180, 110)))
        Phone.passMinutes(1)
        // 180 × 110 gives the same 3x2 layout as in the table above.
        assertEquals(R.layout.balance_3x2_app_widget, layout(id))
    }
}
