/*
 * Drives a device screen for one club box: it holds the selected box, counts down the time left on
 * its activated devices, and sends member, device and pairing changes to the repository. Each
 * repository call is observed on the Android main thread, and its subscription is kept in a shared
 * CompositeDisposable. Results flow back through applyBox, which recomputes remainingDuration and
 * lastUpdateMillis from the box and pushes lists and time to the view. Every view call goes
 * through a nullable reference, so nothing is shown before attachView or after detachView.
 * addMember and the member-time methods expect a current box to be set first.
 */
package com.jalvetix.balance.device

import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entity.DeviceEntity
import com.jalvetix.balance.device.entity.MemberEntity
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.util.Clock
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.threeten.bp.Duration
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

internal class DevicePresenter(private val timeManager: Clock,
                               private val resourceManager: DeviceIdentifier,
                               private val repository: DeviceDataSource) {

    /**
     * Holds every subscription made by this class.
     */
    private val disposables = CompositeDisposable()

    /**
     * Selected box, replaced on selection, on each load and on each device change; the methods
     * that use !! on it expect it to be set.
     */
    private var currentBox: ClubEntity? = null

    /**
     * Wall-clock millis from timeManager.now() at the last countdown step; zero means the
     * countdown is paused and refreshRemainingTime leaves remainingDuration alone.
     */
    private var lastUpdateMillis: Long = 0
    /**
     * Time left as of lastUpdateMillis; when no device is activated it is the box's stored
     * remainingSeconds.
     */
    private var remainingDuration: Duration = Duration.ofSeconds(0)
    private var view: DeviceView? = null

    private fun applyBox(box: ClubEntity) {
        // Devices whose state is neither "activated" nor "deactivated" fall into neither list, and
        // a null device list gives two empty lists.
        val activatedDevices = box.devices?.filter { it.state == "activated" }.orEmpty()
        val deactivatedDevices = box.devices?.filter { it.state == "deactivated" }.orEmpty()
        if (activatedDevices.isEmpty()) {
            // With nothing activated the box's stored seconds are shown as they are, and
            // lastUpdateMillis is reset so no elapsed time is subtracted.
            remainingDuration = Duration.ofSeconds(box.remainingSeconds.toLong())
            lastUpdateMillis = 0
            view?.startScan()
        } else {
            val now = timeManager.now()
            // The countdown ends at the shutdownAt of the first activated device that has one;
            // devices without a shutdownAt are skipped.
            val shutdownTimes = activatedDevices.mapNotNull { it.shutdownAt }
            val expiration = shutdownTimes.first()
            // This is negative if that moment has passed, and refreshRemainingTime then treats it
            // as expired.
            val duration = Duration.between(TimeUtils.toLocalDateTime2(now), expiration)
            remainingDuration = duration
            lastUpdateMillis = now
            Timber.d("duration = %s", TimeUtils.formatSecondsAsHourClock(duration.seconds.toInt()))
            view?.runWithRetry { refreshRemainingTime() }
        }
        // This runs in both branches; with lastUpdateMillis just set to now, no time is subtracted
        // and the time is only shown, unless it is already zero or negative.
        refreshRemainingTime()
        // Compared by identity, and both callers of applyBox pass currentBox itself.
        if (currentBox === box) view?.updateMembers(activatedDevices, deactivatedDevices)
        view?.selectDevice(box)
    }

    private fun changeDeviceState(box: ClubEntity, device: DeviceEntity, state: String) {
        // The view changes before the request so the change shows at once; the error branch undoes
        // it by restoring the card and removing the member.
        view?.renameMember(device, state)
        val disposable = repository
                .updateDeviceSetting(box, device, state)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ deviceEntity ->
                    view?.showMemberCard(deviceEntity)
                    // The returned device replaces the old one by deviceId and is appended at the
                    // end. The box keeps the time counted down so far, so 90 seconds left gives
                    // remainingSeconds = 90.
                    setBoxAndApply(box.copy(remainingSeconds = remainingDuration.seconds.toInt(), devices = box.devices.orEmpty().filter { it.deviceId != device.deviceId } + deviceEntity))
                }) { throwable ->
                    Timber.i(throwable, "Failed to change state of device id = %s", device.deviceId)
                    view?.showMemberCard(device)
                    view?.removeMember(device)
                }
        disposables.add(disposable)
    }

    private fun setBoxAndApply(box: ClubEntity) {
        currentBox = box
        applyBox(box)
    }

    private fun updateMember(memberId: Int, minutes: Int) {
        // Only a reply of 200 counts as success; any other reply or an error shows the empty view.
        val disposable = repository
                .countMembers(currentBox!!.clubId, memberId, minutes)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ code ->
                    if (code == null || code != 200) {
                        view?.showEmptyView()
                        Timber.w("updateMember returned code = %s", code)
                    }
                }) { throwable ->
                    Timber.i(throwable, "Failed to update member with id = %s on hc = %s", memberId, currentBox!!.clubId)
                    view?.showEmptyView()
                }

        disposables.add(disposable)
    }

    private fun handleDeviceActivation(hc: ClubEntity, device: DeviceEntity) {
        // More than 30 seconds must be left: with exactly 30, the device is not activated and the
        // member edit view opens instead.
        if (hc.remainingSeconds > 30) {
            changeDeviceState(hc, device, "activated")
            showTemperature(hc)
        } else {
            view?.editMember(device)
        }
    }

    /**
     * Marks every activated device deactivated, zeroes the time, saves the box and makes it
     * current. It returns the box as it was before the change, or null when no box is selected.
     */
    private fun deactivateDevices(): ClubEntity? {
        return currentBox?.let { box ->
            val updatedDevices = (box.devices?.map { if (it.state == "activated") it.copy(state = "deactivated") else it}).orEmpty()
            val newBox = box.copy(remainingSeconds = 0, devices = updatedDevices)
            repository.saveDevice(newBox)
            currentBox = newBox
            view?.updateMembers(emptyList(), updatedDevices)
            view?.notifyDataChanged()
            return@let box
        }
    }

    private fun deactivateDevice(hc: ClubEntity, it: DeviceEntity) {
        changeDeviceState(hc, it, "deactivated")
        view?.notifyDataChanged()
    }

    /**
     * showError picks the failure path: true (from refreshBox) reinitialises the view, while false
     * (after selecting a box or adding a member) only hides the empty view.
     */
    private fun loadBox(boxId: Int, showError: Boolean = true) {

        val retry: () -> Unit = {
            view?.apply {
                dismissDialog()
                initViews()
            }
        }

        val disposable = repository
                .observeDevice(boxId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Each emission becomes the current box even with no view attached;
                    // reapplyCurrentBox can render it later.
                    currentBox = it
                    if (isViewAttached()) {
                        setBoxAndApply(it)
                        view?.dismissDialog()
                    }
                })
                { throwable ->
                    Timber.i(throwable, "Failed to find box with id = %s", boxId)
                    if (showError) {
                        retry()
                    } else {
                        view?.hideEmptyView()
                    }
                }

        disposables.add(disposable)
    }

    fun bindView() {
        view?.showToast(resourceManager.getIdentifier())
        view?.showMenu()
        view?.clearList()
        view?.showNetworkError()
    }

    fun reapplyCurrentBox() {
        // Re-renders the stored box without fetching it again.
        currentBox?.let(::applyBox)
    }

    fun onBoxSelected(hc: ClubEntity) {
        currentBox = hc
        view?.showMenu()
        view?.showDetailsView(hc)
        view?.clearList()
        view?.initViews()
        loadBox(hc.clubId, false)
    }

    fun onDeviceStateChanged(device: DeviceEntity) {
        when (device.state) {
            "activated" -> {
                //deactivate a member
                currentBox?.let { deactivateDevice(it, device) }
            }
            "deactivated" -> {
                //activate a member
                currentBox?.let { handleDeviceActivation(it, device) }
            }
        }
    }

    fun onStart() {
        view?.enableActions()
        view?.scrollToTop()
    }

    fun onStop() {
        view?.refreshList()
    }

    fun addMember(mobile: String, minutes: Int) {
        // On failure the scan stops, and handleError gets a callback that resets the form and
        // retries with the same mobile and minutes.
        val retry: () -> Unit = {
            view?.apply {
                stopScan()
                handleError {
                    resetForm()
                    addMember(mobile, minutes)
                }
            }
        }
        view?.resetForm()
        val disposable = repository.getDeviceCount(currentBox!!.clubId, mobile, minutes)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ code ->
                    view?.stopScan()
                    // Only 400 is treated as a rejected number and shown as a message; any other
                    // reply, including null, refreshes the view and reloads the box.
                    if (code == null || code != 400) {
                        refreshView()
                        loadBox(currentBox!!.clubId, false)
                    } else {
                        view?.showMessage(mobile)
                    }
                }) {
                    Timber.i(it, "Failed to add member = %s", mobile)
                    retry()
                }
        disposables.add(disposable)
    }

    fun attachView(view: DeviceView) {
        this.view = view
    }

    /**
     * Refresh the view when the user finished adding a hc
     */
    fun refreshView() {
        view?.let {
            // Tabs above 1 end the activity, after first resetting or rebinding the view where the
            // checks allow; tabs 0 and 1 show pairing.
            if (it.getSelectedTab() > 1) {
                if (it.isSearching()) {
                    resetView()
                } else if (it.hasPermission()) {
                    bindView()
                }
                it.finishActivity()
            } else {
                it.showPairing()
            }
        }
    }

    fun addBox(macAddress: String, name: String, minutes: Int) {

        // A failed pairing request goes back one screen and hands handleError a callback that
        // confirms again and repeats addBox with the same arguments.
        val retry: () -> Unit = {
            view?.apply {
                onBackPressed2()
                handleError {
                    confirmDelete()
                    addBox(macAddress, name, minutes)
                }
            }
        }

        view?.confirmDelete()
        val disposable = repository.requestPairingCode(macAddress, name, minutes)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.onBackPressed2()
                    refreshView()
                    repository.setLoading(true)
                }) { throwable ->
                    Timber.i(throwable, "Failed to create the hc = %s", name)
                    retry()
                }
        disposables.add(disposable)
    }

    fun decreaseMemberTime(member: MemberEntity) {
        // Lowers the daily allowance by one hour, floored at 0: 7200 seconds gives 120 - 60 = 60
        // minutes, and 1800 gives max(0, -30) = 0. Leftover seconds below a whole minute are
        // dropped by integer division.
        val newDurationMinute = max(0, member.secondsPerDay / 60 - 60)
        updateMember(member.memberId, newDurationMinute)
    }

    fun detachView() {
        // The view is told to start scanning before the reference is dropped; after this every
        // view call is skipped.
        view?.startScan()
        view = null
    }

    fun increaseMemberTime(member: MemberEntity) {
        // Raises the allowance by one hour, capped at 1440 minutes: 86000 seconds gives 1433 + 60
        // = 1493, cut to 1440.
        val newDurationMinute = min(TimeUnit.HOURS.toMinutes(24).toInt(), member.secondsPerDay / 60 + 60)
        updateMember(member.memberId, newDurationMinute)
    }

    fun isViewAttached(): Boolean {
        return view != null
    }

    fun refreshBox() {
        // With no current box there is nothing to reload, so only the dialog is dismissed.
        currentBox?.let { loadBox(it.clubId) } ?: view?.dismissDialog()
    }

    /**
     * Switch to the view of the current hc
     */
    fun showCurrentBox() {
        currentBox?.let {
            view?.apply {
                clearList()
                showNetworkError()
                removeDevice(it)
            }
        }
    }

    fun resetView() {
        view?.apply {
            showToast(resourceManager.getIdentifier())
            clearList()
            initViews()
        }
    }

    private fun refreshRemainingTime() {
        if (lastUpdateMillis > 0) {
            val now = timeManager.now()
            // Subtracts the time since the last step: 10 minutes left and 90000 ms elapsed gives 8
            // minutes 30 seconds.
            var duration = remainingDuration.minusMillis(now - lastUpdateMillis)
            // Once the time has run out, every activated device is deactivated and the countdown
            // is held at Duration.ZERO.
            if (duration.isNegative || duration.isZero) { //could also check size of activated devices
                view?.startScan()
                deactivateDevices()
                duration = Duration.ZERO
            }
            remainingDuration = duration
            // Moving lastUpdateMillis forward keeps the next call from subtracting the same
            // interval twice.
            lastUpdateMillis = now
        }
        // The view gets the current value even while the countdown is paused.
        view?.showDatePicker(remainingDuration)
    }

    // The names the screens call these by
    val isAttached get() = isViewAttached()
    fun refresh() = refreshBox()
    fun onDeviceStateClicked(device: DeviceEntity) = onDeviceStateChanged(device)
    /**
     * This only refreshes the list, as onStop does.
     */
    fun openToAddMembers() = onStop()
    fun decreaseMemberHour(member: MemberEntity) = decreaseMemberTime(member)
    fun increaseMemberHour(member: MemberEntity) = increaseMemberTime(member)

    private fun showTemperature(box: ClubEntity) {
        view?.setSelectedTab(box.remainingSeconds)
    }
}
