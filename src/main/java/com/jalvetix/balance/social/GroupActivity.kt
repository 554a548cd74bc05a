/*
 * Hosts the group screens in one container and turns each GroupView callback from the presenter
 * into a fragment transaction, a view visibility change, a snackbar, a share or clipboard action,
 * or finishing the activity. onCreate attaches the activity to presenter.groupPresenter, wires the
 * three header buttons, and picks the first screen and the exit animation from intent extras;
 * onDestroy detaches it. Fragments are found by tag through the getters near the end of the class.
 * exitAnimation and snackbar are the only state the activity keeps between calls.
 */
package com.jalvetix.balance.social

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.jalvetix.balance.R
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.ui.addFragment
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.replaceFragment
import com.jalvetix.balance.ui.showErrorSnackbar
import com.jalvetix.balance.ui.showFragment
import com.jalvetix.balance.ui.showSnackbarMessage
import kotlinx.android.synthetic.main.activity_group.*
import timber.log.Timber

class GroupActivity : AppCompatActivity(), GroupView {

    private val presenter: GroupSettingsViewModel by groupViewModel()

    /**
     * Exit transition passed to overridePendingTransition when the screen finishes; 0 means no
     * animation, which is what stays if onCreate matched none of its intent extras.
     */
    private var exitAnimation: Int = 0
    /**
     * Last error snackbar, kept so onBackPressed can dismiss it.
     */
    private var snackbar: Snackbar? = null


    override fun showGroupSettingsProgress(progress: Int) {
        settingsFragment.showProgress(progress)
    }

    override fun clearGroupSelection() {
        settingsFragment.showChangeNameItem()
    }

    override fun hideGroupSettings() {
        showInMainContainer(joinFragment)
    }

    override fun showGroupDetails(group: GroupEntity) {
        Timber.d("groupUpdated")
        // The apply receiver is the details fragment, but showContent runs on the activity, which
        // looks the details fragment up again by tag and stops its refresh before setupGroup runs
        // on the receiver.
        detailsFragment.apply {
            this@GroupActivity.showContent()
            setupGroup(group)
        }
    }

    override fun showJoinDialog() {
        joinFragment.showProgress()
    }

    override fun showCreateDialog() {
        close_view_button.visibility = View.GONE
    }

    override fun showLeaveDialog() {
        supportFragmentManager.popBackStack()
    }

    override fun hideDialogs() {
        settingsFragment.resetProgress()
    }

    override fun showGroupMembers(groupHistory: GroupEntity) {
        detailsFragment.showGroupHistory(groupHistory)
    }


    override fun showOfflineMessage() {
        settingsFragment.hideOpenForMembersItem()
    }

    override fun showRetry() {
        settingsFragment.hideLeaveItem()
    }

    override fun showEmptyState() {
        createFragment.showProgress()
    }

    override fun showProgress() {
        showInMainContainer(createFragment)
    }

    override fun hideEmptyState() {
        exitAnimation = R.anim.activity_slide_to_right
        showDetailsView(true)
    }

    override fun editGroup(group: GroupEntity) {
        settingsFragment.apply {
            // The group reaches the settings fragment as a Parcelable under group_key, the same
            // key onCreate reads from the launching intent; the fragment is then added on top of
            // main_container rather than replacing its content.
            val bundle = Bundle().apply {
                putParcelable("group_key", group)
            }
            arguments = bundle
            addFragment(this, R.id.main_container, getFragmentTag())
        }
    }

    override fun showDetailsView(visible: Boolean) {
        detailsFragment.apply {
            // Replaces whatever is in main_container with the details fragment; when visible is
            // true only an enter slide is set, otherwise all four animations are 0 and the swap
            // has no transition.
            replaceFragment(this, R.id.main_container, getFragmentTag()) {
                if (visible) {
                    it.setCustomAnimations(R.anim.activity_slide_from_left, 0)
                } else {
                    it.setCustomAnimations(0, 0, 0, 0)
                }
            }
        }
    }

    override fun navigateBack() {
        settingsFragment.showLeaveItem()
    }

    override fun showToast(joinCode: String) {
        detailsFragment.showJoinCode(joinCode)
    }

    override fun showGroupInfo(group: GroupEntity) {
        detailsFragment.setupGroup(group)
    }

    override fun showLoading() {
        // INVISIBLE instead of GONE keeps the button's space in the header when not in portrait.
        settings_view_button.visibility = if (presenter.portrait()) View.VISIBLE else View.INVISIBLE
    }

    override fun hideKeyboard() {
        // Closes the screen, so the exit uses whichever exitAnimation was set last.
        showSettingsSaved()
    }

    override fun showNoGroups() {
        settingsFragment.showOpenForMembersItem()
    }

    override fun hideProgress() {
        // Resets presenter state, then picks the rightward slide for a later finish.
        presenter.groupPresenter.reset()
        exitAnimation = R.anim.activity_slide_to_right
    }

    override fun showGroupCreated() {
        settings_view_button.visibility = View.GONE
    }

    override fun showGroupSettings() {
        close_view_button.visibility = View.VISIBLE
    }

    override fun resetGroups() {
        settingsFragment.showDeleteItem()
    }

    override fun showGroupTitle(name: String) {
        settingsFragment.setGroupName(name)
    }

    override fun showGroupsList() {
        joinFragment.hideProgress()
    }

    override fun hideGroupsList() {
        settingsFragment.showSettingsCategoryTitle()
    }

    override fun showContent() {
        Timber.d("stopDetailsSwipeReload")
        detailsFragment.stopRefreshing()
    }

    override fun hideContent() {
        showSnackbarMessage(window.decorView.rootView, getString(R.string.group_join_code_copied))
    }

    override fun showGroupClosed() {
        createFragment.hideProgress()
    }

    override fun showGroupOpened() {
        settingsFragment.showModeratorCategoryTitle()
    }

    override fun hideLoading() {
        settingsFragment.hideDeleteItem()
    }

    override fun finishScreen() {
        navigation_back_view_button.visibility = View.GONE
    }

    override fun setActionsEnabled(previousDayEnabled: Boolean, nextDayEnabled: Boolean) {
        detailsFragment.setDayNavigation(previousDayEnabled, nextDayEnabled)
    }

    override fun showRefreshing() {
        settingsFragment.hideChangeNameItem()
    }

    override fun handleError(action: (() -> Unit)?) {
        // Keeping the returned snackbar lets a back press dismiss it; a new error replaces the
        // reference to the earlier one.
        snackbar = showErrorSnackbar(main_container, action)
    }

    override fun refreshGroups() {
        navigation_back_view_button.visibility = View.VISIBLE
    }

    override fun showGroupName(title: String) {
        group_title.text = title
    }

    override fun showJoinCode(joinCode: String) {
        // Opens a system chooser for a plain-text share whose body comes from buildShareText and
        // whose subject and chooser title come from string resources.
        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, buildShareText(joinCode))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.group_share_message_subject))
            type = "text/plain"
            startActivity(Intent.createChooser(this, resources.getString(R.string.group_share_group_title)))
        }
    }

    override fun confirmLeaveGroup(group: GroupEntity) {
        joinFragment.showGroup(group)
    }

    override fun confirmJoinGroup(group: GroupEntity) {
        // Resets settings progress, hands the group to the presenter, then shows the
        // failed-to-open message; openGroupChat runs the same three steps with the failed-to-close
        // message.
        hideDialogs()
        presenter.groupPresenter.updateGroup(group)
        showSnackbarMessage(window.decorView.rootView, getString(R.string.group_failed_to_open_group))
    }

    override fun openGroupChat(group: GroupEntity) {
        hideDialogs()
        presenter.groupPresenter.updateGroup(group)
        showSnackbarMessage(window.decorView.rootView, getString(R.string.group_failed_to_close_group))
    }

    // True when the fragment just below the top one is the details screen
    override fun isGroupOwner(): Boolean {
        // Example: with three fragments the size is 3, so index 1 is checked; with one or no
        // fragments the size guard returns false before any indexing.
        val groupCount = getGroupLimit()
        return groupCount > 1 && supportFragmentManager.fragments[groupCount - 2] is HistoryFragment
    }

    override fun showJoinError(joinCode: String) {
        joinFragment.showJoinError(joinCode)
    }

    /**
     * Counts every fragment the support manager holds, whatever its type.
     */
    override fun getGroupLimit() = supportFragmentManager.fragments.size

    /**
     * Copies the join code to the clipboard as plain text; nothing is shown to the user here.
     */
    override fun showGroupNameError(joinCode: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("foobar", joinCode))
    }

    override fun onResume() {
        super.onResume()
        // Reloads through the presenter only when a details fragment is on screen.
        reloadDetailsIfVisible()
    }

    override fun onBackPressed() {
        // super.onBackPressed is never called, so the default back handling does not run; what
        // happens next depends on groupPresenter.onBackPressed.
        snackbar?.dismiss()
        presenter.groupPresenter.onBackPressed()
    }

    /**
     * Joins the share message and the join code with a space, then adds a blank line followed by
     * the third argument.
     */
    private fun buildShareText(joinCode: String): String {
        return String.format("%s %s\n\n%s",
            getString(R.string.group_share_message),
            joinCode,
            ""
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("requestCode = %s, resultCode = %s", requestCode, resultCode)
        // Only request code 42 together with RESULT_OK closes this screen; any other result is
        // just logged.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)

        window.statusBarColor = ContextCompat.getColor(this, R.color.account_background)

        // The view is attached before the buttons and the intent routing below are set up, since
        // both call into the presenter.
        presenter.groupPresenter.attachView(this)

        settings_view_button.apply {
            onViewThrottledClick {
                presenter.groupPresenter.onSettingsClicked()
            }
        }

        close_view_button.apply {
            onViewThrottledClick {
                presenter.groupPresenter.onCloseClicked()
            }
        }

        navigation_back_view_button.apply {
            onViewThrottledClick {
                onBackPressed()
            }
        }

        // group_key takes precedence over the join and create flags; with none of the three
        // present the presenter opens nothing.
        if (intent.hasExtra("group_key")) {
            intent.getParcelableExtra<GroupEntity>("group_key")?.also {
                presenter.groupPresenter.setGroup(it)
                // Once the extras are cleared after setGroup, later reads of this intent no longer
                // find group_key.
                intent.replaceExtras(Bundle())
            }
            exitAnimation = R.anim.activity_slide_to_right
            // openGroupDetails runs even when the extra exists but reading the parcelable gives
            // null.
            presenter.groupPresenter.openGroupDetails()
        } else if (intent.getBooleanExtra("group_join_key", false)) {
            presenter.groupPresenter.openJoinGroup()
            exitAnimation = R.anim.activity_slide_to_bottom
        } else if (intent.getBooleanExtra("group_create_key", false)) {
            presenter.groupPresenter.openCreateGroup()
            exitAnimation = R.anim.activity_slide_to_bottom
        }
    }

    override fun onRestart() {
        Timber.d("restart")
        super.onRestart()
        presenter.groupPresenter.onRestart()
    }

    override fun showSettingsSaved() {
        finish()
        Timber.d("exitAnimation = %s", exitAnimation)
        // Enter animation 0 and exitAnimation as the exit animation; calling this right after
        // finish applies the transition to this activity's close.
        overridePendingTransition(0, exitAnimation)
    }

    private fun reloadDetailsIfVisible() {
        // Each visible HistoryFragment triggers its own reloadDetails call.
        supportFragmentManager.fragments.forEach {
            if (it is HistoryFragment && it.isVisible) {
                presenter.groupPresenter.reloadDetails()
            }
        }
    }

    private fun findDetailsFragment(): HistoryFragment? {
        return supportFragmentManager.findFragmentByTag("group_details") as? HistoryFragment
    }

    /**
     * Returns the fragment attached under its tag; otherwise it builds a new unattached instance
     * on every read, so calls made with no attached fragment act on an object nothing else holds.
     */
    private val detailsFragment: HistoryFragment
        get() {
            return findDetailsFragment() ?: HistoryFragment()
        }

    private fun findSettingsFragment(): GroupSettingsFragment? {
        return supportFragmentManager.findFragmentByTag("group_settings") as? GroupSettingsFragment
    }

    private val settingsFragment: GroupSettingsFragment
        get() {
            return findSettingsFragment() ?: GroupSettingsFragment()
        }

    private fun findJoinFragment(): JoinGroupFragment? {
        return supportFragmentManager.findFragmentByTag("group_join") as? JoinGroupFragment
    }

    private val joinFragment: JoinGroupFragment
        get() {
            return findJoinFragment() ?: JoinGroupFragment()
        }

    private fun findCreateFragment(): GroupCreateFragment? {
        return supportFragmentManager.findFragmentByTag("group_create") as? GroupCreateFragment
    }

    private val createFragment: GroupCreateFragment
        get() {
            return findCreateFragment() ?: GroupCreateFragment()
        }

    override fun onDestroy() {
        Timber.d("onDestroy")
        // Detaching before super.onDestroy pairs with the attach in onCreate.
        presenter.groupPresenter.detachView()
        super.onDestroy()
    }

    /**
     * Places the fragment in main_container under the tag the fragment itself carries.
     */
    private fun showInMainContainer(fragment: TaggedFragment) {
        showFragment(fragment, R.id.main_container, fragment.getFragmentTag())
    }
}
