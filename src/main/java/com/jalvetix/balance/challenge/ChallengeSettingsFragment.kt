/*
 * Shows the settings screen for the challenge selected in a ChallengeViewModel. It switches
 * between owner items (delete, rename) and member items (leave) as the selection changes. Each
 * action opens a dialog, and confirming calls the view model and shows the progress bar, which
 * stays until updateState or removeState report back through the observers. The rename dialog is
 * wired from helper objects that share one SaveNameAction, so Done on the keyboard and the
 * positive button save through the same path. challengeName caches the current name so an
 * unchanged name is not sent again.
 */
package com.jalvetix.balance.challenge

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.ui.onViewThrottledClick
import org.jetbrains.anko.alert

class ChallengeSettingsFragment : Fragment() {

    /**
     * Created only when a delayed progress show is requested, and dropped by hideProgress together
     * with any pending show.
     */
    private var handler: Handler? = null

    internal val viewModel: ChallengeViewModel by fragmentChallengeViewModel()

    /**
     * Last name applied from the selection. It seeds the rename dialog, and SaveNameAction
     * compares against it to skip unchanged saves.
     */
    internal var challengeName = ""

    private fun showModeratorCategoryTitle() {
        val categoryTitle: AppCompatTextView = requireView().findViewById(ResourceIds.moderator_functions_title)
        categoryTitle.text = getText(R.string.challenge_moderator_category_title)
    }

    private fun showSettingsCategoryTitle() {
        val categoryTitle: AppCompatTextView = requireView().findViewById(ResourceIds.moderator_functions_title)
        categoryTitle.text = getText(R.string.challenge_settings_category_title)
    }

    private fun showChangeNameItem() {
        val changeName: TextView = requireView().findViewById(ResourceIds.challenge_change_name)
        changeName.visibility = View.VISIBLE

        val divider = requireView().findViewById<View>(ResourceIds.divider4)
        divider.visibility = View.VISIBLE
    }

    private fun showDeleteItem() {
        val deleteChallenge: TextView = requireView().findViewById(ResourceIds.challenge_delete_challenge)
        deleteChallenge.visibility = View.VISIBLE

        val divider = requireView().findViewById<View>(ResourceIds.divider5)
        divider.visibility = View.VISIBLE
    }

    private fun showLeaveItem() {
        val leaveChallenge: TextView = requireView().findViewById(ResourceIds.challenge_leave_challenge)
        leaveChallenge.visibility = View.VISIBLE

        val divider = requireView().findViewById<View>(ResourceIds.divider3)
        divider.visibility = View.VISIBLE
    }

    /**
     * Kept as one instance so removeCallbacks can cancel a pending delayed show.
     */
    private val showProgressRunnable = Runnable { requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.VISIBLE }

    /**
     * Any earlier pending show is cancelled first, so only the latest request fires. A zero delay
     * shows the bar at once; otherwise the show is posted, e.g. 300 shows it after 300 ms unless
     * hideProgress runs first.
     */
    private fun showProgress(delayMillis: Int) {
        handler?.removeCallbacks(showProgressRunnable)
        if (delayMillis == 0) {
            requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.VISIBLE
        } else {
            if (handler == null) {
                handler = Handler()
            }
            handler?.postDelayed(showProgressRunnable, delayMillis.toLong())
        }
    }

    /**
     * A null selection changes nothing and leaves the items as last shown. The open-for-members
     * item is hidden in both branches; owners get delete and rename, others get leave, each with
     * its divider.
     */
    private fun applyChallenge(challenge: ChallengeEntity?) {
        if (challenge != null) {
            challengeName = challenge.name
            if (challenge.owner) {
                showModeratorCategoryTitle()
                showDeleteItem()
                showChangeNameItem()
                hideOpenForMembersItem()
                hideLeaveItem()
            } else {
                showSettingsCategoryTitle()
                hideDeleteItem()
                hideChangeNameItem()
                hideOpenForMembersItem()
                showLeaveItem()
            }
        }
    }

    /**
     * Builds the rename dialog from a custom layout, fills it with challengeName and puts the
     * cursor after its last character.
     */
    private fun showChangeNameDialog() {
        val alertInflater: LayoutInflater = LayoutInflater.from(context)
        val view = alertInflater.inflate(R.layout.dialog_challenge_name_change, null)
        val textView = view.findViewById<AppCompatEditText>(R.id.challenge_name_string_edit_text)
        val warning = view.findViewById<TextView>(R.id.challenge_name_length_warning)

        // Shared by the positive button and the keyboard Done action, so both save the same way.
        val saveAction = SaveNameAction(this, textView)

        val dialog = AlertDialog.Builder(requireContext())
                .setView(view)
                .setTitle(R.string.challenge_change_name)
                .setPositiveButton(R.string.challenge_change_name_button, SaveNameClickListener(saveAction))
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .create()

        val setPositiveEnabled = PositiveButtonToggle(dialog)

        textView.setText(challengeName)
        textView.text?.let { textView.setSelection(it.length) }

        textView.setOnEditorActionListener(ChallengeNameEditorAction(saveAction, dialog))

        // Gaining focus disables the positive button until the text watcher enables it again on
        // the next edit.
        textView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setPositiveEnabled(false)
            }
        }

        // A length over 48 shows the warning but keeps the button enabled, e.g. at 50 characters;
        // only an empty field disables it, so an over-long name can still be saved.
        textView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                // Warn once the name is longer than 48 characters
                warning.visibility = if (length > 48) View.VISIBLE else View.INVISIBLE
                setPositiveEnabled(length > 0)
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        // Asks for the soft keyboard to open together with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    /**
     * Only Started hides the progress shown by a leave or delete confirmation; other events leave
     * it as it is.
     */
    private fun handleNavEvent(event: ChallengeEvent) {
        if (event is ChallengeEvent.Started) {
            hideProgress()
        }
    }

    /**
     * Cleared shows progress at once; every other selection state hides it.
     */
    private fun handleStatusEvent(status: ChallengeSelection) {
        if (status is ChallengeSelection.Cleared) {
            showProgress(0)
        } else {
            hideProgress()
        }
    }

    private fun hideChangeNameItem() {
        val changeName: TextView = requireView().findViewById(ResourceIds.challenge_change_name)
        changeName.visibility = View.GONE

        val divider = requireView().findViewById<View>(ResourceIds.divider4)
        divider.visibility = View.GONE
    }

    private fun hideDeleteItem() {
        val deleteChallenge: TextView = requireView().findViewById(ResourceIds.challenge_delete_challenge)
        deleteChallenge.visibility = View.GONE

        val divider = requireView().findViewById<View>(ResourceIds.divider5)
        divider.visibility = View.GONE
    }

    private fun hideLeaveItem() {
        val leaveChallenge: TextView = requireView().findViewById(ResourceIds.challenge_leave_challenge)
        leaveChallenge.visibility = View.GONE

        val divider = requireView().findViewById<View>(ResourceIds.divider3)
        divider.visibility = View.GONE
    }

    private fun hideOpenForMembersItem() {
        val openForMembersItem: ConstraintLayout = requireView().findViewById(ResourceIds.challenge_open_for_members_item)
        openForMembersItem.visibility = View.GONE

        val divider = requireView().findViewById<View>(ResourceIds.divider2)
        divider.visibility = View.GONE
    }

    /**
     * Also cancels any pending delayed show and drops the handler, so a later delayed show starts
     * on a new Handler.
     */
    private fun hideProgress() {
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.INVISIBLE
        handler?.removeCallbacks(showProgressRunnable)
        handler = null
    }

    private fun showLeaveDialog() {
        // The question mark is added in code rather than taken from the string resource.
        val title = getString(R.string.challenge_leave_this_challenge) + "?"
        val message = getString(R.string.challenge_really_leave_challenge)
        // Confirming shows progress at once and asks the view model to remove the selection; the
        // no button runs nothing extra.
        requireActivity().alert(message, title) {
            positiveButton(android.R.string.yes) {
                showProgress(0)
                viewModel.removeSelected()
            }
            negativeButton(android.R.string.no, NoOpDialogDismiss)
        }.show()
    }

    private fun showDeleteDialog() {
        val title = getString(R.string.challenge_delete_this_challenge) + "?"
        val message = getString(R.string.challenge_really_delete_challenge)
        // Same flow as the leave dialog, but confirming calls deleteSelected.
        requireActivity().alert(message, title) {
            positiveButton(android.R.string.yes) {
                showProgress(0)
                viewModel.deleteSelected()
            }
            negativeButton(android.R.string.no, NoOpDialogCancel)
        }.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Locks the hosting activity to portrait each time this view is created.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return inflater.inflate(R.layout.fragment_settings_challenge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val deleteChallenge: TextView = requireView().findViewById(ResourceIds.challenge_delete_challenge)
        deleteChallenge.onViewThrottledClick { showDeleteDialog() }

        val leaveChallenge: TextView = requireView().findViewById(ResourceIds.challenge_leave_challenge)
        leaveChallenge.onViewThrottledClick { showLeaveDialog() }

        val changeNameItem: TextView = requireView().findViewById(ResourceIds.challenge_change_name)
        changeNameItem.onViewThrottledClick { showChangeNameDialog() }

        // The observers use viewLifecycleOwner, so they stop with this view and are not added
        // twice when the view is recreated.
        viewModel.selectedChallenge.observe(viewLifecycleOwner, Observer { challenge -> applyChallenge(challenge) })

        viewModel.updateState.observe(viewLifecycleOwner, Observer { status -> handleStatusEvent(status) })
        viewModel.removeState.observe(viewLifecycleOwner, Observer { event -> handleNavEvent(event) })

        // The bar starts hidden; it appears only after a confirmation or a Cleared update.
        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
