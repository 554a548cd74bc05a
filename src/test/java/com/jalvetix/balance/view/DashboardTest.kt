package com.jalvetix.balance.view

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.history2.UploadScreenTimeDataRequest
import com.jalvetix.balance.network.AnalyticsClient
import com.jalvetix.balance.service.ScreenLogService
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.TimeUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.ZonedDateTime
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The dashboard tab of the main screen: today's figures as the application counts them, and the history of the
 * backend's statistics.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * JUnit builds a new instance for each test method, so this runs before each test makes its
     * first request.
     */
    init { BackendStandIn.start() }

    /**
     * A getter, not a stored value, because Robolectric builds a fresh application for each test.
     */
    private val app get() = JalvetixApplication.instance

    /** The clock of RxJava's computation scheduler, which paces the history requests (one per 5 minutes). */
    private val rxClock = TestScheduler()

    /**
     * Without the reset, the frozen test clock would stay RxJava's computation scheduler in later
     * tests.
     */
    @After
    fun releaseTheClock() = RxJavaPlugins.reset()

    /** Runs the main looper's clock on, so posted values, layouts and animations happen. */
    private fun pass(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Hands a 100 ms main-looper step to the package-level waitFor, so time moves on between
     * checks of the condition.
     */
    private fun <T : Any> waitFor(what: String, value: () -> T?) = com.jalvetix.balance.waitFor(what, { pass() }, value)

    /**
     * setup() takes the activity through create, start and resume; 3 seconds of looper time then
     * let its posted work and first layout finish.
     */
    private fun openMainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pass(3000) }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The history rows shown: day label, screen time and pickups. */
    private fun MainActivity.historyRows(): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.history_list)
        // Children without a history_day view are dropped, so only day rows are kept; childCount
        // covers only the children the list has laid out.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.history_day) != null }
            .map { row -> listOf(R.id.history_day, R.id.screen_time_counter, R.id.phone_pickups).map { row.findViewById<TextView>(it).text.toString() } }
    }

    /** Signs in an account that reported the given screen seconds and pickups for yesterday. */
    private fun signInWithYesterday(mobile: String, screenSeconds: Int, pickups: Int) {
        // Each test uses its own mobile number, so two tests never share an account's reported
        // days.
        app.onLoggedIn(BackendStandIn.signIn(mobile, "Dash$mobile"))
        report(screenSeconds, pickups)
    }

    /**
     * Sends one SCREEN_OFF record dated 24 hours back and runs the call synchronously. For
     * example, 5400 seconds and 17 pickups come back as a 90-minute day.
     */
    private fun report(screenSeconds: Int, pickups: Int) = AnalyticsClient.getInstance().sendScreen("phone", listOf(
        UploadScreenTimeDataRequest("SCREEN_OFF", screenSeconds, pickups, ZonedDateTime.now().minusDays(1)))).execute()

    /** The rows once the next history request (5 minutes on) has brought the backend's statistics. */
    private fun MainActivity.historyAfterTheNextRequest(yesterdayPickups: Int): List<List<String>> {
        // Runs whatever RxJava has scheduled on the computation scheduler within the next 5
        // minutes.
        rxClock.advanceTimeBy(5, TimeUnit.MINUTES)
        // Matching the first row's pickups (column 2) keeps rows from an earlier fetch from
        // passing the wait.
        return waitFor("the history") { historyRows().takeIf { it.firstOrNull()?.get(2) == "$yesterdayPickups" } }
    }

    @Test
    fun theDashboardShowsTheFiguresTheApplicationCounts() {
        // Only create() is called, so the service runs onCreate without being started or bound.
        Robolectric.buildService(ScreenLogService::class.java).create()
        val main = openMainScreen()
        // The baseline is read after the screen opens, so one USER_PRESENT must add exactly 1.
        val pickups = app.getPickupCount()
        main.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        pass(3000)

        assertEquals(pickups + 1, app.getPickupCount())
        assertEquals(BalanceUtils.getPickupsText(main, pickups + 1), main.text(R.id.phone_pickups))
        // Both time counters are checked against the application's current minutes, not fixed
        // numbers.
        assertEquals(TimeUtils.asDurationString(main, app.getScreenTimeMinutes()).toString(), main.text(R.id.screen_time_counter))
        assertEquals(TimeUtils.asDurationString(main, app.getActiveMinutes()).toString(), main.text(R.id.activity_time_counter))
    }

    @Test
    fun theHistoryShowsTheDaysOfTheBackendsStatisticsNewestFirst() {
        // Set before sign-in and before the screen opens, so the history's 5-minute pacing runs on
        // the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { rxClock }
        signInWithYesterday("700000601", 5400, 17)
        val main = openMainScreen()

        val rows = main.historyAfterTheNextRequest(17)
        // 5400 s / 60 = 90 minutes, labelled as yesterday.
        assertEquals(listOf(main.getString(R.string.yesterday), TimeUtils.asDurationString(main, 90).toString(), "17"), rows[0])
        assertEquals(app.historyDays(), rows.size)
    }

    @Test
    fun aDayFetchedAgainKeepsOneRowWithItsNewFigures() {
        RxJavaPlugins.setComputationSchedulerHandler { rxClock }
        signInWithYesterday("700000602", 600, 3)
        val main = openMainScreen()
        main.historyAfterTheNextRequest(3)

        // A second report for the same day, with 1200 seconds and 5 pickups.
        report(1200, 5)
        app.requestHistory()
        val rows = main.historyAfterTheNextRequest(5)
        // 1200 s / 60 = 20 minutes: the newer figures replace the first fetch's 10.
        assertEquals(TimeUtils.asDurationString(main, 20).toString(), rows[0][1])
        // Exactly one yesterday row, so a refetched day replaces its row rather than adding
        // another.
        assertEquals(1, rows.count { it[0] == main.getString(R.string.yesterday) })
        assertEquals(app.historyDays(), rows.size)
    }
}
