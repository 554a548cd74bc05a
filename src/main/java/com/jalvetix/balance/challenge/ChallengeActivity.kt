/*
 * Hosts the challenge screens in main_container. On creation it opens one starting fragment,
 * chosen by whichever intent extra is present, then swaps fragments as view-model states arrive.
 * The toolbar's back and close buttons both go through handleBackPress, and BusCommand values from
 * challengeResults toggle those buttons or start a share. exitAnim is shared state: every
 * replaceFragment or showChallenge records the animation that finishWithAnimation later hands to
 * overridePendingTransition.
 */
package com.jalvetix.balance.challenge

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.ui.PickerMode
import com.jalvetix.balance.ui.addFragment
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onThrottledClick
import com.jalvetix.balance.ui.showErrorSnackbar
import com.jalvetix.balance.ui.showFragment
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_challenge.*

class ChallengeActivity : AppCompatActivity() {
    private val viewModel by activityChallengeViewModel()

    // Holds the challengeResults subscription so onDestroy can dispose it.
    private var disposable: Disposable? = null
    // Stays 0 until a fragment is shown, and an animation resource of 0 means the exit has no
    // animation.
    private var exitAnim: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_challenge)

        window.statusBarColor = ContextCompat.getColor(this, R.color.account_background)

        // Back and close share handleBackPress, so close pops a fragment rather than finishing
        // while more than one back stack entry exists.
        navigation_back_view_button.onThrottledClick {
            handleBackPress()
        }

        close_view_button.onThrottledClick {
            handleBackPress()
        }

        settings_view_button.onThrottledClick {
            showSettingsFragment()
        }

        // Each emitted BusCommand is routed through handleBus until onDestroy disposes the
        // subscription.
        disposable = viewModel.challengeResults.subscribe({ result -> handleBus(result) })

        // Keys are checked in this order and only the first match opens a fragment. Clearing the
        // extras afterwards means a later read of this intent finds none of these keys.
        if (intent.hasExtra("challenge_start_from_template_key")) {
            // If the template extra is present but unreadable, nothing opens and the extras are
            // left in place.
            intent.getParcelableExtra<ChallengeEntity>("challenge_start_from_template_key")?.let { challenge ->
                openChallengeFromTemplate(challenge)
                intent.replaceExtras(Bundle())
            }
        } else if (intent.hasExtra("challenge_create_key")) {
            openCreateChallenge()
            intent.replaceExtras(Bundle())
        } else if (intent.hasExtra("challenge_join_key")) {
            openJoinChallenge()
            intent.replaceExtras(Bundle())
        } else if (intent.hasExtra("challenge_details_key")) {
            // The challenge is put into the view model before the details fragment is shown.
            intent.getParcelableExtra<ChallengeEntity>("challenge_details_key").let { viewModel.selectChallenge(it) }
            openChallengeDetails()
            intent.replaceExtras(Bundle())
        }

        // Every back stack change recomputes the title from the fragments that remain.
        supportFragmentManager.let { fragmentManager ->
            fragmentManager.addOnBackStackChangedListener {
                updateTitle(fragmentManager.fragments)
            }
        }

        // Each pending action is offered as a snackbar whose button runs that action.
        viewModel.pendingAction.observe(this, Observer { action: () -> Unit ->
            createSnackbar(action)
        })

        // Join, finish and start states that carry a challenge lead to showChallenge, while a
        // remove Reset or a delete Close finishes the activity.
        viewModel.joinChallengeState.observe(this, Observer { handleJoinState(it) })

        viewModel.removeState.observe(this, Observer { handleRemoveState(it) })

        viewModel.finishState.observe(this, Observer { handleFinishState(it) })

        viewModel.startState.observe(this, Observer { handleStartState(it) })

        viewModel.deleteState.observe(this, Observer { handleDeleteState(it) })
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    // With more than one entry the top one is popped, otherwise the activity finishes. For
    // example, a count of 2 pops back one level and a count of 1 closes the screen.
    private fun handleBackPress() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 1) {
            // The keyboard is hidden before the pop so it does not stay open over the screen that
            // is revealed.
            hideKeyboard(this.window.decorView.rootView)
            fragmentManager.popBackStack()
        } else {
            finishWithAnimation()
        }
    }

    private fun showSettingsFragment() {
        // The settings button stays hidden while settings is on screen and returns through
        // updateTitle when the details fragment is first again.
        hideSettingsButton()
        addFragment(
            fragment = ChallengeSettingsFragment(),
            containerId = R.id.main_container,
            tag = ChallengeSettingsFragment::class.java.name
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    // Only the first fragment decides the title. The details fragment clears the text and brings
    // back settings, and an unlisted type leaves the current title unchanged.
    private fun updateTitle(fragments: List<Fragment>) {
        when (fragments.firstOrNull()) {
            is ChallengeDetailsFragment -> {
                challenge_title.text = ""
                showSettingsButton()
            }
            is ChallengeStartFragment -> challenge_title.text = getString(R.string.challenge_start_challenge_title)
            is JoinChallengeFragment -> challenge_title.text = getString(R.string.challenge_join_challenge_title)
            is CreateChallengeFragment -> challenge_title.text = getString(R.string.challenge_create_challenge_title)
        }
    }

    private fun handleJoinState(state: JoinState) {
        if (state is JoinState.Joined) {
            showChallenge(state.challenge)
        }
    }

    private fun handleRemoveState(state: ChallengeEvent) {
        if (state is ChallengeEvent.Reset) {
            finishWithAnimation()
        }
    }

    private fun handleStartState(state: ChallengeNavigation) {
        if (state is ChallengeNavigation.OpenChallenge) {
            showChallenge(state.challenge)
        }
    }

    private fun handleFinishState(state: ChallengeUiEvent) {
        if (state is ChallengeUiEvent.ChallengeLoaded) {
            showChallenge(state.challenge)
        }
    }

    private fun handleDeleteState(state: CreateChallengeEvent) {
        if (state is CreateChallengeEvent.Close) {
            finishWithAnimation()
        }
    }

    private fun openCreateChallenge() {
        replaceFragment(CreateChallengeFragment(), R.anim.activity_slide_to_bottom)
    }

    private fun openJoinChallenge() {
        replaceFragment(JoinChallengeFragment(), R.anim.activity_slide_to_bottom)
    }

    private fun openChallengeFromTemplate(challenge: ChallengeEntity) {
        viewModel.requestStart(challenge)
        replaceFragment(ChallengeStartFragment(), R.anim.activity_slide_to_bottom)
    }

    // The current back stack entry is popped before details opens, so going back from details does
    // not return to the join, start or create screen that produced the challenge.
    private fun showChallenge(challenge: ChallengeEntity) {
        viewModel.selectChallenge(challenge)
        exitAnim = R.anim.activity_slide_to_right
        supportFragmentManager.popBackStack()
        openChallengeDetails()
    }

    private fun openChallengeDetails() {
        showSettingsButton()
        replaceFragment(ChallengeDetailsFragment(), R.anim.activity_slide_to_right, PickerMode.Details)
    }

    // exitAnim is stored after the fragment is shown, so the most recent screen decides how the
    // activity leaves.
    private fun replaceFragment(fragment: Fragment, exitAnim: Int, mode: PickerMode = PickerMode.Default) {
        showFragment(
            containerId = R.id.main_container,
            fragment = fragment,
            mode = mode
        )
        this.exitAnim = exitAnim
    }

    private fun finishWithAnimation() {
        // Calling overridePendingTransition right after finish gives no enter animation for the
        // screen underneath and uses the recorded exitAnim for this one.
        finish()
        overridePendingTransition(0, exitAnim)
    }

    // Close and back are exclusive: each of these two methods shows one and hides the other.
    private fun showCloseButton() {
        close_view_button.visibility = View.VISIBLE
        navigation_back_view_button.visibility = View.GONE
    }

    private fun showBackButton() {
        close_view_button.visibility = View.GONE
        navigation_back_view_button.visibility = View.VISIBLE
    }

    // Showing settings also hides close but leaves the back button's visibility as it was.
    private fun showSettingsButton() {
        settings_view_button.visibility = View.VISIBLE
        close_view_button.visibility = View.GONE
    }

    private fun hideSettingsButton() {
        settings_view_button.visibility = View.GONE
    }

    private fun handleBus(message: BusCommand) {
        when (message) {
            is BusCommand.Share -> shareChallenge()
            is BusCommand.Close -> showCloseButton()
            is BusCommand.NavigateBack -> showBackButton()
        }
    }

    private fun shareChallenge() {
        // Sharing happens only when a challenge is selected and has a join code; otherwise the
        // command does nothing.
        viewModel.selectedChallenge.value?.joinCode?.let { code ->
            val sendIntent: Intent = Intent().apply {
                // A plain-text ACTION_SEND is wrapped in a chooser so the user picks the target
                // app.
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, createShareMessage(code))
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.challenge_share_message_subject))
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.challenge_share_group_title))
            startActivity(shareIntent)
        }
    }

    private fun createShareMessage(code: String): String {
        return String.format("%s %s\n\n%s", getString(R.string.challenge_share_message), code, "")
    }

    private fun createSnackbar(action: () -> Unit): Snackbar {
        return main_container.showErrorSnackbar(action)
    }
}
