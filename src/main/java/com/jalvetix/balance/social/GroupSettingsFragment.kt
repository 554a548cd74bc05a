/*
 * Drives the group settings screen: it shows or hides option rows with their dividers, mirrors the
 * group's open flag in a checkbox and turns confirmed dialogs into calls on the shared view
 * model's presenter. The group arrives through the fragment arguments in onStart and goes to the
 * presenter before the checkbox is bound. A delayed progress indicator runs through a lazily
 * created Handler; resetProgress and onDestroyView both remove its pending runnable. The activity
 * stays locked to portrait from onCreateView until onDestroyView.
 */
package com.jalvetix.balance.social

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.ui.onViewThrottledClick
import kotlinx.android.synthetic.main.fragment_settings_group.*
import org.jetbrains.anko.alert

class GroupSettingsFragment :
  TaggedFragment("group_settings") {

    /**
     * Scoped to the host activity, so this fragment shares one GroupSettingsViewModel with the
     * activity and its other fragments; it is first created when viewModel is read.
     */
    private val viewModelLazy: Lazy<GroupSettingsViewModel> = groupViewModel()
    private val viewModel: GroupSettingsViewModel
        get() = viewModelLazy.value

    private var groupNameEdit: AppCompatEditText? = null
    /**
     * Changed only through setGroupName; the rename dialog prefills from it, and saveName sends
     * nothing when the trimmed entry equals it.
     */
    private var groupName: String = ""

    fun hideLeaveItem() {
        group_leave_group.visibility = View.GONE
        divider3.visibility = View.GONE
    }

    fun hideDeleteItem() {
        group_delete_group.visibility = View.GONE
        divider5.visibility = View.GONE
    }

    fun hideChangeNameItem() {
        group_change_name.visibility = View.GONE
        divider4.visibility = View.GONE
    }

    fun hideOpenForMembersItem() {
        group_open_for_members_item.visibility = View.GONE
        divider2.visibility = View.GONE
    }

    fun showOpenForMembersItem() {
        group_open_for_members_item.visibility = View.VISIBLE
        divider2.visibility = View.VISIBLE
    }

    fun showSettingsCategoryTitle() {
        moderator_functions_title.text = getText(R.string.group_settings_category_title)
    }

    fun showModeratorCategoryTitle() {
        moderator_functions_title.text = getText(R.string.group_moderator_category_title)
    }

    fun showLeaveItem() {
        group_leave_group.visibility = View.VISIBLE
        divider3.visibility = View.VISIBLE
    }

    fun showDeleteItem() {
        group_delete_group.visibility = View.VISIBLE
        divider5.visibility = View.VISIBLE
    }

    fun showChangeNameItem() {
        group_change_name.visibility = View.VISIBLE
        divider4.visibility = View.VISIBLE
    }

    fun setGroupName(name: String) {
        this.groupName = name
    }

    /**
     * Posted with a delay by showProgress; it touches progress_bar, so it must be removed before
     * the view goes away.
     */
    private val progressRunnable = Runnable {
        progress_bar.visibility = View.VISIBLE
    }

    private var handler: Handler? = null

    /**
     * Each call replaces any pending delayed show. Zero shows the bar at once; 500, for example,
     * shows it after half a second unless resetProgress runs first.
     */
    fun showProgress(timeoutMilliseconds: Int) {
        handler?.removeCallbacks(progressRunnable)
        if (timeoutMilliseconds == 0) {
            progress_bar.visibility = View.VISIBLE
        } else {
            val hnd = handler ?: Handler().also { handler = it }
            hnd.postDelayed(progressRunnable, timeoutMilliseconds.toLong())
        }
    }

    /**
     * The safe call lets this run even when the synthetic progress_bar lookup finds no view.
     */
    fun resetProgress() {
        progress_bar?.visibility = View.INVISIBLE
        handler?.removeCallbacks(progressRunnable)
        handler = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Keep the screen in portrait while the group settings are shown
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return inflater.inflate(R.layout.fragment_settings_group, container, false)
    }

    override fun onDestroyView() {
        // Cancel the delayed runnable so it cannot reach progress_bar after the view is gone, then
        // release the portrait lock set in onCreateView.
        handler?.removeCallbacks(progressRunnable)
        handler = null
        super.onDestroyView()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onStart() {
        super.onStart()
        // Without a GroupEntity under group_key, nothing is bound and the checkbox keeps its
        // layout state.
        val group = arguments?.getParcelable<GroupEntity>("group_key") ?: return
        viewModel.presenter.bindGroup(group)
        bindGroup(group)
    }

    private fun bindGroup(group: GroupEntity) {
        group_open_for_members_checkbox.apply {
            // The listener is detached while isChecked is set from the group, so showing the
            // stored value makes no presenter call; user toggles after re-attaching do.
            setOnCheckedChangeListener(null)
            isChecked = group.isOpen
            setOnCheckedChangeListener { _, checked ->
                setOpenForMembers(checked)
            }
        }
    }

    private fun setOpenForMembers(checked: Boolean) {
        if (checked) {
            viewModel.presenter.closeCurrentGroup()
        } else {
            viewModel.presenter.removeCurrentGroup()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        group_delete_group.onViewThrottledClick {
            showDeleteDialog()
        }

        group_leave_group.onViewThrottledClick {
            showLeaveDialog()
        }

        group_change_name.onViewThrottledClick {
            showRenameDialog()
        }

        // Each new view starts with the bar hidden and no pending show left from an earlier one.
        resetProgress()
    }

    private fun showLeaveDialog() {
        requireActivity().alert(
                getString(R.string.group_really_leave_group),
                "${getString(R.string.group_leave_this_group)}?") {
            // Only the positive button reaches the presenter; the negative one just closes the
            // dialog.
            positiveButton(android.R.string.yes) {
                confirmLeave()
            }
            negativeButton(android.R.string.no) {}
        }.show()
    }

    private fun showDeleteDialog() {
        requireActivity().alert(
                getString(R.string.group_really_delete_group),
                "${getString(R.string.group_delete_this_group)}?") {
            positiveButton(android.R.string.yes) {
                confirmDelete()
            }
            negativeButton(android.R.string.no) {}
        }.show()
    }

    private fun showRenameDialog() {
        val layInflater = LayoutInflater.from(context)
        val view = layInflater.inflate(R.layout.dialog_simple_string_change, null)

        val dialog = AlertDialog.Builder(requireContext())
                .setView(view)
                .setTitle(R.string.group_change_name)
                .setPositiveButton(R.string.group_change_name_button) { _: DialogInterface, _: Int -> saveName() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }.create()
        // Opens the soft keyboard together with the dialog so the name can be typed at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        groupNameEdit = view.findViewById<AppCompatEditText>(R.id.simple_string_edit_text)
                .apply {
                    setText(groupName)
                    text?.let {
                        setSelection(it.length)
                    }
                    // Done on the keyboard saves and closes the dialog itself, like the positive
                    // button; other actions return false and keep default handling.
                    setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            saveName()
                            dialog.dismiss()
                            true
                        } else {
                            false
                        }
                    }
                }
        dialog.show()
    }

    private fun saveName() {
        // For example, with groupName "Trip", the entry "  Trip " trims to "Trip", which is equal,
        // so no rename is sent; any other result, an empty one included, goes to the presenter.
        val newName = groupNameEdit?.text.toString().trim().let {
            if (it != groupName) it else null
        } ?: return
        viewModel.presenter.renameCurrentGroup(newName)
    }

    private fun confirmDelete() {
        viewModel.presenter.deleteCurrentGroup()
    }

    private fun confirmLeave() {
        viewModel.presenter.leaveCurrentGroup()
    }
}
