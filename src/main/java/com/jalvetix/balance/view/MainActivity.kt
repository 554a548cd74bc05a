package com.jalvetix.balance.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.MultiTouchGestureDetector
import com.jalvetix.balance.R
import com.jalvetix.balance.account.AccountActivity
import com.jalvetix.balance.account.GoogleFitSettingsFragment
import com.jalvetix.balance.account.SettingsFragment
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.account.network.ImageUploader
import com.jalvetix.balance.challenge.ChallengeFragment
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.isBlocking
import com.jalvetix.balance.debug.DebugActivity
import com.jalvetix.balance.history2.HistoryItem
import com.jalvetix.balance.history2.HistoryViewModel
import com.jalvetix.balance.onboarding.FeatureOnboardingActivity
import com.jalvetix.balance.profile.ProfileImagePicker
import com.jalvetix.balance.social.GroupListFragment
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.openSettingsView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.threeten.bp.LocalDate
import timber.log.Timber

/**
 * The main screen: the dashboard, challenge and group tabs under a bottom navigation, and the
 * settings, which slide up over the tabs.
 */
class MainActivity : AppCompatActivity() {

    private val disposables = CompositeDisposable()
    private val profileImagePicker by lazy { ProfileImagePicker.create(this) }
    private val gestureDetector = MultiTouchGestureDetector()
    private var selectedTab = TAB_BALANCE
    private var history: List<HistoryItem> = emptyList()
    /**
     * Lazy, so the repository is first read in onCreate, once the application exists.
     */
    private val groups by lazy { JalvetixApplication.instance.groupRespository.observeGroups(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageButton>(R.id.challenge_view_button).setOnClickListener { showTab(TAB_CHALLENGE) }
        findViewById<ImageButton>(R.id.balance_view_button).setOnClickListener { showTab(TAB_BALANCE) }
        findViewById<ImageButton>(R.id.group_view_button).setOnClickListener { showTab(TAB_GROUP) }
        findViewById<ImageButton>(R.id.settings_view_button).setOnClickListener { showSettings() }
        // After recreation the saved tab comes back; a first start shows the dashboard.
        selectedTab = savedInstanceState?.getInt(SELECTED_TAB_KEY, TAB_BALANCE) ?: TAB_BALANCE
        showTab(selectedTab)
        // The group tab shows the groups the repository holds, as they change
        groups.observe(this, Observer { groupFragment()?.setCurrentGroups(it) })
        observeHistory()
        // A settings page replaces the dashboard's view; back from it, the dashboard shows the current history
        supportFragmentManager.addOnBackStackChangedListener { balanceFragment()?.setHistory(history) }
    }

    /**
     * The dashboard's history: the stored days, newest first, as they change; the backend's
     * statistics are fetched into them while the screen exists.
     */
    private fun observeHistory() {
        val app = JalvetixApplication.instance
        ViewModelProvider(this)[HistoryViewModel::class.java].loadHistory(app.historyDays()).observe(this, Observer { days ->
            val items = days.map {
                // Integer division by 60 drops the remainder, e.g. 150 becomes 2.
                HistoryItem(
                    LocalDate.parse(it.date), it.activityDuration / 60, it.screenDuration / 60, it.pickups,
                    it.movementDuration / 60, it.activtySteps, it.movementSteps
                )
            }
            history = items.sortedWith(ReverseBalanceComparator())
            balanceFragment()?.setHistory(history)
        })
        // The success values are ignored. The subscription lives until onDestroy clears it.
        disposables.add(app.historyRespository.observeHistory().subscribe({ }, HistoryQueryErrorHandler))
        app.requestHistory()
    }

    override fun onResume() {
        super.onResume()
        val message = JalvetixApplication.getModalMessage()
        // finish() removes this screen and the return skips the checks below.
        if (JalvetixApplication.instance.isTrackerSetupPending() && message != null) {
            // A blocking message replaces the app
            openModalMessage(message)
            finish()
            return
        }
        // The onboarding screen opens only when there is no message or the message blocks.
        if (message != null && !message.isBlocking) {
            showModalMessageOnce(message)
        } else if (BalanceUtils.isOnboardingComplete() && !PreferencesAccessor.getInstance().featureOnboardingShown().get()) {
            startActivity(Intent(this, FeatureOnboardingActivity::class.java))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_TAB_KEY, selectedTab)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Three fingers tapped three times open the debug screen.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // pointerCount is checked first, so touches with other finger counts skip the detector.
        // Returning true keeps the event from the views.
        if (event.pointerCount == DEBUG_GESTURE_FINGERS &&
            gestureDetector.handleTouchEvent(event, DEBUG_GESTURE_FINGERS, DEBUG_GESTURE_TAPS) { openDebugScreen() }) {
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    private fun openDebugScreen() {
        startActivity(Intent(this, DebugActivity::class.java))
    }

    private fun tabFragment(tab: Int): Fragment =
        supportFragmentManager.findFragmentByTag(TAB_TAGS[tab]) ?: when (tab) {
            TAB_CHALLENGE -> ChallengeFragment.newInstance(tab)
            TAB_GROUP -> GroupListFragment.newInstance(tab)
            else -> BalanceFragment.newInstance(tab)
        }

    private fun groupFragment() = supportFragmentManager.findFragmentByTag(TAB_TAGS[TAB_GROUP]) as? GroupListFragment

    // The dashboard while it has a view (a settings page on top destroys it)
    private fun balanceFragment() = (supportFragmentManager.findFragmentByTag(TAB_TAGS[TAB_BALANCE]) as? BalanceFragment)?.takeIf { it.view != null }

    /**
     * Shows the tab in place of the one shown (settings pages on top are closed) and moves the
     * indicator under its button once the buttons are laid out.
     */
    fun showTab(tab: Int) {
        selectedTab = tab
        // Pops the settings entry and everything above it. Being immediate, this finishes before
        // the replace below.
        supportFragmentManager.popBackStackImmediate(SETTINGS_BACK_STACK, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, tabFragment(tab), TAB_TAGS[tab])
            .commitNow()
        listOf(R.id.challenge_view_button, R.id.balance_view_button, R.id.group_view_button).forEachIndexed { index, id ->
            findViewById<View>(id).isSelected = index == tab
        }
        when (tab) {
            TAB_GROUP -> groupFragment()?.run {
                setCurrentGroups(groups.value ?: emptyList())
                reloadGroups()
            }
            TAB_CHALLENGE -> JalvetixApplication.instance.reloadChallenges()
            TAB_BALANCE -> balanceFragment()?.setHistory(history)
        }
        val navigation = findViewById<View>(R.id.bottom_navigation_sizer)
        // Posted so the buttons are laid out and their left and width are known when the indicator
        // is placed.
        navigation.post(if (tab == TAB_BALANCE) NavButtonLayoutRunnable(navigation, this) else Runnable { moveIndicatorUnder(tab) })
    }

    private fun moveIndicatorUnder(tab: Int) {
        val button = findViewById<View>(listOf(R.id.challenge_view_button, R.id.balance_view_button, R.id.group_view_button)[tab])
        val challengeP = getCenterX(findViewById(R.id.challenge_view_button))
        // For example, centres at 100 and 300 px with density 2 give an offset of 300 - 100 - 40 =
        // 160, and the indicator's x becomes 260.
        setViewIndicatorOffsetOf(this, (getCenterX(button) - challengeP) - dpToPixelsOf(this, 20F).toInt())
    }

    private fun showSettings() {
        // A second tap while settings are shown adds nothing.
        if (supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) != null) return
        val settings = SettingsFragment()
        supportFragmentManager.beginTransaction()
            .also(SlideTransitionAction)
            .add(R.id.main_container, settings, settings.fragmentTag)
            .addToBackStack(SETTINGS_BACK_STACK)
            .commit()
    }

    /**
     * The dashboard asks for current figures: it is shown today's, and the trackers are read again.
     */
    fun requestDataRefresh() {
        balanceFragment()?.refreshData()
        UpdateTrackerStepRunnable.run()
    }

    private fun openModalMessage(message: ModalMessageData) {
        startActivity(Intent(this, ModalMessageActivity::class.java).also(ModalMessageExtraAction(message)))
    }

    /**
     * A message that does not block is shown once: it is recorded as seen, so the next config
     * leaves it out.
     */
    private fun showModalMessageOnce(message: ModalMessageData) {
        JalvetixApplication.blockingMessage = null
        openModalMessage(message)
        // Recording runs off the main thread; the message opens without waiting for it.
        thread {
            RecordModalMessageAction(message).invoke()
            LogSeenMessagesAction.invoke()
        }
    }

    // Google Fit, for the settings page

    fun openFitInstallPage() {
        try {
            // The store app is tried first. If nothing handles the market link, the store's web
            // page opens.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$FIT_PACKAGE")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$FIT_PACKAGE")))
        }
    }

    fun connectGoogleFit() {
        val app = JalvetixApplication.instance
        if (app.hasFitPermission(this)) {
            app.onFitConnected()
            fitSettingsFragment()?.updateFitUi()
        } else {
            app.requestFitPermission(this)
        }
    }

    fun disconnectGoogleFit() {
        JalvetixApplication.instance.disconnectFit()
        fitSettingsFragment()?.updateFitUi()
    }

    fun openAppSettings() = openSettingsView()

    private fun fitSettingsFragment() =
        supportFragmentManager.fragments.filterIsInstance<GoogleFitSettingsFragment>().firstOrNull()

    // The profile image, for the settings page: a picked image is uploaded, a removed one cleared

    fun pickProfileImage() {
        // A null path means the image was removed rather than picked.
        profileImagePicker.requestImage { path ->
            if (path == null) ClearProfileImageAction(this).invoke() else uploadProfileImage(path)
        }
    }

    private fun uploadProfileImage(path: String) {
        // A holder shared by the upload's steps; it starts empty.
        val url = Ref.ObjectRef<String>().apply { element = "" }
        val retry = ScheduleNavigationAction(this, path)
        disposables.add(
            ImageUploader.create().uploadFile(path)
                .flatMap(AccountLookupMapper(url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UploadCompleteHandler(url, retry), ImageUploadErrorHandler(path, retry))
        )
    }

    private fun clearProfileImage() {
        val retry = ClearProfileImageAction(this)
        // An empty image value is sent to clear the image at the backend.
        disposables.add(
            AccountService.getApi().updateProfileImage("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ClearProfileImageSuccessHandler(retry), ClearProfileImageErrorHandler(retry))
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Fit screen is updated even when sign-in was cancelled. Every other request code goes
        // to the image picker.
        if (requestCode == FIT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) JalvetixApplication.instance.onFitConnected()
            fitSettingsFragment()?.updateFitUi()
        } else {
            profileImagePicker.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and results are passed on; the permission names are not.
        profileImagePicker.onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {
        private const val TAB_CHALLENGE = 0
        private const val TAB_BALANCE = 1
        private const val TAB_GROUP = 2
        /**
         * Indexed by the TAB_ constants, so the order must match 0, 1, 2.
         */
        private val TAB_TAGS = listOf("challenge", "balance", "group")
        private const val SELECTED_TAB_KEY = "selected_tab"
        private const val SETTINGS_BACK_STACK = "settings"
        private const val FIT_PACKAGE = "com.google.android.apps.fitness"
        // The Google Fit sign-in's request code (fitness.FitStepTracker)
        private const val FIT_REQUEST_CODE = 42
        private const val DEBUG_GESTURE_FINGERS = 3
        private const val DEBUG_GESTURE_TAPS = 3
        private const val STEP_DELAY_MILLIS = 1000L

        // The steps of the profile image, sign-out and navigation flows (view/*Action) come back here

        /**
         * Runs the next step (a retry, or what follows sign-out) a moment later on the main thread,
         * while the activity is still there to show its outcome.
         */
        fun runWithSession(activity: MainActivity, action: () -> Unit) {
            // Whether the activity is finishing or destroyed is checked when the step runs, since
            // that can change during the delay.
            activity.window.decorView.postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed) action()
            }, STEP_DELAY_MILLIS)
        }

        /**
         * After sign-out the child's nickname stays on the device, and the account screen opens
         * at its sign-in page.
         */
        fun changeNicknameOf(activity: MainActivity, nickname: String) {
            PreferencesAccessor.getInstance().nickname().set(nickname)
            activity.showTab(TAB_BALANCE)
            // The extra makes the account screen open at its sign-in page.
            activity.startActivity(Intent(activity, AccountActivity::class.java).also(StartWithLoginExtraAction))
        }

        // Uploads the picked image again (after a failed upload)
        fun submitEmailOf(activity: MainActivity, url: String) = activity.uploadProfileImage(url)

        // Clears the profile image at the backend (again, after a failure)
        fun syncAccountOf(activity: MainActivity) = activity.clearProfileImage()

        fun getSettingsFragmentOf(activity: MainActivity): SettingsFragment? =
            activity.supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) as? SettingsFragment

        /**
         * The centre in the parent's coordinates. It is only valid after layout; before that it is
         * 0.
         */
        fun getCenterX(view: View): Int = view.left + view.width / 2

        /**
         * Places the tab indicator the given distance right of the challenge button's centre.
         */
        fun setViewIndicatorOffsetOf(activity: MainActivity, offset: Int) {
            val indicator = activity.findViewById<View>(R.id.view_indicator)
            // For example, a challenge centre of 100 and an offset of 160 put the indicator at
            // 260.
            indicator.x = getCenterX(activity.findViewById(R.id.challenge_view_button)) + offset.toFloat()
            Timber.d("view indicator at %s", indicator.x)
        }

        /**
         * For example, 20 dp at density 2.0 gives 40 px.
         */
        fun dpToPixelsOf(activity: MainActivity, dp: Float): Float = dp * activity.resources.displayMetrics.density
    }
}
