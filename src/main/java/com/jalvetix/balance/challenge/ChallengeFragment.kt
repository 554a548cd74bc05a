/*
 * Shows the challenge screen: a horizontal list of ongoing challenges, a horizontal list of
 * templates and a vertical list of finished challenges, all inside a NestedScrollView. Repository
 * data arrives through two listeners that are registered in onViewCreated and removed in
 * onDestroyView. Each event is moved to the UI thread, split or filtered, sorted and handed to the
 * matching adapter. Taps open ChallengeActivity with an extra naming the action, or
 * AccountActivity while onboarding is incomplete. Join, update and create events record a list
 * position that onResume smooth-scrolls to after 500 ms.
 */
package com.jalvetix.balance.challenge

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.account.AccountActivity
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl as ChallengeRepository
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.NoOpIntentBlock
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.view.MainActivity

class ChallengeFragment : Fragment() {

    /**
     * Set to the root view at the end of onViewCreated; animateNestedScroll uses it, so that must
     * not run before the view exists.
     */
    private lateinit var nestedScrollView: NestedScrollView

    /**
     * The adapters are built in onViewCreated and are null before that; the update methods reach
     * them through ?. and skip the update while they are null.
     */
    private var ongoingAdapter: ChallengeAdapter? = null
    private var templateAdapter: ChallengeTemplateAdapter? = null
    /**
     * Last finished list handed to the finished adapter; it is empty until the first history
     * event, and the adapter is first built with it.
     */
    private var challenges: List<ChallengeEntity> = emptyList()
    private var finishedAdapter: FinishedChallengesAdapter? = null
    /**
     * Index the ongoing list smooth-scrolls to on the next onResume; -1 means nothing is pending,
     * and each scroll resets it to -1.
     */
    private var ongoingScrollPosition = -1
    /**
     * Same for the template list, set from ChallengeCreated; indexOf gives -1 when the challenge
     * is not among the adapter's items, so no scroll follows.
     */
    private var templateScrollPosition = -1
    /**
     * Tracks the scroll-hint preference and is cleared once the user scrolls past 100 px; while it
     * is false, tapping the finished title does not animate.
     */
    private var scrollEnabled = true

    /**
     * Held in a field so the same function object is added in onViewCreated and removed in
     * onDestroyView; a fresh lambda would not match the registered one.
     */
    private val stateListener: (event: ChallengeRepository.ChallengeEvent) -> Unit = {
        handleState(it)
    }

    private val eventListener: (event: ChallengeRepository.HistoryEvent) -> Unit = {
        handleEvent(it)
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_challenge, container, false)
    }

    /**
     * Unregisters both listeners so that repository events stop reaching handlers that call
     * requireView on a view that is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        JalvetixApplication.getInstance().challengeRepository.removeChallengeListener(stateListener)
        JalvetixApplication.getInstance().challengeRepository.removeHistoryListener(eventListener)
    }

    override fun onResume() {
        super.onResume()
        // The 500 ms delay lets the returning screen settle first; the view check skips the scroll
        // if the view was destroyed in the meantime.
        if (ongoingScrollPosition >= 0) {
            BalanceUtils.runAfterDelay(500) { if (view != null) scrollToOngoingChallenge() }
        }
        if (templateScrollPosition >= 0) {
            BalanceUtils.runAfterDelay(500) { if (view != null) scrollToTemplateChallenge() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        JalvetixApplication.getInstance().challengeRepository.addChallengeListener(stateListener)
        JalvetixApplication.getInstance().challengeRepository.addHistoryListener(eventListener)

        // Copies the tag set by newInstance onto the root view, or null when the fragment has no
        // arguments.
        view.tag = arguments?.getInt(VIEW_TAG)

        view.findViewById<AppCompatTextView>(R.id.challenge_done_challenges_title)
            .onViewThrottledClick { animateNestedScroll() }

        view.findViewById<AppCompatTextView>(R.id.challenge_join_button)
            .onViewThrottledClick { joinChallenge() }

        ongoingAdapter = ChallengeAdapter(emptyList()).apply {
            setOnItemClickListener { showChallenge(it) }
            setOnFooterClickListener { joinChallenge() }
        }

        view.findViewById<RecyclerView>(R.id.challenge_list).apply {
            layoutManager = LinearLayoutManager(
                    requireContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false
            )
            adapter = ongoingAdapter
        }

        templateAdapter = ChallengeTemplateAdapter(emptyList()).apply {
            setItemClickListener { startChallenge(it) }
            setFooterClickListener { createChallenge() }
        }

        view.findViewById<RecyclerView>(R.id.challenge_templates).apply {
            layoutManager = LinearLayoutManager(
                    requireContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false
            )
            adapter = templateAdapter
        }

        // Starts with the current finished list, which is empty on first creation; history events
        // replace it.
        finishedAdapter = FinishedChallengesAdapter(challenges).apply {
            setItemClickListener { showChallenge(it) }
        }

        view.findViewById<RecyclerView>(R.id.challenge_finished_challenges).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = finishedAdapter
            // With nested scrolling off, the list moves with the outer NestedScrollView;
            // updateFinishedChallenges sets its height explicitly so that every row is laid out.
            isNestedScrollingEnabled = false
        }

        PreferencesAccessor.getInstance().scrollHintPreference().apply {
            this.observe(
                viewLifecycleOwner, {
                    scrollEnabled = it
                }
            )
        }

        // Any change to the coins preference redraws the finished rows with the new display flags.
        val coinsPreference = PreferencesAccessor.getInstance().coinsPreference()
        coinsPreference.observe(
            viewLifecycleOwner,
            {
                refreshCoins()
            }
        )

        // Before onboarding is complete, the template list shows the default templates at once,
        // without waiting for repository data.
        if (!BalanceUtils.isOnboardingComplete()) {
            updateTemplateList(ChallengeViewModel.defaultTemplates.getTemplates())
        }
        val finished = view.findViewById<ConstraintLayout>(R.id.finished_container)
        // Stays hidden until updateFinishedChallenges receives at least one entry after onboarding
        // is complete.
        finished.visibility = View.GONE

        // Push the finished section below the visible area, above the bottom navigation
        view.doOnPreDraw {
            // The hosting activity must be MainActivity or this cast throws;
            // bottom_navigation_sizer's height is the space reserved for the bottom navigation.
            val main = activity as MainActivity
            val bottomPadding =
                    main.findViewById<View>(R.id.bottom_navigation_sizer).height
            val fPosition = (requireView().findViewById<RecyclerView>(R.id.challenge_templates)).run {
                val y = this.y.toInt()
                val height = this.height
                y + height
            }
            val parent = view.height
            // Example: a root height of 2000 px, a templates list ending at y 1400 within its
            // parent and a 150 px navigation give a 450 px top margin, so the finished section
            // starts just below the first screen. The margin is negative when the content is
            // taller than the root.
            val fMarginTop = parent - fPosition - bottomPadding
            val pF = requireView().findViewById<ConstraintLayout>(R.id.finished_container)
            val pFl =
                    pF.layoutParams as ConstraintLayout.LayoutParams
            pFl.setMargins(pFl.leftMargin, fMarginTop, pFl.rightMargin, pFl.bottomMargin)
            pF.layoutParams = pFl
        }

        // The layout root must be a NestedScrollView or this cast throws.
        nestedScrollView = view as NestedScrollView

        nestedScrollView.setOnScrollChangeListener {
                _: NestedScrollView?,
                _: Int,
                scrollY: Int,
                _: Int,
                _: Int ->
            if (scrollEnabled && scrollY > 100) {
                PreferencesAccessor.getInstance().scrollHintPreference().value = false
                scrollEnabled = false
            }
        }

    }

    private fun handleEvent(event: ChallengeRepository.HistoryEvent) {
        // Posts to the UI thread so views are touched there whatever thread calls the listener;
        // requireActivity throws if the fragment is no longer attached.
        requireActivity().runOnUiThread {
            // Loading, cleared and error events leave the finished list as it is.
            when (event) {
                is ChallengeRepository.HistoryEvent.HistoryLoading -> {
                    // no-op
                }
                is ChallengeRepository.HistoryEvent.HistoryEmpty -> {
                    updateFinishedChallenges(emptyList())
                }
                is ChallengeRepository.HistoryEvent.HistoryLoaded -> {
                    updateFinishedChallenges(event.entries)
                }
                is ChallengeRepository.HistoryEvent.HistoryCleared -> {
                    // no-op
                }
                is ChallengeRepository.HistoryEvent.HistoryError -> {
                    // no-op
                }
            }
        }
    }

    private fun handleState(state: ChallengeRepository.ChallengeEvent) {
        requireActivity().runOnUiThread {
            when (state) {
                is ChallengeRepository.ChallengeEvent.ChallengesEmpty -> {
                    partitionChallenges(emptyList())
                }
                is ChallengeRepository.ChallengeEvent.ChallengesLoaded -> {
                    partitionChallenges(state.data)
                }
                is ChallengeRepository.ChallengeEvent.ChallengeJoined -> {
                    // Joined and updated challenges only record a scroll target in the current
                    // list; the scroll itself happens on the next onResume.
                    updateOngoingSelection(state.challenge)
                }
                is ChallengeRepository.ChallengeEvent.ChallengeUpdated -> {
                    updateOngoingSelection(state.challenge)
                }
                is ChallengeRepository.ChallengeEvent.ChallengeCreated -> {
                    updateTemplateSelection(state.challenge)
                }
                is ChallengeRepository.ChallengeEvent.ChallengesUnauthorized -> {
                    // When unauthorized, both lists are cleared as if there were no challenges.
                    partitionChallenges(emptyList())
                }
                else -> {
                    // loading, synced and failed requests change nothing here
                }
            }
        }
    }

    private fun partitionChallenges(challenges: List<ChallengeEntity>) {
        // Splits the challenges in one pass into templates (first) and all others, which count as
        // ongoing, keeping the input order within each.
        val (templateChallenges, ongoingChallenges) = challenges.fold(
            Pair(mutableListOf<ChallengeEntity>(), mutableListOf<ChallengeEntity>())
        ) { acc, challengeEntity ->
            if (challengeEntity.isTemplate) {
                acc.first.add(challengeEntity)
            } else {
                acc.second.add(challengeEntity)
            }
            acc
        }
        requireView().findViewById<AppCompatTextView>(R.id.challenge_ongoing_challenges).apply {
            text = challengeTitle(ongoingChallenges)
        }

        updateOngoingList(ongoingChallenges)
        // Before onboarding is complete, the default templates replace the repository's templates;
        // the ongoing list still uses repository data.
        updateTemplateList(
                if (!BalanceUtils.isOnboardingComplete()) ChallengeViewModel.defaultTemplates.getTemplates()
                else templateChallenges
        )
    }

    private fun updateOngoingList(ongoingChallenges: List<ChallengeEntity>) {
        ongoingAdapter?.apply {
            // Sorted by end time ascending with ties broken by name, so the challenge that ends
            // soonest comes first.
            setItems(ongoingChallenges.sortedWith(Companion.challengeComparator()))
            notifyDataSetChanged()
        }
    }

    private fun updateTemplateList(templateChallenges: List<ChallengeEntity>) {
        templateAdapter?.apply {
            setItems(templateChallenges)
            notifyDataSetChanged()
        }
    }

    private fun updateOngoingSelection(challenge: ChallengeEntity) {
        // Matches by uuid against the items now in the adapter; the result is -1 if the challenge
        // is absent and 0 if there is no adapter yet.
        val index = ongoingAdapter?.items?.indexOfFirst { it.uuid == challenge.uuid } ?: 0
        ongoingScrollPosition = index
    }

    private fun updateTemplateSelection(challenge: ChallengeEntity) {
        // indexOf matches by ChallengeEntity equality, not by uuid as in updateOngoingSelection.
        val index = templateAdapter?.items?.indexOf(challenge) ?: 0
        templateScrollPosition = index
    }

    private fun updateFinishedChallenges(entries: List<ChallengeEntity>) {
        // Finished entries are shown only when onboarding is complete and there is at least one;
        // otherwise the section is hidden and the list emptied.
        val effectiveData = if (BalanceUtils.isOnboardingComplete() && entries.isNotEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.finished_container).visibility =
                    View.VISIBLE
            entries
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.finished_container).visibility =
                    View.GONE
            emptyList()
        }

        challenges = effectiveData
        finishedAdapter?.apply {
            // Inverted order puts the latest end time first; equal end times still sort by name
            // ascending.
            setItems(effectiveData.sortedWith(Companion.challengeComparator(true)))
            setDisplayFlags(PreferencesAccessor.getInstance().coinsPreference().value)
            notifyDataSetChanged()
        }

        val resources = requireContext().resources
        val displayMetrics = resources.displayMetrics
        // One finished row is taken to be 116 dp tall.
        val frontentHeightPixel = BalanceUtils.dpToPx(116, displayMetrics)

        val finishedRecyclerView = requireView().findViewById<RecyclerView>(
                R.id.challenge_finished_challenges
        )

        requireView().findViewById<RecyclerView>(R.id.challenge_finished_challenges)
            .run {
                val frontendFinishedLength = effectiveData.size
                val extraListPadding = 0.5 * frontentHeightPixel.toDouble()
                val horizontalHeightDp = BalanceUtils.dpToPx(50, displayMetrics)
                val lp: ViewGroup.LayoutParams = layoutParams

                // Example: 3 entries give the pixel equivalent of 3 × 116 + 58 + 50 = 456 dp; with
                // no entries the list still takes 108 dp. The half-row padding is truncated to
                // whole pixels.
                val lpl = lp as ConstraintLayout.LayoutParams

                // One row per entry, plus half a row and a fixed bottom space
                lpl.height = frontendFinishedLength * frontentHeightPixel +
                        extraListPadding.toInt() +
                        horizontalHeightDp

                finishedRecyclerView.layoutParams = lpl
                finishedRecyclerView.invalidate()
            }
    }

    private fun refreshCoins() {
        finishedAdapter?.let {
            it.setDisplayFlags(PreferencesAccessor.getInstance().coinsPreference().value)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Before onboarding is complete, each of the three start actions opens AccountActivity instead
     * of ChallengeActivity.
     */
    private fun joinChallenge() {
        if (BalanceUtils.isOnboardingComplete()) {
            with(requireContext()) {
                val intent = Intent(this, ChallengeActivity::class.java)
                JoinKeyExtra.putJoinKey(intent)
                this.startActivity(intent, null)
            }
        } else {
            with(requireContext()) {
                val intent = Intent(this, AccountActivity::class.java)
                NoOpIntentBlock.applyIntent(intent)
                this.startActivity(intent, null)
            }
        }
        // Called right after startActivity so the slide-from-bottom transition applies to this
        // launch.
        requireActivity().overridePendingTransition(
                R.anim.activity_slide_from_bottom,
                R.anim.activity_stay
        )
    }

    private fun createChallenge() {
        if (BalanceUtils.isOnboardingComplete()) {
            with(requireContext()) {
                val intent = Intent(this, ChallengeActivity::class.java)
                CreateKeyExtra.putCreateKey(intent)
                this.startActivity(intent, null)
            }
        } else {
            with(requireContext()) {
                val intent = Intent(this, AccountActivity::class.java)
                NoOpIntentBlock.applyIntent(intent)
                this.startActivity(intent, null)
            }
        }
        requireActivity().overridePendingTransition(
                R.anim.activity_slide_from_bottom,
                R.anim.activity_stay
        )
    }

    private fun startChallenge(challenge: ChallengeEntity) {
        if (BalanceUtils.isOnboardingComplete()) {
            with(requireContext()) {
                val intent = Intent(this, ChallengeActivity::class.java)
                // Passes the template entity itself, which this putExtra overload accepts only
                // because ChallengeEntity is Parcelable or Serializable.
                intent.putExtra("challenge_start_from_template_key", challenge)
                this.startActivity(intent, null)
            }
        } else {
            with(requireContext()) {
                val intent = Intent(this, AccountActivity::class.java)
                NoOpIntentBlock.applyIntent(intent)
                this.startActivity(intent, null)
            }
        }
        requireActivity().overridePendingTransition(
                R.anim.activity_slide_from_bottom,
                R.anim.activity_stay
        )
    }

    /**
     * Opens the details whatever the onboarding state; activity?. skips the transition if the
     * fragment is already detached.
     */
    private fun showChallenge(challenge: ChallengeEntity) {
        with(requireContext()) {
            val intent = Intent(this, ChallengeActivity::class.java)
            intent.putExtra("challenge_details_key", challenge)
            this.startActivity(intent, null)
        }
        activity?.overridePendingTransition(
                R.anim.activity_slide_from_left,
                R.anim.activity_stay
        )
    }

    /**
     * Centers the recorded item in the ongoing list, then clears the pending position so the
     * scroll runs only once.
     */
    private fun scrollToOngoingChallenge() {
        if (ongoingScrollPosition < 0) {
            return
        }
        val challengeList: RecyclerView = requireView().findViewById(R.id.challenge_list)
        val challengeListManager: RecyclerView.LayoutManager? = challengeList.layoutManager
        if (challengeListManager != null) {
            val scroller: RecyclerView.SmoothScroller = CenterSmoothScroller(requireContext())
            scroller.targetPosition = this.ongoingScrollPosition
            challengeListManager.startSmoothScroll(scroller)
        }
        ongoingScrollPosition = -1
    }

    private fun scrollToTemplateChallenge() {
        if (templateScrollPosition < 0) {
            return
        }
        val templates: RecyclerView = requireView().findViewById(R.id.challenge_templates)
        val templatesListManager: RecyclerView.LayoutManager? = templates.layoutManager
        if (templatesListManager != null) {
            val scroller: RecyclerView.SmoothScroller = CenterSmoothScroller(requireContext())
            scroller.targetPosition = this.templateScrollPosition
            templatesListManager.startSmoothScroll(scroller)
        }
        templateScrollPosition = -1
    }

    /**
     * Scrolls so that the target item's center lines up with the list's center, ignoring
     * snapPreference.
     */
    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
        ): Int {
            // Box center minus view center: with a box of 0..1000 and a view of 1200..1400 this is
            // 500 − 1300 = −800, moving the item back 800 px so its center sits at 500.
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            // Milliseconds per pixel: at 440 dpi this is about 0.227, so a 1000 px scroll takes
            // roughly 227 ms; null metrics fall back to dividing by 1.
            return 100f / (displayMetrics?.densityDpi ?: 1)
        }
    }

    /**
     * Picks the empty-state title when there are no ongoing challenges and the regular title
     * otherwise.
     */
    private fun challengeTitle(ongoingChallenges: List<ChallengeEntity>): String {
        return getString(
                if (ongoingChallenges.isEmpty()) {
                    R.string.challenge_no_challenges
                } else {
                    R.string.challenge_ongoing_challenges_title
                }
        )
    }

    private fun animateNestedScroll() {
        // Does nothing once the scroll hint is off.
        if (!scrollEnabled) return

        val resources = this.resources
        val displayMetrics = resources.displayMetrics
        val nScroll2down = BalanceUtils.dpToPx(300, displayMetrics)

        // Animates scrollY from 0 to 300 dp over 500 ms, always starting from the top whatever the
        // current scroll position.
        val scrollAnimator = ValueAnimator.ofInt(0, nScroll2down)
        scrollAnimator.duration = 500

        scrollAnimator.addUpdateListener { animation ->
            val scrollX = animation.animatedValue as Int
            nestedScrollView.scrollTo(0, scrollX)
        }

        AnimatorSet().apply {
            play(scrollAnimator)
            start()
        }
    }

    companion object {

        /**
         * Example: end times 5, 3, 3 with names B, C, A sort to A(3), C(3), B(5), or when inverted
         * to B(5), A(3), C(3).
         */
        private fun challengeComparator(invert: Boolean = false): Comparator<ChallengeEntity> {
            return Comparator { challenge1, challenge2 ->
                if (challenge1.endTime == challenge2.endTime) {
                    challenge1.name.compareTo(challenge2.name)
                } else if (invert) {
                    challenge2.endTime.compareTo(challenge1.endTime)
                } else {
                    challenge1.endTime.compareTo(challenge2.endTime)
                }
            }
        }

        private const val VIEW_TAG = "view_tag"

        /**
         * Stores viewTag in the arguments bundle, which survives fragment recreation and is copied
         * to the root view's tag in onViewCreated.
         */
        fun newInstance(viewTag: Int): ChallengeFragment {
            val args = Bundle()
            args.putInt(VIEW_TAG, viewTag)
            val fragment = ChallengeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
