/*
 * Contract through which group screen logic drives its UI: loading and refresh indicators, content
 * and empty states, group details and settings, dialogs, and messages. Most members are one-way
 * commands. isGroupOwner and getGroupLimit instead return values to the caller.
 */
package com.jalvetix.balance.social

import com.jalvetix.balance.social.group.GroupEntity

interface GroupView {
    fun showLoading()

    fun hideLoading()

    fun navigateBack()

    fun showContent()

    fun hideContent()

    fun showEmptyState()

    fun hideEmptyState()

    /**
     * The action defaults to null, so callers can report an error without supplying anything to
     * run.
     */
    fun handleError(action: (() -> Unit)? = null)

    fun showRefreshing()

    fun showGroupDetails(group: GroupEntity)

    fun showGroupsList()

    fun hideGroupsList()

    fun showGroupName(name: String)

    fun showGroupInfo(group: GroupEntity)
    fun showNoGroups()
    fun openGroupChat(group: GroupEntity)
    fun confirmJoinGroup(group: GroupEntity)
    fun confirmLeaveGroup(group: GroupEntity)
    fun finishScreen()
    fun showJoinCode(code: String)
    /**
     * These two are queries: the caller reads the answer from the view.
     */
    fun isGroupOwner(): Boolean
    fun showJoinError(msg: String)
    fun getGroupLimit(): Int
    fun showGroupNameError(errorMsg: String)
    fun editGroup(group: GroupEntity)
    /**
     * Callers that omit length get the default of 1000.
     */
    fun showGroupSettingsProgress(length: Int = 1000)

    /**
     * Calling this with no argument passes false.
     */
    fun showDetailsView(show: Boolean = false)
    fun clearGroupSelection()
    fun showGroupSettings()
    fun hideGroupSettings()
    fun showSettingsSaved()
    fun showGroupTitle(title: String)

    /**
     * Both flags are required, and the meaning of the second is left to implementations.
     */
    fun setActionsEnabled(enabled: Boolean, boolean: Boolean)
    fun showGroupMembers(group: GroupEntity)
    fun hideDialogs()
    fun showToast(joinCode: String)

    fun showJoinDialog()
    fun showCreateDialog()
    fun showLeaveDialog()
    fun showOfflineMessage()
    fun showGroupClosed()
    fun showGroupOpened()
    fun showRetry()
    fun showProgress()
    fun hideProgress()
    fun hideKeyboard()
    fun showGroupCreated()
    fun refreshGroups()
    fun resetGroups()

}
