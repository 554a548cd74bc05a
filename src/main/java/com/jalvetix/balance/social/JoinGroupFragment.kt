/*
 * Lets the user enter a seven-character join code, look up that group, and then join it. The find
 * button and the keyboard's done action send the code to the presenter taken from the view model.
 * Results arrive through showGroup/showGroupInfo or showJoinError/onGroupNotFound. These switch
 * the screen between the find state (code editable, find button shown) and the join state (code
 * locked, group details shown). groupId carries the found group's join code from the lookup step
 * to the join step.
 */
package com.jalvetix.balance.social

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import com.jalvetix.balance.R
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import kotlinx.android.synthetic.main.fragment_group_join.*
import timber.log.Timber

class JoinGroupFragment : TaggedFragment("group_join") {

    private val viewModel by groupViewModel()

    /**
     * Set to the shown group's joinCode in showGroupInfo and sent by joinGroup. It stays empty
     * until a group has been shown.
     */
    private var groupId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Locks this screen to portrait before its layout is inflated.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return inflater.inflate(R.layout.fragment_group_join, container, false)
    }

    override fun onResume() {
        super.onResume()
        // reset to the initial find state
        group_find_button.visibility = View.VISIBLE
        group_info_container.visibility = View.INVISIBLE
        // Undoes the field lock that showGroupInfo applies, so a returning user can type a new
        // code. The error text and the group fields are left as they were.
        group_join_code.isEnabled = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find submits the typed code and join sends groupId. Both use onViewThrottledClick rather
        // than a plain click listener.
        group_find_button.onViewThrottledClick(onClick = { submitJoinCode() })
        group_join_button.onViewThrottledClick(onClick = { joinGroup() })

        // enable the find button once the join code has 7 characters
        group_join_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enables the button only for an exact length, and a null text counts as
                // incomplete. For example, 6 characters disable it, 7 enable it, and 8 disable it
                // again.
                group_find_button.isEnabled = s?.length == 7
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // find the group when the done action is pressed with a complete code
        group_join_code.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Only a complete code submits and consumes the action. Otherwise false is
                // returned, so the editor's default handling still runs.
                if (v.text.length == 7) {
                    submitJoinCode()
                    return@setOnEditorActionListener true
                }
            }

            false
        }
        // Starts disabled because the watcher runs only on later edits.
        group_find_button.isEnabled = false
        hideProgress()
    }

    private fun formatMemberCount(count: Int): String {
        // Picks the plural form for count and puts the number in front. For example, a count of 3
        // gives "3 " followed by the plural text for 3.
        val memberNames = resources.getQuantityString(R.plurals.group_number_of_members, count)
        return "$count $memberNames"
    }

    private fun setFindButtonEnabled(enabled: Boolean) {
        group_find_button.isEnabled = enabled
    }

    /**
     * Hides both the page spinner and the find-button spinner. Both result paths, showGroupInfo
     * and showErrorMessage, call this first.
     */
    fun hideProgress() {
        progress_bar.visibility = View.INVISIBLE
        group_find_button_progress_bar.visibility = View.INVISIBLE
    }

    fun showProgress() {
        progress_bar.visibility = View.VISIBLE
    }

    private fun showFindProgress() {
        group_find_button_progress_bar.visibility = View.VISIBLE
    }

    /**
     * Returns to the find state after a failed lookup. The spinners are hidden, the message is
     * shown, and find is re-enabled so the same code can be sent again.
     */
    private fun showErrorMessage(@StringRes textId: Int) {
        hideProgress()
        group_find_error.text = getText(textId)
        group_find_error.visibility = View.VISIBLE
        setFindButtonEnabled(true)
    }

    /**
     * Switches to the join state. The find button is hidden and the code field is locked, so the
     * shown group stays tied to the code that found it. A closed group shows the closed text in
     * place of the join button.
     */
    fun showGroupInfo(group: GroupEntity) {
        groupId = group.joinCode
        hideProgress()
        group_find_error.visibility = View.GONE
        group_find_button.visibility = View.INVISIBLE
        group_info_container.visibility = View.VISIBLE
        group_join_code.isEnabled = false
        group_name.text = group.name
        group_number_of_members.text = formatMemberCount(group.members.size)
        group_closed_text.visibility = if (group.isOpen) View.INVISIBLE else View.VISIBLE
        group_join_button.visibility = if (group.isOpen) View.VISIBLE else View.INVISIBLE
    }

    // The names the group screen calls the two results by
    fun showGroup(group: GroupEntity) = showGroupInfo(group)
    fun showJoinError(joinCode: String) = onGroupNotFound(joinCode)

    fun onGroupNotFound(joinCode: String) {
        showErrorMessage(R.string.group_no_group_found)
        // Logs the join code that failed at debug level.
        Timber.d("group with joincode = %s not found", joinCode)
    }

    /**
     * Find is disabled before the request so that a second lookup cannot start. It comes back
     * through showErrorMessage on failure, or is hidden by showGroupInfo on success.
     */
    private fun submitJoinCode() {
        hideKeyboard()
        showFindProgress()
        setFindButtonEnabled(false)
        viewModel.getPresenter().findGroupByJoinCode(group_join_code.text.toString())
    }

    private fun joinGroup() {
        // Shows the page spinner, which stays visible until a later hideProgress call.
        showProgress()
        viewModel.getPresenter().joinGroup(groupId)
    }

}
