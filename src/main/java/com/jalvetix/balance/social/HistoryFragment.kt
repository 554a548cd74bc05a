/*
 * Shows one day of a group's history: per-metric averages, day navigation, a join code and a
 * member list ranked by the chosen metric. User actions go to the view model's presenter; the
 * presenter calls back into setupGroup, showGroupHistory, setDayNavigation, showJoinCode and
 * stopRefreshing. The fields members and selectedType are shared: showGroupHistory fills members,
 * setupGroup and switchIcon change selectedType, and both feed sortMembers and the adapter. For
 * each type, a pair of icons shows whether that type is selected (first icon) or not (second
 * icon), and switchIcon reads that visibility as the selection state. The lazy view lookups call
 * requireView, so they must not be read before the view exists.
 */
package com.jalvetix.balance.social

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalvetix.balance.R
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.social.group.GroupMemberEntity
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.dpToPx
import com.jalvetix.balance.ui.formatLocalDateLabel
import com.jalvetix.balance.ui.formatThousands
import com.jalvetix.balance.ui.onViewClick
import com.jalvetix.balance.ui.onViewLongClick
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.preventRecyclerViewUpdateFlicker
import com.jalvetix.balance.util.EventType
import org.threeten.bp.LocalDate
import timber.log.Timber
import java.util.Comparator

class HistoryFragment : TaggedFragment(TAG) {

    /**
     * Every click handler and lifecycle hook here forwards to the presenter held by this view
     * model.
     */
    private val viewModel: GroupSettingsViewModel by groupViewModel()

    /**
     * Stays null until onViewCreated runs, and every use goes through ?., so list updates that
     * arrive before then are dropped.
     */
    private var adapter: MemberListItem? = null

    /**
     * The last member list from showGroupHistory, in delivered order; updateAdapterMembers
     * re-sorts a copy of it each time the type changes.
     */
    private var members: List<GroupMemberEntity> = listOf()
    /**
     * Starts as Screen; setupGroup replaces it with the stored preference for transparent groups,
     * and switchIcon replaces it when another type is tapped.
     */
    private var selectedType: EventType = EventType.Screen

    /**
     * The lookups run once, on the first .value access, and the resulting views are kept for as
     * long as this fragment instance lives.
     */
    private val typeButtons = lazy {
        listOf<ConstraintLayout>(
            requireView().findViewById(R.id.screentime_type_button),
            requireView().findViewById(R.id.pickups_type_button),
            requireView().findViewById(R.id.movement_type_button),
            requireView().findViewById(R.id.active_type_button),
            requireView().findViewById(R.id.movement_steps_type_button),
        )
    }

    /**
     * Only applyStroke reads this map; Screen and Pickups share a colour.
     */
    private val progressColors = lazy {
        mapOf(
            EventType.Screen to R.color.screen_progress_color,
            EventType.Pickups to R.color.screen_progress_color,
            EventType.Movement to R.color.movement_progress_color,
            EventType.Active to R.color.activity_progress_color,
            EventType.MovementSteps to R.color.steps_progress_color,
        )
    }

    /**
     * In each pair, the first image marks the type as selected and the second marks it as
     * unselected; exactly one of the two is meant to be visible.
     */
    private val iconPairs = lazy {
        mapOf(
            EventType.Screen to Pair(
                requireView().findViewById<AppCompatImageView>(R.id.screentimeImage1),
                requireView().findViewById<AppCompatImageView>(R.id.screentimeImage2)
            ),
            EventType.Pickups to Pair(
                requireView().findViewById<AppCompatImageView>(R.id.pickupsImage1),
                requireView().findViewById<AppCompatImageView>(R.id.pickupsImage2)
            ),
            EventType.Movement to Pair(
                requireView().findViewById<AppCompatImageView>(R.id.movementImage1),
                requireView().findViewById<AppCompatImageView>(R.id.movementImage2)
            ),
            EventType.Active to Pair(
                requireView().findViewById<AppCompatImageView>(R.id.activeImage1),
                requireView().findViewById<AppCompatImageView>(R.id.activeImage2)
            ),
            EventType.MovementSteps to Pair(
                requireView().findViewById<AppCompatImageView>(R.id.movementStepsImage1),
                requireView().findViewById<AppCompatImageView>(R.id.movementStepsImage2)
            )
        )
    }

    /**
     * Awake members come before sleeping ones; within each group, lower screen time comes first.
     * Equal members compare as 0, and sortedWith is stable, so they keep their input order.
     * Example: awake 30, sleeping 5, awake 10 sorts to awake 10, awake 30, sleeping 5.
     */
    private class ScreenComparator : Comparator<GroupMemberEntity> {
        override fun compare(c1: GroupMemberEntity, c2: GroupMemberEntity): Int {
            if (c1.isSleeping && !c2.isSleeping) {
                return 1
            } else if (!c1.isSleeping && c2.isSleeping) {
                return -1
            } else if (c1.screenTime <= c2.screenTime) {
                return if (c1.screenTime < c2.screenTime) -1 else 0
            } else return 1
        }
    }

    /**
     * Same order as ScreenComparator but by pickups: awake before sleeping, then fewest pickups
     * first.
     */
    private class PickupsComparator : Comparator<GroupMemberEntity> {
        override fun compare(c1: GroupMemberEntity, c2: GroupMemberEntity): Int {
            if (c1.isSleeping && !c2.isSleeping) {
                return 1
            } else if (!c1.isSleeping && c2.isSleeping) {
                return -1
            } else if (c1.pickups <= c2.pickups) {
                return if (c1.pickups < c2.pickups) -1 else 0
            } else return 1
        }
    }

    /**
     * Negating both values reverses the order, so more movement comes first. Example: 100 vs 40
     * compares -100 < -40 and returns -1, so 100 ranks above 40. Sleeping members still go last.
     */
    private class MovementComparator : Comparator<GroupMemberEntity> {
        override fun compare(c1: GroupMemberEntity, c2: GroupMemberEntity): Int {
            if (c1.isSleeping && !c2.isSleeping) {
                return 1
            } else if (!c1.isSleeping && c2.isSleeping) {
                return -1
            } else if (-c1.movementTime <= -c2.movementTime) {
                return if (-c1.movementTime < -c2.movementTime) -1 else 0
            } else return 1
        }
    }

    /**
     * Descending by steps through the same negation trick, with sleeping members last.
     */
    private class MovementStepsComparator : Comparator<GroupMemberEntity> {
        override fun compare(c1: GroupMemberEntity, c2: GroupMemberEntity): Int {
            if (c1.isSleeping && !c2.isSleeping) {
                return 1
            } else if (!c1.isSleeping && c2.isSleeping) {
                return -1
            } else if (-c1.movementSteps <= -c2.movementSteps) {
                return if (-c1.movementSteps < -c2.movementSteps) -1 else 0
            } else return 1
        }
    }

    /**
     * Descending by active time through negation, with sleeping members last.
     */
    private class ActiveComparator : Comparator<GroupMemberEntity> {
        override fun compare(c1: GroupMemberEntity, c2: GroupMemberEntity): Int {
            if (c1.isSleeping && !c2.isSleeping) {
                return 1
            } else if (!c1.isSleeping && c2.isSleeping) {
                return -1
            } else if (-c1.activeTime <= -c2.activeTime) {
                return if (-c1.activeTime < -c2.activeTime) -1 else 0
            } else return 1
        }
    }

    /**
     * Replaces the stock divider drawing: a line is drawn under member rows only, starting 16dp
     * from the left edge.
     */
    private class DividerDecoration(
        context: Context,
        private val divider: Drawable?,
    ) :
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {

        /**
         * Computed on first draw from the context passed to the constructor.
         */
        private val leftInset by lazy {
            dpToPx(16, context.resources.displayMetrics)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // If the drawable failed to load, nothing is drawn.
            val dl = divider ?: return
            // The right edge stops at the parent's right padding, but the left edge is the fixed
            // inset and ignores the left padding.
            val width = parent.width - parent.paddingRight
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                // Rows held by other view holder types get no divider.
                if (child != null &&
                    parent.getChildViewHolder(child) is MemberListItem.MemberViewHolder
                ) {
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    // The line sits just below the row. Example: child bottom 200, margin 0,
                    // drawable height 1 gives bounds 200 to 201.
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + dl.intrinsicHeight
                    dl.setBounds(leftInset, top, width, bottom)
                    dl.draw(c)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Lets this screen rotate with the device, whatever orientation the activity had requested
        // before.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        return inflater.inflate(R.layout.fragment_group_details, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The presenter is notified on every resume, not only the first one.
        viewModel.presenter.onViewResumed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatTextView>(R.id.group_join_code)
            .onViewLongClick {
                copyJoinCode()
            }

        view.findViewById<AppCompatImageView>(R.id.copy_join_code_to_clipboard).onViewClick {
            copyJoinCode()
        }

        // navigation
        view.findViewById<AppCompatTextView>(R.id.group_history_previous_day)
            .onViewThrottledClick(200L) {
                viewModel.presenter.showPreviousDay()
            }
        view.findViewById<AppCompatTextView>(R.id.group_history_next_day)
            .onViewThrottledClick(200L) {
                viewModel.presenter.showNextDay()
            }
        view.findViewById<AppCompatTextView>(R.id.group_history_day_title)
            .onViewThrottledClick {
                viewModel.presenter.onDayTitleClicked()
            }

        // event type buttons
        view.findViewById<ConstraintLayout>(R.id.screentime_type_button)
            .onViewThrottledClick { selectType(EventType.Screen) }
        view.findViewById<ConstraintLayout>(R.id.pickups_type_button)
            .onViewThrottledClick { selectType(EventType.Pickups) }
        view.findViewById<ConstraintLayout>(R.id.movement_type_button)
            .onViewThrottledClick { selectType(EventType.Movement) }
        view.findViewById<ConstraintLayout>(R.id.active_type_button)
            .onViewThrottledClick { selectType(EventType.Active) }
        view.findViewById<ConstraintLayout>(R.id.movement_steps_type_button)
            .onViewThrottledClick { selectType(EventType.MovementSteps) }

        // invite button
        requireView().findViewById<AppCompatButton>(R.id.invite_users)
            .onViewThrottledClick { invite() }

        // Every type starts out showing its unselected icon with a coloured stroke; the selected
        // icon only appears through setupGroup or switchIcon.
        EventType.values().forEach {
            showSecondIcon(it)
            applyStroke(it)
        }

        // isPortrait is copied once here, so later changes on the view model do not reach this
        // adapter.
        val adapter = MemberListItem(viewModel.presenter.memberListListener())
            .also {
                it.isPortrait = viewModel.isPortrait
            }
        this.adapter = adapter

        view.findViewById<SwipeRefreshLayout>(R.id.group_details_swipe_container).apply {
            setOnRefreshListener {
                viewModel.presenter.refresh()
            }
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.group_member_list)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(createDivider())
        // With change animations off and a zero duration, re-sorted or updated rows are redrawn at
        // once instead of cross-fading.
        recyclerView.itemAnimator?.apply {
            changeDuration = 0L
            if (this is SimpleItemAnimator) {
                supportsChangeAnimations = false
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter

        // Called only after the adapter is attached, so group data delivered after this point
        // reaches the list.
        viewModel.presenter.onViewReady()

        // Passes the current selectedType to the adapter so rows show the matching metric.
        refreshMemberList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * For transparent groups, reads the selected type from the first element of the stored
     * preference set, so that set must not be empty, or first() throws. The type buttons are
     * enabled only for such groups.
     */
    fun setupGroup(group: GroupEntity) {
        Timber.d("setupGroup: group = %s/%s", group.name, group.date)

        val privateGroup = group.visibility == Visibility.VISIBILITY_TRANSPARENT

        if (privateGroup) {
            selectedType =
                PreferencesAccessor.getInstance().eventTypesPreference().get().first()
            showFirstIcon(selectedType)
        }
        typeButtons.value.forEach { b ->
            b.isEnabled = privateGroup
        }

        showGroupHistory(group)
    }

    fun stopRefreshing() {
        // Called once a refresh finishes, to hide the swipe spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.group_details_swipe_container).isRefreshing = false
    }

    fun setDayNavigation(hasPrevious: Boolean, hasNext: Boolean) {
        requireView().findViewById<AppCompatTextView>(R.id.group_history_previous_day).apply {
            // INVISIBLE rather than GONE keeps the arrow's space, so the day title does not shift
            // position.
            visibility = if (hasPrevious) View.VISIBLE else View.INVISIBLE
        }
        requireView().findViewById<AppCompatTextView>(R.id.group_history_next_day).apply {
            visibility = if (hasNext) View.VISIBLE else View.INVISIBLE
        }
    }

    fun showGroupHistory(groupHistory: GroupEntity) {
        Timber.d("showGroupHistory group = %s/%s", groupHistory.name, groupHistory.date)

        // LocalDate.parse expects an ISO date such as 2020-01-31; any failure is swallowed, which
        // leaves the previous title in place instead of crashing.
        try {
            requireView().findViewById<AppCompatTextView>(R.id.group_history_day_title).apply {
                visibility = View.VISIBLE
                text = formatLocalDateLabel(requireContext(), LocalDate.parse(groupHistory.date))
            }
        } catch (_: Exception) {
        }

        // Each time average is divided by 60 before it is handed to the formatter.
        requireView().findViewById<AppCompatTextView>(R.id.screen_time_counter)
            .text = TimeUtils.formatSecondsAsMinClock(groupHistory.screenTimeAverage / 60)

        requireView().findViewById<AppCompatTextView>(R.id.pickup_counter).text =
            groupHistory.pickupsAverage.toString()

        requireView().findViewById<AppCompatTextView>(R.id.movement_time_counter).text =
            TimeUtils.formatSecondsAsMinClock(groupHistory.movementTimeAverage / 60)

        requireView().findViewById<AppCompatTextView>(R.id.active_time_counter).text =
            TimeUtils.formatSecondsAsMinClock(groupHistory.activeTimeAverage / 60)

        requireView().findViewById<AppCompatTextView>(R.id.movement_steps_counter).text =
            groupHistory.movementStepsAverage.formatThousands()

        // Kept so that a later type change can re-sort the list without asking the presenter
        // again.
        members = groupHistory.members

        adapter?.let {
            val privateGroup = groupHistory.visibility == Visibility.VISIBILITY_TRANSPARENT
            // Transparent groups are ranked by the selected metric; other groups are shown in the
            // order they arrived. setTransparent is applied after the members are set.
            if (privateGroup) {
                updateAdapterMembers()
            } else {
                it.setMembers(members)
            }
            it.setTransparent(privateGroup)
        }
    }

    fun showJoinCode(joinCode: String) {
        requireView().findViewById<AppCompatTextView>(R.id.group_join_code).text = joinCode
    }

    private fun invite() {
        viewModel.presenter.inviteUsers()
    }

    private fun copyJoinCode() {
        viewModel.presenter.copyJoinCode()
    }

    private fun sortMembers(
        members: List<GroupMemberEntity>,
        type: EventType
    ): List<GroupMemberEntity> {
        // A new sorted list is returned, and the input is left as it is. The when has no else, so
        // every EventType value needs a branch here.
        return when (type) {
            EventType.Screen -> members.sortedWith(ScreenComparator())
            EventType.Pickups -> members.sortedWith(PickupsComparator())
            EventType.Movement -> members.sortedWith(MovementComparator())
            EventType.Active -> members.sortedWith(ActiveComparator())
            EventType.MovementSteps -> members.sortedWith(MovementStepsComparator())
        }
    }

    private fun selectType(type: EventType) {
        // Must run first, because it may change selectedType, and the refresh, sort and save below
        // all read it. Tapping the type that is already selected leaves it unchanged but still
        // refreshes the list and saves the preference.
        switchIcon(type)

        refreshMemberList()
        updateAdapterMembers()

        // Stores a one-element set, which setupGroup reads back with first().
        PreferencesAccessor.getInstance().eventTypesPreference().set(setOf(selectedType))
    }

    private fun refreshMemberList() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.group_member_list)
        // Called before the event type changes so the rebinding does not flicker.
        recyclerView.preventRecyclerViewUpdateFlicker()
        adapter?.setEventType(selectedType)
    }

    private fun createDivider(): DividerItemDecoration {
        // getDrawable may return null, in which case the decoration draws nothing.
        return DividerDecoration(
            requireContext(),
            AppCompatResources.getDrawable(requireContext(), R.drawable.history_item_divider),
        )
    }

    private fun getFirstIcon(pair: Pair<AppCompatImageView, AppCompatImageView>) =
        pair.first

    private fun getSecondIcon(pair: Pair<AppCompatImageView, AppCompatImageView>) =
        pair.second

    private fun showFirstIcon(type: EventType) {
        iconPairs.value[type]?.also {
            getFirstIcon(it).visibility = View.VISIBLE
            getSecondIcon(it).visibility = View.INVISIBLE
        }
    }

    private fun showSecondIcon(type: EventType) {
        iconPairs.value[type]?.also {
            getFirstIcon(it).visibility = View.INVISIBLE
            getSecondIcon(it).visibility = View.VISIBLE
        }
    }

    private fun switchIcon(type: EventType) {
        iconPairs.value[type]?.also {
            // A visible second icon means the tapped type is not selected yet. Example: with
            // Screen selected, tapping Movement shows Screen's second icon and Movement's first
            // icon, then sets selectedType to Movement.
            if (getSecondIcon(it).visibility == View.VISIBLE) {
                showSecondIcon(selectedType)
                showFirstIcon(type)

                selectedType = type
            }
        }
    }

    private fun updateAdapterMembers() {
        // Always sorts the cached members by the current selectedType.
        adapter?.setMembers(sortMembers(members, selectedType))
    }

    private fun applyStroke(type: EventType) {
        val notSelectedButton = iconPairs.value[type]
        val colorId = progressColors.value[type]
        // mutate() gives this view its own drawable state, so the stroke does not affect other
        // views sharing the same background resource. The cast requires that background to be a
        // GradientDrawable. The result is a 2dp stroke in the type's colour.
        if (notSelectedButton != null && colorId != null) {
            (getSecondIcon(notSelectedButton).background.mutate() as GradientDrawable)
                .setStroke(
                    dpToPx(2, requireContext().resources.displayMetrics),
                    ContextCompat.getColor(requireContext(), colorId)
                )
        }
    }

    companion object {

        /**
         * Passed to TaggedFragment as this fragment's tag.
         */
        const val TAG = "group_details"
    }
}
