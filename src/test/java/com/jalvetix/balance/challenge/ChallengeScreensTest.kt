package com.jalvetix.balance.challenge

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.history2.UploadActivityTimeDataRequest
import com.jalvetix.balance.network.AnalyticsClient
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.view.MainActivity
import com.jalvetix.balance.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.ZonedDateTime
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * The challenge tab and the challenge screen, from the main screen with an account, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp") // room for every column of the tab's lists
class ChallengeScreensTest {
    private val backend = BackendStandIn.start()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new account, signed in as the app does it once its code is verified. */
    private fun signIn(mobile: String, nick: String) = BackendStandIn.signIn(mobile, nick).also { useAccount(it, nick) }

    /**
     * Returns only once the preferences' user name equals nick, so screens opened afterwards see
     * this account rather than the previous one.
     */
    private fun useAccount(token: String, nick: String) {
        JalvetixApplication.instance.onLoggedIn(token)
        waitFor("the user") { PreferencesAccessor.getInstance().userName.get().takeIf { it == nick } }
    }

    /**
     * Without an id the view itself is clicked, otherwise its child with that id.
     */
    private fun View.tap(id: Int = View.NO_ID) {
        Thread.sleep(600) // the buttons take one click per half second
        (if (id == View.NO_ID) this else findViewById(id)).performClick()
        idle()
    }

    /**
     * Clicks the positive button of the dialog shown last, so it has to follow the tap that opened
     * that dialog.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Each call builds a new main screen, so a test that has switched accounts reads the tab
     * afresh.
     */
    private fun mainScreenChallengeTab(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.window.decorView.tap(R.id.challenge_view_button) }

    private fun MainActivity.list(id: Int): RecyclerView = findViewById(id)

    /** The names of the ongoing challenges or the templates the tab lists. */
    private fun MainActivity.names(id: Int) = when (val adapter = list(id).adapter) {
        is ChallengeAdapter -> adapter.items.map { it.name }
        else -> (adapter as ChallengeTemplateAdapter).items.map { it.name }
    }

    /** Taps a view of the tab and opens the challenge screen it starts. */
    private fun MainActivity.openChallengeScreen(view: View): ChallengeActivity {
        view.tap()
        // Started intents are taken in order until one targets ChallengeActivity; others are
        // skipped, and if none does, first throws.
        val intent = generateSequence { shadowOf(this).nextStartedActivity }.first { it.component?.className == ChallengeActivity::class.java.name }
        return Robolectric.buildActivity(ChallengeActivity::class.java, intent).setup().get()
    }

    /**
     * The list's last laid-out child; on the templates list this is the create column.
     */
    private fun MainActivity.footer(id: Int) = list(id).let { it.getChildAt(it.childCount - 1) }

    private fun MainActivity.openListed(name: String): ChallengeActivity {
        val list = list(R.id.challenge_list)
        // Waits until a row with exactly this name is bound, as the list fills after the tab has
        // loaded.
        return openChallengeScreen(waitFor(name) { (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.challenge_name)?.text?.toString() == name } })
    }

    private fun ChallengeActivity.details() =
        waitFor("the details") { supportFragmentManager.fragments.filterIsInstance<ChallengeDetailsFragment>().firstOrNull()?.view }

    private fun ChallengeActivity.memberNames(): List<String> {
        val list = details().findViewById<RecyclerView>(R.id.challenge_member_list)
        // Names are in row order; callers sort them where the order is not checked.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.member_name).text.toString() }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Creates a challenge (or a template) from the tab's create column and waits for its details. */
    private fun MainActivity.create(name: String, asTemplate: Boolean = false): ChallengeActivity {
        // The templates list's footer opens the create form.
        val screen = openChallengeScreen(footer(R.id.challenge_templates))
        val form = screen.window.decorView
        form.findViewById<EditText>(R.id.challenge_name).setText(name)
        // The box is ticked only for a template, which the template test then waits to see on the
        // templates list.
        if (asTemplate) form.findViewById<CheckBox>(R.id.challenge_save_as_template).performClick()
        form.tap(R.id.challenge_create_button)
        // The details' name stays empty until the created challenge has loaded, so a non-empty
        // name marks them as ready.
        assertEquals(name, waitFor("the created challenge") { screen.details().text(R.id.challenge_name).takeIf { it.isNotEmpty() } })
        return screen
    }

    @Test
    fun aChallengeCreatedFromTheTabOpensItsDetailsAndIsListedInTheTab() {
        signIn("0708000001", "Maker")
        val main = mainScreenChallengeTab()
        val screen = main.create("Walk to school")

        assertEquals(7, screen.details().text(R.id.challenge_join_code).length)
        assertEquals(listOf("Maker"), screen.memberNames())
        assertEquals(listOf("Walk to school"), waitFor("the listed challenge") { main.names(R.id.challenge_list).takeIf { it.isNotEmpty() } })
    }

    @Test
    fun aChallengeStartsFromASavedTemplate() {
        signIn("0708000011", "Planner")
        val main = mainScreenChallengeTab()
        main.create("Weekly steps", asTemplate = true)
        // The first template row is taken only once the list holds just this template, so that row
        // is the new one.
        val template = waitFor("the template") { main.list(R.id.challenge_templates).getChildAt(0).takeIf { main.names(R.id.challenge_templates) == listOf("Weekly steps") } }

        val start = main.openChallengeScreen(template)
        val form = start.window.decorView
        // The start form uses its own ids, challengeName and challengeStartButton, not the create
        // form's.
        form.findViewById<EditText>(R.id.challengeName).setText("Our week")
        form.tap(R.id.challengeStartButton)
        assertEquals("Our week", start.details().text(R.id.challenge_name))
        assertEquals(listOf("Our week"), waitFor("the started challenge") { main.names(R.id.challenge_list).takeIf { it.isNotEmpty() } })
    }

    @Test
    fun aSecondAccountJoinsByCodeAndBothSeeEachOtherAsMembers() {
        val owner = signIn("0708000021", "Host")
        // The owner's token is kept so the test can come back to this account after the guest has
        // joined.
        val code = mainScreenChallengeTab().create("Together").details().text(R.id.challenge_join_code)

        signIn("0708000022", "Guest")
        val join = mainScreenChallengeTab().let { it.openChallengeScreen(it.findViewById(R.id.challenge_join_button)) }
        val form = join.window.decorView
        form.findViewById<EditText>(R.id.challenge_join_code).setText(code)
        form.tap(R.id.challenge_find_button)
        assertEquals("Together", waitFor("the found challenge") { form.text(R.id.challenge_name).takeIf { it.isNotEmpty() } })
        form.tap(R.id.challenge_join_button)
        // Members are sorted before comparing, since the list's order is not fixed by the test.
        assertEquals(listOf("Guest", "Host"), waitFor("both members") { join.memberNames().takeIf { it.size == 2 } }.sorted())

        useAccount(owner, "Host")
        // Back as the owner, the same challenge is expected to list both members.
        assertEquals(listOf("Guest", "Host"), mainScreenChallengeTab().openListed("Together").memberNames().sorted())
    }

    @Test
    fun anUnknownCodeShowsTheError() {
        signIn("0708000031", "Seeker")
        val join = mainScreenChallengeTab().let { it.openChallengeScreen(it.findViewById(R.id.challenge_join_button)) }
        val form = join.window.decorView
        form.findViewById<EditText>(R.id.challenge_join_code).setText("NOSUCH1")
        form.tap(R.id.challenge_find_button)

        waitFor("the error") { form.findViewById<View>(R.id.challenge_find_error).takeIf { it.visibility == View.VISIBLE } }
        assertEquals(join.getString(R.string.challenge_no_challenge_found), form.text(R.id.challenge_find_error))
    }

    @Test
    fun theOwnerRenamesAMemberLeavesAndTheOwnerDeletes() {
        val owner = signIn("0708000041", "Chief")
        val screen = mainScreenChallengeTab().create("Steps")
        val challenge = backend.challenges.byJoinCode(screen.details().text(R.id.challenge_join_code))!!
        screen.window.decorView.tap(R.id.settings_view_button)
        screen.window.decorView.tap(R.id.challenge_change_name)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.challenge_name_string_edit_text)!!.setText("Many steps")
        confirm()
        assertEquals("Many steps", waitFor("the new name") { screen.details().text(R.id.challenge_name).takeIf { it != "Steps" } })
        assertEquals("Many steps", challenge.name)

        signIn("0708000042", "Walker")
        // As Walker, the challenge is fetched by its id through the service before the tab opens,
        // where the test then expects it listed as "Many steps".
        ChallengeService.getInstance().getChallenge(ParcelUuid.fromString(challenge.id)).blockingGet()
        val leave = mainScreenChallengeTab().openListed("Many steps")
        leave.window.decorView.tap(R.id.settings_view_button)
        leave.window.decorView.tap(R.id.challenge_leave_challenge)
        confirm()
        waitFor("the screen closed") { leave.takeIf { it.isFinishing } }
        // After leaving, the owner's id is the only member left.
        assertEquals(listOf(challenge.ownerId), challenge.memberIds)

        useAccount(owner, "Chief")
        val delete = mainScreenChallengeTab().openListed("Many steps")
        delete.window.decorView.tap(R.id.settings_view_button)
        delete.window.decorView.tap(R.id.challenge_delete_challenge)
        confirm()
        waitFor("the screen closed") { delete.takeIf { it.isFinishing } }
        assertEquals(null, backend.challenges.byJoinCode(challenge.joinCode))
    }

    @Test
    fun aReachedGoalIsWrittenToTheHistoryAndNotifiedOnce() {
        signIn("0708000051", "Runner")
        // The challenge began an hour ago with a goal of 1000, and activity is uploaded before any
        // sync, so the first sync can find the goal reached.
        val start = ZonedDateTime.now().minusHours(1)
        val created = ChallengeService.getInstance().fetchChallenge(ChallengeCreateRequest(ChallengeType.Steps, ChallengeMode.ClosedCollaborate,
            "0", 1000, 0, "Thousand steps", "", start, start.plusDays(1))).blockingFirst().body()!!
        AnalyticsClient.getInstance().sendActivity("phone", listOf(UploadActivityTimeDataRequest(0, 0, 1500, 0, ZonedDateTime.now()))).execute()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        val synced = LinkedBlockingQueue<List<String>>()
        // Each ChallengesSynced event adds its challenge names to the queue, and waitFor takes one
        // event at a time from it.
        JalvetixApplication.instance.challengeRepository.addChallengeListener { event ->
            if (event is ChallengeRepositoryImpl.ChallengeEvent.ChallengesSynced) synced.add(event.data.map { it.name })
        }

        JalvetixApplication.instance.reloadChallenges()
        assertEquals(listOf("Thousand steps"), waitFor("the first sync") { synced.poll() })
        // singleOrNull keeps the wait going while there are no notifications or more than one.
        val shown = waitFor("the notification") { notifications.allNotifications.singleOrNull() }
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Thousand steps"))
        var written = false
        // The DAO call runs on a separate thread and is joined before the assert reads the result.
        thread { written = JalvetixApplication.instance.database.challengeDao.matchesUuid(ParcelUuid.fromString(created.uuid)) }.join()
        assertTrue(written)

        // Notifications are cleared first, so the second sync must not post one again; its event
        // is expected to carry an empty list.
        manager.cancelAll()
        JalvetixApplication.instance.reloadChallenges()
        assertEquals(emptyList<String>(), waitFor("the second sync") { synced.poll() })
        assertEquals(0, notifications.size())
    }
}
