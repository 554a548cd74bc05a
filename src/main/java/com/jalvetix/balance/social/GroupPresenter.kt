/*
 * Turns the group screen's actions into repository calls and view updates, keeping the shown group
 * and the shown day between calls. Each request goes through run, which subscribes on the io
 * scheduler, delivers on the main thread and adds the subscription to one CompositeDisposable that
 * detachView clears. Successful loads and settings changes replace the held group with the
 * repository's result, so later calls act on the newest copy. attachView must come before any
 * result is wanted, because every view call is null-safe and is skipped while no view is attached.
 */
package com.jalvetix.balance.social

import app.ble.isoString
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.util.ApiException
import com.jalvetix.balance.util.TodayProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.threeten.bp.LocalDate
import timber.log.Timber

/**
 * Drives the group screen (GroupActivity, as GroupView) and its four fragments: create, join by code, a group's day
 * and the group's settings. It holds the group shown and the day shown; the repository does the backend and cache
 * work. The view's methods are called by what their bodies do in GroupActivity.
 */
class GroupPresenter(
    private val userId: Int,
    private val resourceManager: ResourceManager,
    private val repository: GroupRepository,
    private val todayProvider: TodayProvider
) {
    /**
     * Null between detachView and the next attachView; every use goes through view? or an early
     * return, so results that land then change only the held state.
     */
    private var view: GroupView? = null
    /**
     * Holds every subscription made by run; loadDay also removes single entries from it to drop an
     * outdated day load.
     */
    private val disposables = CompositeDisposable()

    /**
     * Most actions return early while this is null; setGroup, bindGroup, day loads and successful
     * settings calls replace it.
     */
    private var group: GroupEntity? = null
    private var date: LocalDate = todayProvider.today()
    /**
     * The day of the latest load and its subscription, so loadDay can drop a load for a day no
     * longer wanted.
     */
    private var dayLoad: Pair<LocalDate, Disposable>? = null

    fun attachView(view: GroupView) {
        this.view = view
    }

    fun detachView() {
        view = null
        // clear disposes the running requests but leaves the container usable, so a later
        // attachView can start new ones.
        disposables.clear()
    }

    fun setGroup(group: GroupEntity) {
        this.group = group
        // A newly set group always starts on today's day.
        date = todayProvider.today()
    }

    /** Keeps the group as it is after a failed change. */
    fun updateGroup(group: GroupEntity) {
        // Unlike setGroup, the shown day stays as it is.
        this.group = group
    }

    fun reset() {
        group = null
        date = todayProvider.today()
    }

    fun openGroupDetails() {
        val group = group ?: return
        view?.showGroupName(group.name)
        showDetailsButtons()
        view?.showDetailsView()
    }

    fun openJoinGroup() {
        showModalButtons()
        view?.hideGroupSettings()
    }

    fun openCreateGroup() {
        showModalButtons()
        view?.showProgress()
    }

    fun onSettingsClicked() {
        val group = group ?: return
        view?.editGroup(group)
        view?.showGroupCreated()
        view?.showGroupSettings()
    }

    fun onCloseClicked() = goBack()

    fun onBackPressed() = goBack()

    /** Settings go back to the day view under them; any other screen closes. */
    private fun goBack() {
        val view = view ?: return
        // The view decides the branch through isGroupOwner.
        if (view.isGroupOwner()) {
            view.showLeaveDialog()
            showDetailsButtons()
        } else {
            view.showSettingsSaved()
        }
    }

    fun onRestart() {
        repository.refresh(true)
    }

    // Create and join

    fun createGroup(name: String, visibility: Visibility) {
        // A blank or whitespace-only name takes the resource name; the retry passes the typed
        // name, so the same fallback applies again.
        val groupName = name.takeIf { it.isNotBlank() } ?: resourceManager.getName()
        run(repository.createGroup(groupName, visibility, todayProvider.today().isoString()), { created ->
            view?.showGroupClosed()
            showNewGroup(created)
        }, {
            view?.showGroupClosed()
            // The retry repeats the whole call with the same arguments.
            view?.handleError { createGroup(name, visibility) }
        })
    }

    fun findGroupByJoinCode(joinCode: String) {
        run(repository.loadGroupsForDate(joinCode, todayProvider.today().isoString()), { found ->
            view?.confirmLeaveGroup(found)
        }, { error ->
            if (error is ApiException && error.code == 404) {
                view?.showJoinError(joinCode)
            } else {
                view?.showGroupsList()
                view?.handleError { findGroupByJoinCode(joinCode) }
            }
        })
    }

    fun joinGroup(joinCode: String) {
        run(repository.findGroupByJoinCode(joinCode, todayProvider.today().isoString()), { joined ->
            view?.showGroupsList()
            showNewGroup(joined)
        }, {
            view?.showGroupsList()
            view?.handleError { joinGroup(joinCode) }
        })
    }

    private fun showNewGroup(group: GroupEntity) {
        // Going through setGroup also resets the day to today.
        setGroup(group)
        view?.showGroupName(group.name)
        showDetailsButtons()
        view?.hideEmptyState()
    }

    // The day view

    fun memberListListener(): Int = userId

    fun onViewReady() {
        val group = group ?: return
        view?.showGroupDetails(group)
        view?.showToast(group.joinCode)
        showDayNavigation()
    }

    /**
     * A resume may be served from the cache (force false); reloadDetails and refresh force a fresh
     * fetch.
     */
    fun onViewResumed() = loadDay(false)

    fun reloadDetails() = loadDay(true)

    fun refresh() = loadDay(true)

    fun showPreviousDay() {
        // Going back has no lower bound.
        date = date.minusDays(1)
        loadDay(false)
    }

    fun showNextDay() {
        // Forward stops at today: with today the 10th, the 9th moves to the 10th, and at the 10th
        // nothing happens.
        if (date.isBefore(todayProvider.today())) {
            date = date.plusDays(1)
            loadDay(false)
        }
    }

    fun onDayTitleClicked() {
        date = todayProvider.today()
        loadDay(false)
    }

    /** Another day asked for replaces the one still loading, so the last day chosen is the one shown. */
    private fun loadDay(force: Boolean) {
        val group = group ?: return
        // The buttons are updated before the fetch, so they match the new date at once.
        showDayNavigation()
        // A pending load for another day is removed, which disposes it, so it can no longer
        // overwrite the newer day. A pending load for the same day keeps running, and its result
        // also applies.
        dayLoad?.let { (day, load) -> if (day != date) disposables.remove(load) }
        // The new load becomes the one the next call compares against.
        dayLoad = date to run(repository.fetchGroupMembers(group.id, date.isoString(), force), { day ->
            this.group = day
            view?.showContent()
            view?.showGroupMembers(day)
            view?.showGroupName(day.name)
        }, { error ->
            view?.showContent()
            // A 404 during a day load ends the screen through closeGroup, not a retry.
            if (error is ApiException && error.code == 404) {
                // The group is gone (deleted, or this user left it elsewhere)
                closeGroup()
            } else {
                view?.handleError { loadDay(true) }
            }
        })
    }

    private fun showDayNavigation() {
        // The second flag is true only while the date is before today, the same test showNextDay
        // uses.
        view?.setActionsEnabled(true, date.isBefore(todayProvider.today()))
    }

    fun inviteUsers() {
        group?.let { view?.showJoinCode(it.joinCode) }
    }

    fun copyJoinCode() {
        val group = group ?: return
        view?.showGroupNameError(group.joinCode)
        view?.hideContent()
    }

    // Settings

    /** Shows the owner's items (open for members, rename, delete) or a member's (leave). */
    fun bindGroup(group: GroupEntity) {
        // Stored even without a view, so later settings calls act on this group.
        this.group = group
        val view = view ?: return
        view.showGroupTitle(group.name)
        // isOwner picks which of the two sets of view calls runs.
        if (group.isOwner) {
            view.showNoGroups()
            view.clearGroupSelection()
            view.resetGroups()
            view.showRetry()
            view.showGroupOpened()
        } else {
            view.showOfflineMessage()
            view.showRefreshing()
            view.hideLoading()
            view.navigateBack()
            view.hideGroupsList()
        }
    }

    /** The "open for members" box was checked: the group is opened. */
    fun closeCurrentGroup() {
        val group = group ?: return
        view?.showGroupSettingsProgress()
        // On success the repository's copy replaces the group; on failure the view gets the
        // unchanged group back.
        run(repository.insertGroup(group), { opened ->
            this.group = opened
            view?.hideDialogs()
        }, {
            view?.confirmJoinGroup(group)
        })
    }

    /** The "open for members" box was cleared: the group is closed. */
    fun removeCurrentGroup() {
        val group = group ?: return
        view?.showGroupSettingsProgress()
        run(repository.saveGroup(group), { closed ->
            this.group = closed
            view?.hideDialogs()
        }, {
            view?.openGroupChat(group)
        })
    }

    fun renameCurrentGroup(name: String) {
        val group = group ?: return
        view?.showGroupSettingsProgress()
        // On success both the settings title and the day view name show the new name.
        run(repository.changeGroupName(group, name), { renamed ->
            this.group = renamed
            view?.hideDialogs()
            view?.showGroupTitle(renamed.name)
            view?.showGroupName(renamed.name)
        }, {
            view?.hideDialogs()
            view?.handleError { renameCurrentGroup(name) }
        })
    }

    fun deleteCurrentGroup() {
        val group = group ?: return
        view?.showGroupSettingsProgress()
        // toSingleDefault(Unit) turns the completion into a Single, so it can go through run like
        // the other calls.
        run(repository.removeGroup(group).toSingleDefault(Unit), {
            closeGroup()
        }, {
            view?.hideDialogs()
            view?.handleError { deleteCurrentGroup() }
        })
    }

    fun leaveCurrentGroup() {
        val group = group ?: return
        view?.showGroupSettingsProgress()
        // An unsuccessful HTTP response becomes an ApiException here, so it reaches the error
        // branch and not closeGroup.
        run(repository.leaveGroup(group).map { response ->
            if (!response.isSuccessful) throw ApiException(response.code(), response.message(), "Failed to leave group")
        }, {
            closeGroup()
        }, {
            view?.hideDialogs()
            view?.handleError { leaveCurrentGroup() }
        })
    }

    /** Leaves the group screen after the group was deleted or left. */
    private fun closeGroup() {
        view?.hideDialogs()
        view?.hideProgress()
        view?.showSettingsSaved()
    }

    private fun showDetailsButtons() {
        view?.refreshGroups()
        view?.showLoading()
        view?.showCreateDialog()
    }

    private fun showModalButtons() {
        view?.showGroupSettings()
        view?.finishScreen()
        view?.showGroupCreated()
    }

    /** Runs the call off the main thread and hands its result back on it. */
    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { error ->
                Timber.w(error, "Group request failed")
                // Each failure is logged first; the Disposable this returns is also added to
                // disposables, so detachView cancels it and loadDay can remove it.
                onError(error)
            })
            .also { disposables.add(it) }
}
