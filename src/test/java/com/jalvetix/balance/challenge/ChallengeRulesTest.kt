/*
 * Checks the challenge rules without a signed-in account. It covers the time left a list row shows
 * and when goalReached holds for each challenge type. It also covers which templates the tab
 * offers with no account and how often the repository fetches challenges and history. The
 * challenge helper builds an entity with a seven-day span that ends at a given time, so each case
 * varies only the end, goal and value. Repository listeners count loading events as fetches, and
 * settle gives worker threads time while it drains the main looper.
 */
package com.jalvetix.balance.challenge

import android.os.Looper
import android.os.ParcelUuid
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.account.AccountActivity
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.goalReached
import com.jalvetix.balance.ui.asHoursString
import com.jalvetix.balance.ui.asMinutesString
import com.jalvetix.balance.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * The rules the challenge jobs rest on: time left, goal reached, the template list and the sync throttling.
 */
@RunWith(RobolectricTestRunner::class)
class ChallengeRulesTest {
    /**
     * Runs for every test, as JUnit builds a new instance for each test method.
     */
    init {
        BackendStandIn.start()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The entity starts seven days before its end; only category, goal, value and end vary between
     * the cases.
     */
    private fun challenge(category: ChallengeType, goal: Int, value: Int, end: LocalDateTime) = ChallengeEntity(
        ParcelUuid(UUID.randomUUID()), true, category, ChallengeMode.ClosedCollaborate, false, goal, value, "Test", "", "", "ABCDEFG", 1,
        end.minusDays(7), end, LocalDateTime.now(), emptyList())

    @Test
    fun timeLeftShowsMinutesUnderADayHoursFromADayAndZeroOnceOver() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val now = LocalDateTime.now()
        // 301 minutes ahead is expected to show as 300, since a moment passes before binding; 3
        // days and 30 minutes is expected to show as 72 hours, the extra minutes dropped; a
        // challenge ended a minute ago shows 0.
        val adapter = ChallengeAdapter(listOf(now.plusMinutes(301), now.plusDays(3).plusMinutes(30), now.minusMinutes(1))
            .map { challenge(ChallengeType.Steps, 100, 0, it) })
        val shown = (0 until 3).map {
            // A bare FrameLayout serves as parent, and view type 2 is passed for every row.
            adapter.onCreateViewHolder(FrameLayout(context), 2).also { holder -> adapter.onBindViewHolder(holder, it) }
                .itemView.findViewById<TextView>(R.id.challenge_time_left).text.toString()
        }
        assertEquals(listOf(context.asMinutesString(300).toString(), context.asHoursString(72).toString(), "0"), shown)
    }

    @Test
    fun stepsAndTimeReachTheGoalAtItPickupsAndScreenTimeOnlyWhenOverAndUnderIt() {
        val running = LocalDateTime.now().plusDays(1)
        val over = LocalDateTime.now().minusMinutes(1)
        // Steps at 1000 of 1000 are reached while running; active time at 599 of 600 is not, even
        // when over; pickups at 40 under 50 count only once over; screen time at 3601 over 3600
        // does not.
        assertEquals(
            listOf(true, false, true, false, false),
            listOf(
                challenge(ChallengeType.Steps, 1000, 1000, running),
                challenge(ChallengeType.ActiveTime, 600, 599, over),
                challenge(ChallengeType.Pickups, 50, 40, over),
                challenge(ChallengeType.Pickups, 50, 40, running),
                challenge(ChallengeType.ScreenTime, 3600, 3601, over)
            ).map { it.goalReached() }
        )
    }

    @Test
    fun withoutAnAccountTheTabOffersTheBuiltInTemplatesAndItsButtonsOpenTheAccountScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.challenge_view_button).performClick()
        idle()
        val templates = main.findViewById<RecyclerView>(R.id.challenge_templates)
        assertEquals(ChallengeViewModel.getTemplateChallenges().map { it.name }, (templates.adapter as ChallengeTemplateAdapter).items.map { it.name })

        Thread.sleep(600) // one click per half second
        templates.getChildAt(0).performClick()
        // With no account, tapping a template starts the account screen instead of a challenge
        // screen.
        assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun challengesSyncAtMostOnceAMinuteAndHistoryOnceAnHourUnlessForced() {
        val repository = ChallengeRepositoryImpl(JalvetixApplication.instance.database, ChallengeService.getInstance())
        val challengeFetches = AtomicInteger()
        val historyFetches = AtomicInteger()
        repository.addChallengeListener { if (it is ChallengeRepositoryImpl.ChallengeEvent.ChallengeLoading) challengeFetches.incrementAndGet() }
        repository.addHistoryListener { if (it is ChallengeRepositoryImpl.HistoryEvent.HistoryLoading) historyFetches.incrementAndGet() }
        // Ten rounds of a 50 ms sleep and a main looper idle, about half a second for worker
        // threads to post their events.
        fun settle() = repeat(10) { Thread.sleep(50); idle() }

        // Two rounds right after each other; the second is expected to be throttled, so each
        // counter stays at 1.
        repeat(2) {
            repository.syncChallenges()
            repository.syncChallengeResults()
            settle()
        }
        assertEquals(1 to 1, challengeFetches.get() to historyFetches.get())

        // force passes the per-minute limit for challenges, and reload(true) passes the hourly one
        // for history; each counter is expected to rise at once, with no settle before the assert.
        repository.syncChallenges(force = true)
        repository.reload(true)
        assertEquals(2 to 2, challengeFetches.get() to historyFetches.get())
    }
}
