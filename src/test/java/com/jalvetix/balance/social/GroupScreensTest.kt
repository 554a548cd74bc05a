/*
 * Drives the main screen's group tab and the group screen through Robolectric against
 * BackendStandIn. Accounts are signed in through the app's own login, and their screen figures are
 * reported with the analytics client. Each test opens its main screens through mainScreenGroupTab,
 * which records them so the @After method can destroy them. The group screen is reached by
 * catching the intent the tab starts and building GroupActivity from it, which also sets the
 * screen field. Backend results arrive off the main thread, so checks poll with waitFor until a
 * view shows the expected value; taps sleep first so the buttons' click throttle lets them
 * through. Each test that signs in uses mobile numbers of its own.
 */
package com.jalvetix.balance.social

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.account.AccountActivity
import com.jalvetix.balance.history2.UploadActivityTimeDataRequest
import com.jalvetix.balance.history2.UploadScreenTimeDataRequest
import com.jalvetix.balance.network.AnalyticsClient
import com.jalvetix.balance.social.dto.GroupCreateRequest
import com.jalvetix.balance.social.dto.GroupDateRequest
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.formatLocalDateLabel
import com.jalvetix.balance.view.MainActivity
import com.jalvetix.balance.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.ZonedDateTime

/**
 * The group tab and the group screen, from the main screen with an account, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp") // a phone's screen, tall enough for a group's members
class GroupScreensTest {
    /**
     * The started backend is kept so tests can read its groups registry directly (byJoinCode,
     * isOpen, name, memberIds) and check what the screens sent.
     */
    private val backend = BackendStandIn.start()

    /**
     * Runs all tasks queued on the paused main looper, so clicks, posted view updates and LiveData
     * deliveries have happened before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new account signed in through the app's own login, with the screen figures it reported for today, if any. */
    private fun signIn(mobile: String, nick: String, screenSeconds: Int? = null, pickups: Int = 0): String {
        // The token is returned so a later step can switch back to this account with useAccount
        // without signing in again.
        val token = BackendStandIn.signIn(mobile, nick)
        useAccount(token, nick)
        // Reports only when screenSeconds is given, so passing 0 still reports (with the pickups),
        // while the default null skips it; it comes after useAccount so the report is made while
        // this account is signed in.
        screenSeconds?.let { report(it, pickups, 0) }
        return token
    }

    private fun useAccount(token: String, nick: String) {
        JalvetixApplication.instance.onLoggedIn(token)
        // Waits until the stored user name equals the nick, so the app has taken the new login
        // before the test acts as this account; a switch between accounts with the same nick would
        // pass at once.
        waitFor("the user") { PreferencesAccessor.getInstance().userName.get().takeIf { it == nick } }
    }

    /**
     * Sends one SCREEN_OFF upload with the day's total seconds and pickups, dated now minus
     * daysAgo days; daysAgo 1 gives yesterday's figures, as the day navigation test uses.
     */
    private fun report(screenSeconds: Int, pickups: Int, daysAgo: Long) = AnalyticsClient.getInstance().sendScreen("phone", listOf(
        UploadScreenTimeDataRequest("SCREEN_OFF", screenSeconds, pickups, ZonedDateTime.now().minusDays(daysAgo)))).execute()

    /**
     * Presses the positive button of the newest AlertDialog (the rename, leave or delete dialogs
     * here), then idles so its result is handled.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun View.tap(id: Int) {
        Thread.sleep(600) // the buttons take one click per half second
        // Looks the id up in this view's tree, which is why callers pass an activity's
        // window.decorView.
        findViewById<View>(id).performClick()
        idle()
    }

    private fun mainScreenGroupTab(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { mainScreens += it }.get().also { it.window.decorView.tap(R.id.group_view_button) }

    /** The main screens opened, closed at the test's end: their tab follows the app's groups, which outlive the test. */
    private val mainScreens = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Pause, stop and destroy take each screen back down from the resumed state setup() left it
     * in.
     */
    @After
    fun closeTheMainScreens() = mainScreens.forEach { it.pause().stop().destroy() }

    /**
     * The controller of the group screen most recently opened by openGroupScreen; the cache test
     * drives that screen's lifecycle through it.
     */
    private lateinit var screen: ActivityController<GroupActivity>

    /** Taps a button or row of the tab and opens the group screen it starts. */
    private fun MainActivity.openGroupScreen(button: View): GroupActivity {
        Thread.sleep(600)
        button.performClick()
        idle()
        // nextStartedActivity hands out the started intents one at a time and returns null when
        // none is left, which ends the sequence; first skips other intents and throws if no
        // GroupActivity was started.
        val intent = generateSequence { shadowOf(this).nextStartedActivity }.first { it.component?.className == GroupActivity::class.java.name }
        // The intent the tab built is replayed so the group screen gets the same extras it would
        // have had.
        screen = Robolectric.buildActivity(GroupActivity::class.java, intent).setup()
        return screen.get()
    }

    private fun MainActivity.openGroupScreen(button: Int) = openGroupScreen(findViewById<View>(button))

    private fun MainActivity.groupNames(): List<String> {
        // Only the rows laid out at this moment are read; rows without a group_name view are
        // dropped by mapNotNull, so the result can be shorter than childCount.
        val list = findViewById<RecyclerView>(R.id.group_recycler_view)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.group_name)?.text?.toString() }
    }

    /** Reads the account's groups from the backend into the tab and opens the first one listed. */
    private fun MainActivity.openListedGroup(): GroupActivity {
        // Asks the repository to reload the account's groups, then the wait holds until the tab
        // shows at least one name.
        JalvetixApplication.instance.groupRespository.refresh(true)
        waitFor("the listed group") { groupNames().takeIf { it.isNotEmpty() } }
        // Child 1 is the group's row: the same position the day view test reads the tab's average
        // from.
        return openGroupScreen(findViewById<RecyclerView>(R.id.group_recycler_view).getChildAt(1))
    }

    private fun GroupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun GroupActivity.memberNames(): List<String> {
        val list = findViewById<RecyclerView?>(R.id.group_member_list) ?: return emptyList() // the day view not there yet
        // Names come in display order, so tests compare them against the expected sort.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.member_name).text.toString() }
    }

    /** Creates a group from the tab and waits for its day view. */
    private fun MainActivity.createGroup(name: String): GroupActivity {
        // The tab's create button opens the group screen in its create form, whose own confirming
        // button has the same id group_create_button.
        val screen = openGroupScreen(R.id.group_create_button)
        screen.findViewById<EditText>(R.id.group_name).setText(name)
        screen.window.decorView.tap(R.id.group_create_button)
        // Creation is finished once HistoryFragment has a view, the day view that shows the title,
        // join code and members.
        waitFor("the day view") { screen.supportFragmentManager.findFragmentByTag(HistoryFragment.TAG)?.view }
        return screen
    }

    @Test
    fun aGroupCreatedFromTheTabOpensItsDayWhereItsCodeIsCopiedAndSharedAndIsListedInTheTab() {
        signIn("0707000001", "Creator")
        val main = mainScreenGroupTab()
        val screen = main.createGroup("Family")

        assertEquals("Family", screen.text(R.id.group_title))
        val code = screen.text(R.id.group_join_code)
        assertEquals(code, backend.groups.byJoinCode(code)!!.joinCode)
        assertEquals(listOf("Creator"), waitFor("the member") { screen.memberNames().takeIf { it.isNotEmpty() } })
        screen.window.decorView.tap(R.id.copy_join_code_to_clipboard)
        assertEquals(code, (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        screen.window.decorView.tap(R.id.invite_users)
        // The invite starts a chooser, so the share intent is read from its EXTRA_INTENT before
        // checking that its text carries the code.
        val shared = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
        assertEquals(listOf("Family"), waitFor("the listed group") { main.groupNames().takeIf { it.isNotEmpty() } })
    }

    @Test
    fun withoutAnAccountTheTabsButtonsOpenTheAccountScreen() {
        // No one is signed in here, so both the create and the join button of the tab must lead to
        // the account screen.
        val main = mainScreenGroupTab()
        for (button in listOf(R.id.group_create_button, R.id.group_join_a_group)) {
            main.window.decorView.tap(button)
            // any() drains the started intents until it meets AccountActivity, so the next
            // button's check starts from a clean list.
            assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == AccountActivity::class.java.name })
        }
    }

    @Test
    fun aSecondAccountJoinsByCodeAndIsListedByTheMetric() {
        // Owner reports 3600 seconds and Joiner below 1200, so the sort by least screen time puts
        // Joiner first.
        signIn("0707000011", "Owner", screenSeconds = 3600)
        val code = mainScreenGroupTab().createGroup("Class").text(R.id.group_join_code)

        // Signing in as Joiner switches the app's account; the Owner's group stays on the backend
        // and is found by its code.
        signIn("0707000012", "Joiner", screenSeconds = 1200)
        val join = mainScreenGroupTab().openGroupScreen(R.id.group_join_a_group)
        join.findViewById<EditText>(R.id.group_join_code).setText(code)
        join.window.decorView.tap(R.id.group_find_button)
        // The find call answers later, so the wait holds until the group's name is filled in.
        assertEquals("Class", waitFor("the found group") { join.text(R.id.group_name).takeIf { it.isNotEmpty() } })
        join.window.decorView.tap(R.id.group_join_button)

        // the least screen time first
        assertEquals(listOf("Joiner", "Owner"), waitFor("both members") { join.memberNames().takeIf { it.size == 2 } })
        // The signed-in account is Joiner, so the first row carries the (me) mark.
        assertEquals("(me)", join.findViewById<RecyclerView>(R.id.group_member_list).getChildAt(0).findViewById<TextView>(R.id.me_member).text)
    }

    @Test
    fun anUnknownCodeShowsTheError() {
        signIn("0707000021", "Seeker")
        val join = mainScreenGroupTab().openGroupScreen(R.id.group_join_a_group)
        join.findViewById<EditText>(R.id.group_join_code).setText("NOSUCH1")
        join.window.decorView.tap(R.id.group_find_button)

        // The lookup is asynchronous, so the wait holds until the error view turns visible before
        // its text is compared.
        waitFor("the error") { join.findViewById<View>(R.id.group_find_error).takeIf { it.visibility == View.VISIBLE } }
        assertEquals(join.getString(R.string.group_no_group_found), join.text(R.id.group_find_error))
    }

    @Test
    fun previousAndNextDayShowThoseDaysFigures() {
        // Screen seconds 0 rather than null makes signIn report today's 30 pickups; report(0, 12,
        // 1) then gives yesterday 12 and the day before nothing, which shows as 0.
        signIn("0707000031", "Counter", 0, pickups = 30)
        report(0, 12, 1)
        val screen = mainScreenGroupTab().createGroup("Days")
        fun pickupsShown() = screen.text(R.id.pickup_counter)
        waitFor("today's figures") { pickupsShown().takeIf { it == "30" } }

        screen.window.decorView.tap(R.id.group_history_previous_day)
        waitFor("yesterday's figures") { pickupsShown().takeIf { it == "12" } }
        screen.window.decorView.tap(R.id.group_history_previous_day)
        waitFor("no figures") { pickupsShown().takeIf { it == "0" } }
        screen.window.decorView.tap(R.id.group_history_next_day)
        waitFor("yesterday's figures again") { pickupsShown().takeIf { it == "12" } }
        screen.window.decorView.tap(R.id.group_history_next_day)
        waitFor("today's figures again") { pickupsShown().takeIf { it == "30" } }
        // Back on today the next-day button is INVISIBLE, so the view cannot move past today.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.group_history_next_day).visibility)
    }

    @Test
    fun theOwnerClosesOpensAndRenamesTheGroupAMemberLeavesAndTheOwnerDeletesIt() {
        val owner = signIn("0707000041", "Boss")
        val settings = mainScreenGroupTab().createGroup("Club")
        // The backend's own group record is kept; its fields are polled as the screens send their
        // changes.
        val group = backend.groups.byJoinCode(settings.text(R.id.group_join_code))!!
        settings.window.decorView.tap(R.id.settings_view_button)
        val open = settings.findViewById<CheckBox>(R.id.group_open_for_members_checkbox)
        // The group starts open, so the first click closes it and the second opens it again, each
        // checked on the backend.
        open.performClick()
        waitFor("the closed group") { group.takeIf { !it.isOpen } }
        open.performClick()
        waitFor("the opened group") { group.takeIf { it.isOpen } }
        settings.window.decorView.tap(R.id.group_change_name)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.simple_string_edit_text)!!.setText("Chess club")
        confirm()
        assertEquals("Chess club", waitFor("the new name") { settings.text(R.id.group_title).takeIf { it != "Club" } })
        assertEquals("Chess club", group.name)

        signIn("0707000042", "Pawn")
        // Pawn joins through the API for today, not through the screens, so the tab has a group to
        // list when it reloads.
        GroupService.getInstance().api().joinGroup(group.joinCode, GroupDateRequest(LocalDate.now().toString())).blockingGet()
        val leave = mainScreenGroupTab().openListedGroup()
        leave.window.decorView.tap(R.id.settings_view_button)
        leave.window.decorView.tap(R.id.group_leave_group)
        confirm()
        waitFor("the screen closed") { leave.takeIf { it.isFinishing } }
        // After leaving, only the owner remains among the members.
        assertEquals(listOf(group.ownerId), group.memberIds)

        // Switches back to the owner with the saved token, since only the owner's settings offer
        // deletion.
        useAccount(owner, "Boss")
        val delete = mainScreenGroupTab().openListedGroup()
        delete.window.decorView.tap(R.id.settings_view_button)
        delete.window.decorView.tap(R.id.group_delete_group)
        confirm()
        waitFor("the screen closed") { delete.takeIf { it.isFinishing } }
        // A deleted group can no longer be found by its join code.
        assertEquals(null, backend.groups.byJoinCode(group.joinCode))
    }

    @Test
    fun theDayViewSortsByTheChosenMetricWithSleepersLastAndTheTabShowsItsAverage() {
        val groups = GroupService.getInstance().api()
        val today = LocalDate.now().toString()
        signIn("0707000051", "Ann", 6000, pickups = 5)
        // The group is made through the API with today's date, and its join code is read from the
        // group's status for the others to join with.
        val id = groups.createGroup(GroupCreateRequest("Trio", Visibility.VISIBILITY_TRANSPARENT, today)).blockingGet().body()!!.id
        val code = groups.getGroupStatus(id, today).blockingGet().body()!!.joinCode
        signIn("0707000052", "Ben", 3000, pickups = 20)
        // Ben's activity upload carries 4000 steps, the only steps any member has today.
        AnalyticsClient.getInstance().sendActivity("phone", listOf(UploadActivityTimeDataRequest(0, 0, 4000, 0, ZonedDateTime.now()))).execute()
        groups.joinGroup(code, GroupDateRequest(today)).blockingGet()
        signIn("0707000053", "Cid") // nothing reported: asleep
        groups.joinGroup(code, GroupDateRequest(today)).blockingGet()

        val main = mainScreenGroupTab()
        val day = main.openListedGroup()
        assertEquals(listOf("Ben", "Ann", "Cid"), waitFor("the members") { day.memberNames().takeIf { it.size == 3 } })
        day.window.decorView.tap(R.id.pickups_type_button)
        assertEquals(listOf("Ann", "Ben", "Cid"), day.memberNames())
        day.window.decorView.tap(R.id.movement_steps_type_button)
        assertEquals(listOf("Ben", "Ann", "Cid"), day.memberNames())
        assertEquals("8", day.text(R.id.pickup_counter)) // (5 + 20 + 0) / 3

        // Tapping the group tab again shows the list, whose row gives the group's average for the
        // metric last chosen in the day view, here steps.
        main.window.decorView.tap(R.id.group_view_button)
        val row = main.findViewById<RecyclerView>(R.id.group_recycler_view).getChildAt(1)
        assertEquals("1,333", row.findViewById<TextView>(R.id.member_value_counter).text) // (4000 + 0 + 0) / 3 steps
    }

    @Test
    fun aShownDayComesFromTheCacheUntilTheScreenIsBackAgain() {
        signIn("0707000061", "Dana", 0, pickups = 7)
        val day = mainScreenGroupTab().createGroup("Cache")
        waitFor("today's figures") { day.text(R.id.pickup_counter).takeIf { it == "7" } }
        // New pickups are reported after today's 7 are shown, so a fresh fetch would show 9.
        report(0, 9, 0)
        day.window.decorView.tap(R.id.group_history_previous_day)
        day.window.decorView.tap(R.id.group_history_next_day)
        // Going to yesterday and back waits for today's title, then the pickups still read 7:
        // today's figures come from the cache.
        waitFor("today's cached figures") { day.text(R.id.group_history_day_title).takeIf { it == formatLocalDateLabel(day, LocalDate.now()) } }
        assertEquals("7", day.text(R.id.pickup_counter))

        // Taking the group screen through stop and restart makes it fetch the day again, which
        // brings the new 9.
        screen.pause().stop().restart().start().resume()
        waitFor("today's new figures") { day.text(R.id.pickup_counter).takeIf { it == "9" } }
    }

    @Test
    fun theTabShowsAGroupStoredOnlyForAnotherDayWithZeroFigures() {
        signIn("0707000071", "Eve")
        // Only yesterday has figures: 4 pickups.
        report(0, 4, 1)
        val repository = JalvetixApplication.instance.groupRespository
        val group = GroupService.getInstance().api().createGroup(GroupCreateRequest("Night", Visibility.VISIBILITY_INCOGNITO, LocalDate.now().toString())).blockingGet().body()!!
        // Fetching the members for yesterday gives the sole member's 4 pickups as the average.
        assertEquals(4, repository.fetchGroupMembers(group.id, LocalDate.now().minusDays(1).toString(), true).blockingGet().pickupsAverage)

        // The activity is built but never set up, and observeForever needs no lifecycle owner, so
        // the LiveData delivers the repository's groups as they are stored.
        val groups = repository.observeGroups(Robolectric.buildActivity(FragmentActivity::class.java).get())
        groups.observeForever { }
        val shown = waitFor("the stored group") { groups.value?.singleOrNull() }
        // The tab's entry carries today's date and 0 pickups even though only yesterday's figures
        // were fetched.
        assertEquals(listOf("Night", LocalDate.now().toString(), "0"), listOf(shown.name, shown.date, shown.pickupsAverage.toString()))
    }
}
