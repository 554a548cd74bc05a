/*
 * Sets out the screen operations that a device presenter calls: list and member updates, dialogs,
 * scanning, tabs, messages and navigation. Only isSearching, hasPermission and getSelectedTab give
 * information back to the caller. notifyDataChanged has a default body that forwards to
 * requestSync, so implementers don't need to override it.
 */
package com.jalvetix.balance.device

import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entity.DeviceEntity
import org.threeten.bp.Duration

    interface DeviceView {
        fun requestSync()
        fun scrollToTop()
        fun removeMember(it: DeviceEntity)
        fun isSearching(): Boolean
        /**
         * action defaults to null, so a caller can report an error without passing a follow-up
         * action.
         */
        fun handleError(action: (() -> Unit)? = null)
        fun selectDevice(clubEntity: ClubEntity)
        fun showNetworkError()
        fun startScan()
        fun confirmDelete()
        fun runWithRetry(action: () -> Unit)
        fun removeDevice(clubEntity: ClubEntity)
        fun resetForm()
        fun showDatePicker(getTime: Duration)
        fun setSelectedTab(index: Int)
        fun showToast(msg: String)
        fun showPairing()
        fun showEmptyView()
        fun showMenu()
        fun initViews()
        fun refreshList()
        fun dismissDialog()
        fun showMemberCard(it: DeviceEntity)
        fun editMember(it: DeviceEntity)
        /**
         * flag is false when the caller leaves it out.
         */
        fun showDetailsView(clubEntity: ClubEntity, flag: Boolean = false)
        fun showMessage(message: String)
        fun onBackPressed2()
        fun finishActivity()
        fun enableActions()
        fun hasPermission(): Boolean
        fun stopScan()
        fun renameMember(it: DeviceEntity, name: String)
        fun getSelectedTab(): Int
        fun clearList()
        fun updateMembers(
            oldList: List<DeviceEntity>,
            newList: List<DeviceEntity>
        )

        fun hideEmptyView()

        // The name DevicePresenter calls requestSync by
        fun notifyDataChanged() = requestSync()
    }
