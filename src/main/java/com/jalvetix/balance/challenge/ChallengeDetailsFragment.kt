/*
 * Shows one challenge's details: name, category, join code, time left, progress bar, goal status
 * and a sorted member list, plus copy, invite and swipe-to-refresh actions. In onViewCreated the
 * fragment wires the views and the member adapter, then observes six ChallengeViewModel LiveData
 * streams. Most of those streams end in displayChallenge, which redraws the whole screen from one
 * ChallengeEntity and records its join code for the copy action. The refreshing flag ties
 * swipe-to-refresh to the join-state handler, so a refresh started by a swipe does not also show
 * the central progress bar.
 */
package com.jalvetix.balance.challenge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.ChallengeMemberEntity
import com.jalvetix.balance.challenge.entity.durationDays
import com.jalvetix.balance.challenge.entity.endTimeDateString
import com.jalvetix.balance.challenge.entity.isDone
import com.jalvetix.balance.challenge.entity.isGoalReached
import com.jalvetix.balance.challenge.entity.isNotDone
import com.jalvetix.balance.challenge.entity.startTimeDateString
import com.jalvetix.balance.challenge.entity.timeLeftHours
import com.jalvetix.balance.challenge.entity.timeLeftMinutes
import com.jalvetix.balance.ui.asHoursText
import com.jalvetix.balance.ui.asMinutesText
import com.jalvetix.balance.ui.dpToPx
import com.jalvetix.balance.ui.formatWith
import com.jalvetix.balance.ui.onViewClick
import com.jalvetix.balance.ui.onViewLongClick
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.showSnackbarMessage
import timber.log.Timber

class ChallengeDetailsFragment : Fragment() {
    /**
     * Set only by displayChallenge; copyJoinCode reads it, so a copy before any challenge has been
     * displayed throws UninitializedPropertyAccessException.
     */
    private lateinit var joinCode: String
    /**
     * True from a swipe refresh until the next non-Loading join state, which keeps Loading from
     * showing a second spinner.
     */
    private var refreshing = false
    /**
     * Created in onViewCreated; displayChallenge updates it through a safe call, so member data is
     * only applied once it exists.
     */
    private var memberAdapter: MemberAdapter? = null
    private val viewModel: ChallengeViewModel by fragmentChallengeViewModel()

    /**
     * Puts the last displayed join code on the clipboard as plain text labelled "joincode", then
     * confirms with a snackbar attached to the activity's root view.
     */
    private fun copyJoinCode() {
        val clipboard: ClipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip = ClipData.newPlainText("joincode", joinCode)
        showSnackbarMessage(requireActivity().window.decorView.rootView, getString(R.string.group_join_code_copied))
    }

    /**
     * Marks the refresh as swipe-driven before asking the view model to rejoin, so handleJoinState
     * can tell it apart from an ordinary load.
     */
    private fun startRefresh() {
        refreshing = true
        viewModel.rejoinSelected()
    }

    private fun showProgress() {
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.VISIBLE
    }

    /**
     * Sorts ascending by value, then reverses for positive categories so the highest value comes
     * first; members with equal values stay in list order ascending and in reverse order when
     * flipped.
     */
    private fun sortedMembers(members: List<ChallengeMemberEntity>, category: ChallengeType): List<ChallengeMemberEntity> {
        val uniqueMembers = members.sortedWith(MemberComparator())
        return if (category.isPositive()) uniqueMembers.reversed() else uniqueMembers
    }

    private class MemberComparator : Comparator<ChallengeMemberEntity> {
        override fun compare(o1: ChallengeMemberEntity, o2: ChallengeMemberEntity): Int {
            return compareValues(o1.value, o2.value)
        }
    }

    /**
     * A one-day challenge shows only its start date. Longer ones show a start–end range, with the
     * day count added only when challengeInfo is non-empty. When start and end share a month the
     * start is cut to the "d" pattern, giving for example "3" followed by the full end date.
     */
    private fun formatChallengeTime(challenge: ChallengeEntity): String {
        val duration = challenge.durationDays
        return when {
            duration == 1 -> challenge.startTimeDateString

            else -> {
                val startDateString = if (challenge.startTime.month == challenge.endTime.month) {
                    challenge.startTime.formatWith("d")
                } else {
                    challenge.startTimeDateString
                }
                if (challenge.challengeInfo.isEmpty()) resources.getString(R.string.challenge_duration, startDateString, challenge.endTimeDateString)
                else resources.getString(R.string.challenge_duration_days, duration, startDateString, challenge.endTimeDateString)
            }
        }
    }

    /**
     * Clears both the flag and the swipe spinner; called on every non-Loading join state.
     */
    private fun hideRefresh() {
        refreshing = false
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.challenge_details_swipe_container).isRefreshing = false
    }

    /**
     * Observer entry points; each forwards its value to the matching handle* method.
     */
    private fun bindChallenge(challenge: ChallengeEntity) {
        displayChallenge(challenge)
    }

    private fun bindLoadState(state: ChallengeUiEvent) {
        handleCreateState(state)
    }

    private fun bindUiState(state: ChallengeState) {
        handleJoinState(state)
    }

    private fun bindChallengeUpdate(challenge: JoinState) {
        handleJoinChallengeState(challenge)
    }

    private fun bindStartEvent(start: ChallengeNavigation) {
        handleStartState(start)
    }

    private fun bindCompleteEvent(complete: ChallengeSelection) {
        handleCompleteState(complete)
    }

    private fun onInviteClick() {
        inviteUsers()
    }

    private fun onCopyClick() {
        copyJoinCode()
    }

    private fun onRefreshClick() {
        startRefresh()
    }

    /**
     * Passes the fragment context, which may be null; the inset calculator then falls back to 0.
     */
    private fun createDivider() = DividerDecoration(context, AppCompatResources.getDrawable(requireContext(), R.drawable.history_item_divider))

    /**
     * Redraws every part of the screen from the challenge and always sets both visibility states,
     * so it can be called again with any newer challenge without leftovers from the previous one.
     */
    private fun displayChallenge(challenge: ChallengeEntity) {
        Timber.d("displayChallenge(%s)", challenge)
        joinCode = challenge.joinCode

        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_join_code).text = challenge.joinCode
        // The join code, its title and the copy icon are shown only while the challenge is not
        // done.
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_join_code).visibility = if (challenge.isNotDone()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_join_code_title).visibility = if (challenge.isNotDone()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatImageView>(ResourceIds.copy_join_code_to_clipboard).visibility = if (challenge.isNotDone()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_name).text = challenge.name
        requireView().findViewById<AppCompatImageView>(ResourceIds.challenge_category_icon).setImageDrawable(ChallengeViewModel.getCategoryIcon(requireContext(), challenge.category))
        // An empty challengeInfo is replaced by generated item text that includes the start date.
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_info).text = challenge.challengeInfo.ifEmpty { ChallengeViewModel.getItemText(requireContext(), challenge, showStartDate = true) }
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_reward).text = challenge.reward

        // Done challenges swap the time-left and live value fields for one final progress text;
        // running ones show the reverse set.
        if (challenge.isDone) {
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_time_left_title).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_time_left).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_value).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_finished_value).apply {
                visibility = View.VISIBLE
                text = ChallengeViewModel.getItemProgressText(requireContext(), challenge)
            }
        } else {
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_time_left).text = formatTimeLeft(requireContext(), challenge)
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_value).text = ChallengeViewModel.getProgressText(requireContext(), challenge)
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_time_left_title).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_time_left).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_value).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_finished_value).visibility = View.GONE
        }

        val members = challenge.members.size
        if (challenge.isGoalReached) {
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_done_emoji).apply {
                visibility = View.VISIBLE
                text = getString(R.string.challenge_reached_emoji)
            }
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_done_status).apply {
                visibility = View.VISIBLE
                // The member count is both the plural quantity and the format argument, so one
                // member and several members pick different wordings.
                text = this@ChallengeDetailsFragment.resources.getQuantityString(R.plurals.challenge_reached_text, members, members)
            }
        } else {
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_done_emoji).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_done_status).visibility = View.GONE
        }

        requireView().findViewById<LinearProgressIndicator>(ResourceIds.challenge_progress).max = challenge.goal
        // At least 1% of the goal is shown as progress
        val minimumProgress = challenge.goal / 100
        requireView().findViewById<LinearProgressIndicator>(ResourceIds.challenge_progress).progress = if (challenge.value >= minimumProgress) challenge.value else minimumProgress
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_time).text = formatChallengeTime(challenge)

        requireView().findViewById<ConstraintLayout>(ResourceIds.challenge_container).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), ChallengeViewModel.getCategoryColor(challenge.category)))

        // With no members the list becomes INVISIBLE, so it keeps its layout space; otherwise the
        // adapter gets the category, the sorted members and value images before the list is shown.
        requireView().findViewById<RecyclerView>(ResourceIds.challenge_member_list).visibility = if (challenge.members.isEmpty()) View.INVISIBLE else {
            memberAdapter?.apply {
                setCategory(challenge.category)
                setMembers(sortedMembers(challenge.members, challenge.category))
                setShowValueImages(true)
            }
            View.VISIBLE
        }
        requireView().findViewById<AppCompatButton>(ResourceIds.invite_users).visibility = if (challenge.isNotDone()) View.VISIBLE else View.GONE
    }

    /**
     * Under 24 hours left the text is in minutes, otherwise in hours; for example 5 hours left is
     * shown in minutes.
     */
    private fun formatTimeLeft(context: Context, challenge: ChallengeEntity): CharSequence {
        return when {
            challenge.isDone -> "0"
            challenge.timeLeftHours < 24 -> context.asMinutesText(challenge.timeLeftMinutes.toInt())
            else -> context.asHoursText(challenge.timeLeftHours.toInt())
        }
    }

    /**
     * Only ChallengeLoaded redraws; every other create event is ignored here.
     */
    private fun handleCreateState(state: ChallengeUiEvent) {
        when (state) {
            is ChallengeUiEvent.ChallengeLoaded -> this@ChallengeDetailsFragment.displayChallenge(state.challenge)
            else -> Unit
        }
    }

    /**
     * Loading shows the central progress bar only when no swipe refresh is running. Loaded clears
     * both indicators and hands the challenge to selectChallenge, and any other state just clears
     * them.
     */
    private fun handleJoinState(state: ChallengeState) {
        when (state) {
            is ChallengeState.Loading -> {
                if (!refreshing) showProgress()
            }

            is ChallengeState.Loaded -> {
                hideRefresh()
                hideProgress()
                this@ChallengeDetailsFragment.viewModel.selectChallenge(state.challenge)
            }

            else -> {
                hideRefresh()
                hideProgress()
            }
        }
    }

    private fun handleJoinChallengeState(challengeUpdate: JoinState) {
        when (challengeUpdate) {
            is JoinState.Joined -> displayChallenge(challengeUpdate.challenge)
            else -> Unit
        }
    }

    /**
     * OpenChallenge reveals the started banner, hidden in onViewCreated, before redrawing; nothing
     * here hides it again.
     */
    private fun handleStartState(start: ChallengeNavigation) {
        when (start) {
            is ChallengeNavigation.OpenChallenge -> {
                requireView().findViewById<ConstraintLayout>(ResourceIds.challenge_started_container).visibility = View.VISIBLE
                this@ChallengeDetailsFragment.displayChallenge(start.challenge)
            }
            else -> Unit
        }
    }

    private fun handleCompleteState(start: ChallengeSelection) {
        when (start) {
            is ChallengeSelection.Selected -> this@ChallengeDetailsFragment.displayChallenge(start.challenge)
            else -> Unit
        }
    }

    private fun hideProgress() {
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.GONE
    }

    private fun inviteUsers() {
        viewModel.showOpenChallenges()
    }

    /**
     * Draws its own drawable below each member row, from a 16 dp left inset to the list's right
     * padding edge. A null drawable draws nothing.
     */
    private class DividerDecoration(context: Context?, private val divider: Drawable?) : DividerItemDecoration(context, RecyclerView.VERTICAL) {
        /**
         * Lazy, so the dp-to-pixel conversion runs on the first draw and then reuses the value.
         */
        private val inset: Int by lazy { DividerInsetCalculator(context).computeInset() }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            divider ?: return
            val left = inset
            val right = parent.width - parent.paddingRight
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                child ?: continue
                val holder = parent.getChildViewHolder(child)
                // Rows that are not member view holders get no divider.
                if (holder !is MemberAdapter.MemberViewHolder) continue
                val params = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts at the child's bottom plus its bottom margin and is as tall
                // as the drawable's intrinsic height.
                val top = child.bottom + params.bottomMargin
                val bottom = top + divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }

        private class DividerInsetCalculator(private val context: Context?) {
            fun computeInset(): Int {
                // Without a context the inset is 0, and the divider then starts at the list's left
                // edge.
                val density = context?.resources?.displayMetrics ?: return 0
                return dpToPx(16, density)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_challenge_details, container, false)
    }

    /**
     * Listeners, the adapter and the started-banner state are set before the observers register,
     * so the first delivered challenge finds the adapter ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(ResourceIds.challenge_join_code).onViewLongClick { onCopyClick() }
        requireView().findViewById<AppCompatImageView>(ResourceIds.copy_join_code_to_clipboard).onViewClick { onCopyClick() }

        memberAdapter = MemberAdapter()
        requireView().findViewById<RecyclerView>(ResourceIds.challenge_member_list).apply {
            setHasFixedSize(true)
            addItemDecoration(createDivider())
            // Zero change duration and no change animations make member rows update in place when
            // setMembers replaces the list.
            itemAnimator?.changeDuration = 0L
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            layoutManager = LinearLayoutManager(context)
            adapter = memberAdapter
        }

        // Throttled, so rapid taps do not open the invite flow repeatedly.
        requireView().findViewById<AppCompatButton>(ResourceIds.invite_users).onViewThrottledClick { onInviteClick() }
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.challenge_details_swipe_container).setOnRefreshListener {
            onRefreshClick()
        }
        requireView().findViewById<ConstraintLayout>(ResourceIds.challenge_started_container).visibility = View.GONE

        // A null selected challenge is skipped, which leaves the views as inflated.
        viewModel.selectedChallenge.observe(viewLifecycleOwner) { if (it != null) bindChallenge(it) }
        viewModel.joinState.observe(viewLifecycleOwner) { bindUiState(it) }
        viewModel.joinChallengeState.observe(viewLifecycleOwner) { bindChallengeUpdate(it) }
        viewModel.startState.observe(viewLifecycleOwner) { bindStartEvent(it) }
        viewModel.createState.observe(viewLifecycleOwner) { bindLoadState(it) }
        viewModel.updateState.observe(viewLifecycleOwner) { bindCompleteEvent(it) }

        val selectedChallenge = viewModel.selectedChallenge.value
        // A selected challenge with no members is rejoined by its code to load them; the closed
        // challenges are requested either way.
        if (selectedChallenge != null && selectedChallenge.members.isEmpty()) viewModel.joinWithChallengeCode(selectedChallenge)
        viewModel.showClosedChallenges()
    }

    /**
     * Only defers to the base class; memberAdapter keeps its last instance until onViewCreated
     * creates a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
