/*
 * Hosts the device screens as fragments in main_container and shows what a DevicePresenter pushes
 * back through the DeviceView callbacks, while passing user input (settings button, back, the add
 * forms) to that presenter. The presenter is built once on first use and attached in onCreate. It
 * is detached in onSaveInstanceState or onDestroy and reattached in onRestart, and onResume asks
 * it to reapply the current box. Each fragment is found by its tag and created only when none is
 * registered, so repeated callbacks reuse the instance on screen. The launch intent picks the
 * first presenter call and the animation used when the activity finishes.
 */
package com.jalvetix.balance.device

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.snackbar.Snackbar
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entity.DeviceEntity
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.ViewUtils
import com.jalvetix.balance.ui.addFragment
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.replaceFragment
import com.jalvetix.balance.util.ScreenListener
import com.jalvetix.balance.util.SystemClock2
import com.jalvetix.balance.util.TickScheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.threeten.bp.Duration
import timber.log.Timber

class DeviceActivity : AppCompatActivity(), DeviceView {

    /**
     * Kept so the back handler can dismiss the error snackbar shown by handleError.
     */
    private var snackbar: Snackbar? = null
    /**
     * Holds the scheduler started by runWithRetry until startScan stops it and clears the
     * reference.
     */
    private var timer: ScreenListener? = null
    /**
     * Exit animation passed to overridePendingTransition when the activity finishes. onCreate sets
     * it from the launch extra, and it stays 0 (no animation) when neither extra is usable.
     */
    private var exitAnimation = 0

    /**
     * Gives the presenter the device_title string as its identifier, read from resources on each
     * access through the getter.
     */
    private class ResourceIdentifier(private val resources: Resources) : DeviceIdentifier {
        override val identifier get() = resources.getString(R.string.device_title)
    }

    /**
     * Built lazily so resources and the application instance are read only once the activity
     * exists; every later call returns the same presenter.
     */
    private val presenterLazy by lazy {
        DevicePresenter(
            SystemClock2(),
            ResourceIdentifier(resources),
            JalvetixApplication.getInstance().deviceDataSource
        )
    }

    /**
     * The as? casts return null when the tag is absent or holds another fragment type.
     */
    private fun findAddHcFragment() = supportFragmentManager.findFragmentByTag("add_hc") as? AddHcFragment
    private fun findAddHcMemberFragment() = supportFragmentManager.findFragmentByTag("add_hc_member") as? AddMemberFragment
    private fun findDetailsFragment() = supportFragmentManager.findFragmentByTag("device_details") as? HcDetailsFragment
    private fun findSettingsFragment() = supportFragmentManager.findFragmentByTag("device_settings") as? HcSettingsFragment

    /**
     * Reuses the instance already in the fragment manager; a new one is created only when the
     * lookup returns null, and it is not added to the manager here.
     */
    private fun getAddHcFragment() = findAddHcFragment() ?: AddHcFragment()
    private fun getAddHcMemberFragment() = findAddHcMemberFragment() ?: AddMemberFragment()
    private fun getDetailsFragment() = findDetailsFragment() ?: HcDetailsFragment()
    private fun getSettingsFragment() = findSettingsFragment() ?: HcSettingsFragment()

    internal fun getPresenter() = presenterLazy

    /**
     * Public hook for the details fragment; it stops any running scheduler through startScan.
     */
    fun onHcDetailsPaused() = startScan()

    override fun clearList() {
        findViewById<AppCompatTextView>(R.id.navigation_back_view_button).visibility = View.VISIBLE
    }

    /**
     * Pushes the settings fragment for the given box, with the box in its arguments under hc_key,
     * then loads that box's devices by clubId.
     */
    override fun removeDevice(hc: ClubEntity) {
        val fragment = getSettingsFragment()
        fragment.arguments = Bundle().apply { putParcelable("hc_key", hc) }
        addFragment(fragment, R.id.main_container, tag = "device_settings", transition = SlideRightTransition)

        // The fragment is looked up again when the result arrives, so the members go to whichever
        // instance is then registered under device_settings.
        JalvetixApplication.getInstance().deviceDataSource.fetchDevices(this, hc.clubId) { deviceEntities ->
            getSettingsFragment().setMembers(deviceEntities)
        }
    }

    /**
     * Both lists are sorted by device name before the details fragment shows them.
     */
    override fun updateMembers(active: List<DeviceEntity>, sleeping: List<DeviceEntity>) {
        getDetailsFragment().showDevices(active.sortedWith(ActiveDeviceComparator()), sleeping.sortedWith(SleepingDeviceComparator()))
    }

    override fun resetForm() {
        getAddHcMemberFragment().showProgress()
    }

    override fun finishActivity() {
        supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Elements are cast to DeviceEntity and ordered by name with compareValues;
     * ActiveDeviceComparator below uses the same ordering.
     */
    class SleepingDeviceComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T) = compareValues((a as DeviceEntity).name, (b as DeviceEntity).name)
    }

    override fun showMenu() {
        findViewById<TextView>(R.id.device_title).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.settings_view_button).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.navigation_back_view_button).visibility = View.VISIBLE
    }

    class ActiveDeviceComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T) = compareValues((a as DeviceEntity).name, (b as DeviceEntity).name)
    }

    /**
     * Ends the activity with the exit animation chosen in onCreate, for example
     * activity_slide_to_left when it was opened with a box.
     */
    override fun showPairing() {
        finish()
        Timber.d("exitAnimation = %s", exitAnimation)
        overridePendingTransition(0, exitAnimation)
    }

    /**
     * Shows the cannot-activate message in a dialog whose only button is the OK from
     * OkDialogConfig.
     */
    override fun editMember(device: DeviceEntity) {
        alert(getString(R.string.device_cannot_activate_device), null, OkDialogConfig).show()
    }

    // True when the fragment below the top one is the settings screen
    override fun hasPermission(): Boolean {
        // getSelectedTab returns the number of fragments in the manager, not a tab index.
        val fragmentCount = getSelectedTab()
        // Index fragmentCount - 2 is the fragment just below the last one, so with 3 fragments
        // index 1 is tested. With 0 or 1 fragment the result is false and no indexing happens.
        val interestedInSettings = fragmentCount > 1 && supportFragmentManager.fragments[fragmentCount - 2] is HcSettingsFragment

        return interestedInSettings
    }

    override fun showMemberCard(device: DeviceEntity) {
        getDetailsFragment().selectDevice(device)
    }

    override fun selectDevice(hc: ClubEntity) {
        Timber.d("hcUpdated with hc = %s", hc)
        Timber.d("Fragment isa %s", supportFragmentManager.fragments.firstOrNull()?.javaClass?.name)

        // The box goes only to the last fragment in the list, and only if it is the details or
        // settings screen. Any other type, or an empty list, leaves it unused.
        supportFragmentManager.fragments.lastOrNull()?.let {
            when (it) {
                is HcDetailsFragment -> getDetailsFragment().showHc(hc)
                is HcSettingsFragment -> getSettingsFragment().showHc(hc)
            }
        }
    }

    override fun requestSync() {
        JalvetixApplication.getInstance().syncState()
    }

    override fun getSelectedTab(): Int {
        return supportFragmentManager.fragments.size
    }

    override fun confirmDelete() {
        getAddHcFragment().showProgress()
    }

    override fun showEmptyView() {
        ViewUtils.showSnackbar(window.decorView.rootView, R.string.device_failed_to_update_user_time)
    }

    override fun setSelectedTab(tab: Int) {
        JalvetixApplication.getInstance().saveSelectedTab(tab)
    }

    override fun stopScan() {
        getAddHcMemberFragment().hideProgress()
    }

    override fun removeMember(device: DeviceEntity) {
        ViewUtils.showSnackbar(window.decorView.rootView, R.string.device_failed_to_change_device_state)
    }

    override fun showNetworkError() {
        findViewById<ImageButton>(R.id.settings_view_button).visibility = View.GONE
    }

    /**
     * Stops the scheduler from runWithRetry, if any, and drops the reference so a second call does
     * nothing.
     */
    override fun startScan() {
        timer?.onScreenOff()
        timer = null
    }

    override fun refreshList() {
        addFragment(getAddHcMemberFragment(), R.id.main_container, tag = "add_hc_member", transition = SlideBottomTransition)
    }

    /**
     * Creates a scheduler with the value 1000 and the given function, then starts it at once with
     * onScreenOn; startScan is the call that stops it.
     */
    override fun runWithRetry(function: () -> Unit) {
        timer = TickScheduler(1_000L, function)
        timer?.onScreenOn()
    }

    /**
     * The returned snackbar is stored so onBackPressed can dismiss it.
     */
    override fun handleError(function: (() -> Unit)?) {
        snackbar = ViewUtils.showErrorSnackbar(findViewById<RelativeLayout>(R.id.main_container), function)
    }

    /**
     * Replaces the container content with the details fragment for the box, with the box in its
     * arguments under hc_key.
     */
    override fun showDetailsView(hc: ClubEntity, animate: Boolean) {
        val fragment = getDetailsFragment()
        fragment.arguments = Bundle().apply { putParcelable("hc_key", hc) }
        replaceFragment(
            fragment,
            R.id.main_container,
            tag = "device_details",
            transitionBuilder = {
                if (animate) {
                    // When animated, only the enter animation is set; otherwise all four
                    // animations are zeroed so the swap shows no animation.
                    setCustomAnimations(
                        R.anim.activity_slide_from_right,
                        0
                    )

                } else setCustomAnimations(0, 0, 0, 0)

            })
        Timber.d("hc = %s", hc)
    }

    override fun showToast(title: String) {
        findViewById<TextView>(R.id.device_title).text = title
    }

    /**
     * Shows the create-box form in the container under the add_hc tag, through replaceFragment
     * with no custom transition.
     */
    override fun scrollToTop() {
        replaceFragment(getAddHcFragment(), R.id.main_container, "add_hc")
    }

    override fun onBackPressed2() {
        getAddHcFragment().hideProgress()
    }

    override fun showMessage(phone: String) {
        ViewUtils.showSnackbarMessage(
            findViewById<RelativeLayout>(R.id.main_container),
            String.format("Already a member %s", phone)
        )
    }

    override fun dismissDialog() {
        getDetailsFragment().stopRefreshing()
    }

    // True when the fragment below the top one is the details screen
    override fun isSearching(): Boolean {
        // Same check as hasPermission but for the details screen. Because getSelectedTab is the
        // fragment count, with 2 fragments index 0 is tested.
        return getSelectedTab() > 1 && supportFragmentManager.fragments[getSelectedTab() - 2] is HcDetailsFragment
    }

    override fun hideEmptyView() {
        getDetailsFragment().hideProgressBar()
    }

    /**
     * Hides the title, settings button and back button together; showMenu makes all three visible
     * again.
     */
    override fun enableActions() {
        findViewById<TextView>(R.id.device_title).visibility = View.GONE
        findViewById<ImageButton>(R.id.settings_view_button).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.navigation_back_view_button).visibility = View.GONE
    }

    override fun initViews() {
        findViewById<ImageButton>(R.id.settings_view_button).visibility = View.VISIBLE
    }

    override fun renameMember(device: DeviceEntity, stateString: String) {
        getDetailsFragment().updateDeviceState(device, stateString)
    }

    /**
     * Called from the add-member form. A null or blank phone hides the keyboard and shows the
     * failure message, and the presenter is not called; otherwise the phone and duration go to
     * addMember.
     */
    fun addUserToHc(phone: String?, duration: Int) {
        if (phone.isNullOrBlank()) {
            ViewUtils.hideKeyboard(window.decorView.rootView)
            ViewUtils.showSnackbarMessage(
                window.decorView.rootView,
                getString(R.string.device_hc_add_user_failed)
            )
        } else {
            getPresenter().addMember(phone, duration)
        }
    }

    /**
     * Both fields must be non-blank; if either is null or blank, the keyboard is hidden, the
     * failure message is shown and the presenter is not called.
     */
    fun createHc(etHcName: String?, etHcCode: String?) {
        if (etHcName.isNullOrBlank() || etHcCode.isNullOrBlank()) {
            ViewUtils.hideKeyboard(window.decorView.rootView)
            ViewUtils.showSnackbarMessage(
                window.decorView.rootView,
                getString(R.string.device_hc_create_failed)
            )
        } else {
            // The stored featureMinimumState preference is converted to Int and passed as the
            // third argument of addBox.
            getPresenter().addBox(
                etHcName,
                etHcCode,
                PreferencesAccessor.getInstance().featureMinimumState.get().toInt()
            )
        }
    }

    /**
     * Back, from the system or from the on-screen back button, dismisses any error snackbar and
     * lets the presenter refresh the view. super is not called, so the default pop or finish does
     * not run here.
     */
    override fun onBackPressed() {
        snackbar?.dismiss()
        getPresenter().refreshView()
    }


    override fun showDatePicker(duration: Duration) {
        getDetailsFragment().setRemainingDuration(duration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device)

        // Attached before the intent is read, so onBoxSelected and onStart below can call back
        // into this view.
        getPresenter().attachView(this)

        window.statusBarColor = ContextCompat.getColor(this, R.color.device_navbar_color)

        findViewById<ImageButton>(R.id.settings_view_button).onViewThrottledClick {
            getPresenter().showCurrentBox()
        }

        findViewById<AppCompatTextView>(R.id.navigation_back_view_button).onViewThrottledClick {
            onBackPressed()
        }

        // An hc_key extra that is present but reads back as null does nothing here and leaves
        // exitAnimation at 0.
        if (intent.hasExtra("hc_key")) {
            intent.getParcelableExtra<ClubEntity?>("hc_key")?.let {
                getPresenter().onBoxSelected(it)
                exitAnimation = R.anim.activity_slide_to_left
            }
        } else if (intent.hasExtra("add_hc_key")) {
            // With add_hc_key the presenter's onStart runs, and a later finish slides the activity
            // down.
            getPresenter().onStart()
            exitAnimation = R.anim.activity_slide_to_bottom

        }

    }

    override fun onDestroy() {
        // Guarded because onSaveInstanceState may already have detached the presenter.
        if (getPresenter().isAttached) {
            getPresenter().detachView()
        }
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        // Reattaches after onSaveInstanceState detached the presenter while the activity was
        // stopped.
        if (!getPresenter().isAttached) {
            getPresenter().attachView(this)
        }
    }

    override fun onResume() {
        super.onResume()

        Timber.d("onResume")
        // Runs on every resume, including the first one right after onCreate.
        getPresenter().reapplyCurrentBox()
    }

    /**
     * Alert configuration that adds an OK button with an empty handler, so pressing it only closes
     * the dialog.
     */
    object OkDialogConfig : (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<out DialogInterface>) {
            builder.positiveButton(android.R.string.ok) {

            }
        }
    }

    /**
     * setCustomAnimations takes enter, exit, popEnter and popExit in that order: the fragment
     * slides in from the right and, when popped, slides out to the left.
     */
    object SlideRightTransition : (FragmentTransaction) -> Unit {
        override fun invoke(fr: FragmentTransaction) {
            fr.setCustomAnimations(
                R.anim.activity_slide_from_right,
                0,
                0,
                R.anim.activity_slide_to_left
            )
        }
    }

    /**
     * Same pattern vertically: the fragment comes in from the bottom and leaves toward the bottom
     * when popped.
     */
    object SlideBottomTransition : (FragmentTransaction) -> Unit {
        override fun invoke(fr: FragmentTransaction) {
            fr.setCustomAnimations(
                R.anim.activity_slide_from_bottom,
                0,
                0,
                R.anim.activity_slide_to_bottom
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Detaches each time state is saved; onRestart attaches it again if the same activity
        // comes back.
        getPresenter().detachView()
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Opens the screen from another one with the extras onCreate reads: the user's box (the first of hc/mine)
         * under hc_key, or with none the form that registers one (add_hc_key).
         */
        fun open(activity: Activity) {
            // Results are observed on the main thread because the intent is built and the activity
            // started inside the callback.
            JalvetixApplication.getInstance().deviceDataSource.fetchHcs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ hcs ->
                    val intent = Intent(activity, DeviceActivity::class.java)
                    // Only the first box is sent. An empty result falls through to add_hc_key, so
                    // onCreate takes the onStart branch.
                    hcs.firstOrNull()?.let { intent.putExtra("hc_key", it) } ?: intent.putExtra("add_hc_key", true)
                    activity.startActivity(intent)
                }) { Timber.i(it, "Failed to read the hcs") }
        }
    }
}
