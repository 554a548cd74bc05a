/*
 * This screen lets the user type a seven-character code, look up the matching challenge through
 * the view model, review its name and member count, and then join it. The find button or the
 * keyboard Done action sends the code to joinWithCode. The view model answers on joinState, and
 * renderFindState either shows a spinner, a not-found message or the challenge panel. When the
 * lookup succeeds, showChallenge stores the challenge in selectedChallenge, and the join button
 * later hands that stored challenge to joinChallenge. Progress of the join itself comes back on
 * joinChallengeState and is drawn by renderJoinState.
 */
package com.jalvetix.balance.challenge

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.isDone
import com.jalvetix.balance.challenge.entity.isMember
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onThrottledClick
import timber.log.Timber

class JoinChallengeFragment : Fragment() {

    /**
     * Source of both observed LiveData streams and target of the lookup and join requests.
     */
    private val viewModel: ChallengeViewModel by fragmentChallengeViewModel()

    /**
     * Only showChallenge assigns this. If joinChallenge runs before a lookup has succeeded,
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedChallenge: ChallengeEntity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves it to the fragment machinery to add the view to
        // the container.
        return inflater.inflate(R.layout.fragment_challenge_join, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Submitting through this button and through the keyboard Done action both end in
        // submitJoinCode.
        requireView().findViewById<Button>(
            ResourceIds.challenge_find_button
        ).onThrottledClick { submitJoinCode() }

        requireView().findViewById<Button>(
            ResourceIds.challenge_join_button
        ).onThrottledClick { joinChallenge() }

        requireView().findViewById<TextInputEditText>(
            ResourceIds.challenge_join_code
        ).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                    // The find button is enabled only at exactly seven characters, so both 6 and 8
                    // characters leave it disabled.
                    setFindButtonEnabled(charSequence != null && charSequence.length == 7)
                }

                override fun afterTextChanged(editable: Editable?) {}
            })
            // Done with a seven-character code submits the lookup and returns true to consume the
            // action. Any other action or length returns false, so the default editor handling
            // still runs.
            setOnEditorActionListener { textView, i, _ ->
                if (i == EditorInfo.IME_ACTION_DONE && textView.text.length == 7) {
                    submitJoinCode()
                    true
                } else {
                    false
                }
            }
        }

        // The view starts with the find button shown but disabled, the challenge panel hidden and
        // the code field editable. This state is applied every time the view is created. INVISIBLE
        // keeps the hidden panel's layout space.
        setFindButtonEnabled(false)
        requireView().findViewById<Button>(ResourceIds.challenge_find_button)
            .visibility = View.VISIBLE

        requireView().findViewById<ConstraintLayout>(ResourceIds.challenge_info_container)
            .visibility = View.INVISIBLE

        requireView().findViewById<TextInputEditText>(
            ResourceIds.challenge_join_code
        ).isEnabled = true

        // Observing with viewLifecycleOwner stops the callbacks once the view is destroyed. This
        // matters because every renderer calls requireView.
        viewModel.joinState.observe(viewLifecycleOwner) {
            renderFindState(it)
        }
        viewModel.joinChallengeState.observe(viewLifecycleOwner) {
            renderJoinState(it)
        }

        viewModel.showAllChallenges()

        // Clears both spinners, in case a state left one visible.
        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Internal methods
    private fun renderJoinState(state: JoinState) {
        // Only Idle and Joining change the UI. Joined and Failed are only logged here.
        when (state) {
            is JoinState.Idle -> {
                hideProgress()
            }
            is JoinState.Joining -> showJoinLoading()
            else -> Timber.d("state = %s", state)
        }
    }

    /**
     * Error only hides the spinners. Empty also shows a message and re-enables the find button.
     */
    private fun renderFindState(state: ChallengeState) {
        when (state) {
            is ChallengeState.Loading -> showFindLoading()
            is ChallengeState.Loaded -> showChallenge(state.challenge)
            is ChallengeState.Error -> hideProgress()
            is ChallengeState.Empty -> showNotFound()
        }
    }

    /**
     * The button is looked up again on each call rather than cached.
     */
    private fun setFindButtonEnabled(enabled: Boolean) {
        val btn = requireView().findViewById<Button>(
            ResourceIds.challenge_find_button
        )
        btn.isEnabled = enabled
    }

    private fun joinChallenge() {
        viewModel.joinChallenge(selectedChallenge)
    }

    /**
     * Swaps the search UI for the challenge panel and disables the code field. The shown challenge
     * therefore stays tied to the code that found it.
     */
    private fun showChallenge(challenge: ChallengeEntity) {
        selectedChallenge = challenge

        hideProgress()
        requireView().findViewById<TextView>(
            ResourceIds.challenge_find_error
        ).apply {
            visibility = View.GONE
        }

        requireView().findViewById<Button>(
            ResourceIds.challenge_find_button
        ).apply {
            visibility = View.INVISIBLE
        }

        requireView().findViewById<ConstraintLayout>(
            ResourceIds.challenge_info_container
        ).apply {
            visibility = View.VISIBLE
        }

        requireView().findViewById<TextInputEditText>(
            ResourceIds.challenge_join_code
        ).apply {
            isEnabled = false
        }

        requireView().findViewById<TextView>(ResourceIds.challenge_name).apply {
            text = challenge.name
        }

        requireView().findViewById<TextView>(ResourceIds.challenge_number_of_members).apply {
            text = formatMemberCount(challenge.members.count())
        }

        // For a member, the button and the explanatory text switch to the go-to-challenge wording.
        // Both texts are only replaced on this path.
        if (challenge.isMember()) {
            requireView().findViewById<Button>(ResourceIds.challenge_join_button)
                .text = getString(R.string.challenge_join_goto_challenge)
            requireView().findViewById<TextView>(ResourceIds.challenge_joining_text)
                .text = getString(R.string.challenge_joining_already_member_text)
        }

        // A finished challenge cannot be joined or opened from here, even by an existing member.
        requireView().findViewById<Button>(ResourceIds.challenge_join_button)
            .isEnabled = !challenge.isDone()

        // This runs after the member branch, so for a finished challenge the done text overwrites
        // the already-member text.
        if (challenge.isDone()) {
            requireView().findViewById<TextView>(ResourceIds.challenge_joining_text)
                .text = getString(R.string.challenge_joining_challenge_done_text)
        }
    }

    /**
     * The find button is re-enabled so the user can correct the code and try again.
     */
    private fun showNotFound() {
        setFindButtonEnabled(true)
        showFindError(R.string.challenge_no_challenge_found)
    }

    private fun submitJoinCode() {
        hideKeyboard()
        // Disabled before the request so a second submit cannot start until a result or error
        // enables it again.
        setFindButtonEnabled(false)
        requireView().findViewById<TextInputEditText>(
            ResourceIds.challenge_join_code
        ).apply {
            viewModel.joinWithCode(text.toString())
        }
    }

    /**
     * Shows the small spinner tied to the find button and keeps the button disabled while the
     * lookup runs.
     */
    private fun showFindLoading() {
        setFindButtonEnabled(false)
        requireView().findViewById<ProgressBar>(
            ResourceIds.challenge_find_button_progress_bar
        ).visibility = View.VISIBLE
    }

    private fun showFindError(@StringRes errorRes: Int) {
        requireView().findViewById<TextView>(
            ResourceIds.challenge_find_error
        ).apply {
            hideProgress()

            // TextView's getText takes no argument, so this call resolves to the fragment's
            // resource lookup for errorRes.
            text = getText(errorRes)
            visibility = View.VISIBLE
            setFindButtonEnabled(true)
        }
    }

    private fun showJoinLoading() {
        // The join button is disabled while the join runs, and the main progress bar is shown.
        requireView().findViewById<Button>(ResourceIds.challenge_join_button).isEnabled = false
        requireView().findViewById<ProgressBar>(
            ResourceIds.progress_bar
        ).visibility = View.VISIBLE
    }

    /**
     * Hides both spinners, the join one and the find one. INVISIBLE keeps their layout space, so
     * nothing shifts around them.
     */
    fun hideProgress() {
        requireView().findViewById<ProgressBar>(
            ResourceIds.progress_bar
        ).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(
            ResourceIds.challenge_find_button_progress_bar
        ).visibility = View.INVISIBLE
    }

    /**
     * count picks the plural form and also fills the format argument. For example, 1 selects the
     * singular form and prints 1.
     */
    private fun formatMemberCount(count: Int) =
        resources.getQuantityString(R.plurals.challenge_number_of_members, count, count)
}
