package com.jalvetix.balance.social

import com.jalvetix.balance.social.group.GroupEntity

/**
 * Screen contract for the group screens, called by whatever drives them.
 */
interface GroupView {
    fun showLoading()

    fun hideLoading()

    fun navigateBack()

    fun showContent()

    fun hideContent()

    fun showEmptyState()

    fun hideEmptyState()

    /**
     * Optional action, by default null.
     */
    fun handleError(action: (() -> Unit)? = null)

    fun showRefreshing()

    fun hideRefreshing()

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
    fun isGroupOwner(): Boolean
    fun showJoinError(msg: String)
    fun getGroupLimit(): Int
    fun showGroupNameError(errorMsg: String)
    fun editGroup(group: GroupEntity)
    /**
     * Length defaults to 1000 when not given.
     */
    fun showGroupSettingsProgress(length: Int = 1000)

    /**
     * Defaults to false, so a bare call passes false.
     */
    fun showDetailsView(show: Boolean = false)
    fun clearGroupSelection()
    fun showGroupSettings()
    fun hideGroupSettings()
    fun showSettingsSaved()
    fun showGroupTitle(title: String)

    /**
     * Takes two flags, both required.
     */
    fun setActionsEnabled(enabled: Boolean, boolean: Boolean)
    fun confirmCloseGroup(group: GroupEntity)
    fun confirmDeleteGroup(group: GroupEntity)
    fun shareJoinCode(code: String)

    fun showCreateGroup()
    fun hideCreateGroup()
    fun showJoinGroup()
    fun hideJoinGroup()
    fun showGroupClosed()
    fun showGroupOpened()
    fun showGroupLeft()
    fun showGroupDeleted()
    fun showGroupLimitReached()
    fun hideKeyboard()
    fun showNetworkError()
    fun refreshGroups()
    fun hideGroupSettingsProgress()

}
