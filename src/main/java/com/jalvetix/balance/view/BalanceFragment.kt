/*
 * Shows a daily balance screen: up to three circular progress bars for screen, movement and active
 * minutes, step and pickup counters, a tracker status icon, a warning line and a history list.
 * Values arrive from LiveData on JalvetixApplication through observers that animate from the last
 * shown number to the new one and then store the new one in a field, so each field holds the value
 * the next animation starts from. progressCircles is rebuilt from preferences and decides which
 * bars are set up, and progressBars holds the matching views at the same indices. On view creation
 * every counter animates from zero while showingDefaults keeps the minute observers detached; they
 * attach when that animation ends or on the next resume, and onPause removes them again.
 */
package com.jalvetix.balance.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.activityband.ConnectionState
import com.jalvetix.balance.activityband.PairingStatus
import com.jalvetix.balance.history.HistoryAdapter
import com.jalvetix.balance.history2.HistoryItem
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.util.AnimatorEventListener
import timber.log.Timber

/**
 * The host must be MainActivity, because the pre-draw listener and restartScreen cast activity to
 * it. The root layout must be a NestedScrollView, because onViewCreated casts the view to one.
 */
class BalanceFragment : Fragment() {
    private var historyAdapter: HistoryAdapter? = null
    private var trackerIconAnimator: AnimatorSet? = null
    /**
     * Last values shown on screen. Each observer animates from one of these to the incoming value
     * and then overwrites it, and animateInitialValues seeds them with the values it animates to.
     */
    private var screenMinutes: Int = 0
    private var activityMinutes: Int = 0
    private var movementMinutes: Int = 0
    private var dailySteps: Int = 0
    private var pickupCount: Int = 0
    private var historyItems: List<HistoryItem> = emptyList()
    /**
     * Parallel to progressCircles: the bar at index i here is the one configured with
     * progressCircles[i]. findCircleByIcon relies on this to map an icon to its bar.
     */
    private val progressBars: MutableList<CircleProgressBar> = mutableListOf()
    /**
     * Pairs of icon drawable id and progress colour id for each enabled metric, always added in
     * the order screen, movement, active.
     */
    private val progressCircles: MutableList<Pair<Int, Int>> = mutableListOf()
    /**
     * Latest history list. It is kept so that onViewCreated can build the adapter with items
     * passed to setHistory before the view existed.
     */
    private var history: List<HistoryItem> = listOf()
    /**
     * Mirrors the scrollTracking preference. While it is true, the first scroll past 100 px clears
     * both it and the preference, and animateScrollToTop only runs while it is true.
     */
    private var wasResumed = true
    /**
     * True from animateInitialValues until its animator set ends. While it is set, onResume does
     * not attach the minute observers and refreshData does not feed them, so live updates cannot
     * start competing animations on the same circles and labels.
     */
    private var showingDefaults = false
    private lateinit var nestedScrollView: NestedScrollView
    /**
     * Written by setResumedState; it only decides whether the next setResumedState call runs
     * sanityCheckScreenState.
     */
    private var scrollTrackingEnabled = false

    /**
     * Draws a divider under each history row only, starting at the inset and ending at the list's
     * right padding edge; children with any other view holder type get none.
     */
    private class HistoryDividerDecoration(context: Context?, private val divider: Drawable?) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        // Left inset of the divider, 20dp
        private val inset: Int by lazy { context?.let { BalanceUtils.dpToPx(20, it.resources.displayMetrics) } ?: 0 }

        /**
         * Replaces the base class drawing entirely, and draws nothing when the divider drawable
         * could not be loaded.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (divider == null) return
            val right = parent.width - parent.paddingEnd

            for (i in 0 until parent.childCount) {
                parent.getChildAt(i)?.let {
                    if (parent.getChildViewHolder(it) is HistoryAdapter.RowViewHolder) {
                        // The divider starts below the row's bottom margin. For example, a row
                        // ending at y 200 with a 10 px margin gets a divider from y 210 down by
                        // the drawable's intrinsic height.
                        val top = it.bottom + (it.layoutParams as RecyclerView.LayoutParams).bottomMargin
                        val bottom = top + divider.intrinsicHeight
                        divider.setBounds(inset, top, right, bottom)
                        divider.draw(canvas)
                    }
                }
            }
        }
    }

    /**
     * Screen minutes are non-null. The stored value is updated even when no screen circle exists,
     * so the next change still animates from the latest figure.
     */
    private val screenMinutesObserver: Observer<Int> = Observer<Int> { minutes ->
        Timber.d("screen data = %s", minutes)
        // screenCircle returns null when the screen metric has no circle, and then neither the
        // label nor the circle is touched.
        screenCircle()?.let {
            val screenValue = requireView().findViewById<TextView>(R.id.screen_time_counter)
            updateMinuteValues(it, screenValue, minutes, screenMinutes, PreferencesAccessor.getInstance().screenGoalMinutes.value)
        }
        screenMinutes = minutes
    }

    /**
     * Null emissions are ignored and leave movementMinutes unchanged, so the next real value
     * animates from the last real one.
     */
    private val movementObserver: Observer<Int?> = Observer<Int?> { minutes ->
        Timber.d("movement data = %s", minutes)
        minutes?.let {
            movementCircle()?.let { circle ->
                val movementValue = requireView().findViewById<AppCompatTextView>(R.id.movement_time_counter)
                updateMinuteValues(circle, movementValue, minutes, movementMinutes, PreferencesAccessor.getInstance().movementGoalMinutes.value)
            }
            movementMinutes = it
        }
    }

    /**
     * Same flow as the movement observer, applied to active minutes against the active goal.
     */
    private val activityObserver: Observer<Int?> = Observer<Int?> { minutes ->
        Timber.d("activity data = %s, lastDailyActivityMinutes = %s", minutes, activityMinutes)
        minutes?.let {
            activeCircle()?.let { circle ->
                val activeValue = requireView().findViewById<TextView>(R.id.activity_time_counter)
                updateMinuteValues(circle, activeValue, minutes, activityMinutes, PreferencesAccessor.getInstance().activeGoalMinutes.value)
            }
            activityMinutes = it
        }
    }

    /**
     * Steps have no circle, so only the label animates; updateStepValues skips a value equal to
     * the stored one.
     */
    private val stepsObserver: Observer<Int?> = Observer<Int?> { steps ->
        Timber.d("steps data = %s", steps)
        steps?.let {
            val stepsValue = requireView().findViewById<AppCompatTextView>(R.id.daily_steps)
            updateStepValues(stepsValue, steps, dailySteps)
            dailySteps = steps
        }
    }

    /**
     * Same flow as steps for the pickup counter, with updatePickupsValues skipping repeated
     * values.
     */
    private val pickupsObserver: Observer<Int?> = Observer<Int?> { pickups ->
        Timber.d("pickups data = %s", pickups)
        pickups?.let {
            val pickupValue = requireView().findViewById<AppCompatTextView>(R.id.phone_pickups)
            updatePickupsValues(pickupValue, pickups, pickupCount)
            pickupCount = pickups
        }
    }

    /**
     * Each non-null pairing state sets the icon's visibility and tint.
     */
    private val trackerStateObserver = Observer<PairingStatus?> { trackerState ->
        Timber.d("tracker state = %s", trackerState)
        trackerState?.let { updateTrackerIcon(it) }
    }

    /**
     * Connecting starts the icon blink; any other non-null state stops it.
     */
    private val trackerStatusObserver = Observer<ConnectionState?> {
        Timber.d("tracker status = %s", it)
        it?.let { handleTrackerStatus(it) }
    }

    companion object {
        /**
         * The tag is stored under view_tag and copied onto the root view in onViewCreated.
         */
        fun newInstance(tag: Int) = BalanceFragment().apply {
            arguments = Bundle().apply {
                putInt("view_tag", tag)
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_balance, container, false)

    /**
     * Detaches every observer that was added by hand, so no update animates while paused. The
     * blink also stops after its current cycle.
     */
    override fun onPause() {
        super.onPause()
        removeMinuteObservers()
        removeTrackerObservers()
        stopTrackerIconBlink()
    }

    /**
     * Re-attaching makes LiveData deliver each current value right away, so values that changed
     * while paused animate from the stored ones. Minute observers stay off while the opening
     * animation runs. updateGui then rebuilds the circle lists from current preferences.
     */
    override fun onResume() {
        super.onResume()
        observeTrackerState()
        if (!showingDefaults) observeMinutes()
        updateGui()
        setResumedState()
        requestTrackerSync()
        getTrackerInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tag is null when the fragment was created without arguments.
        view.tag = arguments?.getInt("view_tag")

        requireView().findViewById<AppCompatTextView>(R.id.balance_history_title).onViewThrottledClick {
            animateScrollToTop()
        }

        // The adapter starts with whatever setHistory stored before the view existed.
        historyAdapter = HistoryAdapter(history)
        // The history section is hidden while the list is empty; updateHistory keeps this in step
        // later.
        requireView().findViewById<ConstraintLayout>(R.id.history_view).visibility = if (history.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.history_list).apply {
            addItemDecoration(createHistoryDivider())
            layoutManager = LinearLayoutManager(requireContext())
            adapter = historyAdapter
            // Nested scrolling is off, so the outer NestedScrollView does all the scrolling.
            isNestedScrollingEnabled = false
        }

        // Any Bluetooth state change re-evaluates the warning; the emitted value itself is not
        // used.
        JalvetixApplication.instance.bluetoothStateData.observe(viewLifecycleOwner, Observer {
            updateBluetoothWarning()
        })

        // Toggles the phone icon and counter, and rewrites the counter text from the stored
        // screenMinutes.
        PreferencesAccessor.getInstance().screenEnabled.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ImageView>(R.id.phone_image).visibility = if (it) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.screen_time_counter).visibility = if (it) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.screen_time_counter).text = context?.let { context -> TimeUtils.asDurationString(context, screenMinutes) }
        })

        PreferencesAccessor.getInstance().pickupsEnabled.observe(viewLifecycleOwner, Observer {
            val visibility = if (it) View.VISIBLE else View.GONE

            requireView().findViewById<ImageView>(R.id.phone_pickups_image).visibility = visibility
            requireView().findViewById<AppCompatTextView>(R.id.phone_pickups).visibility = visibility
        })

        // Visibility here follows BalanceUtils.hasDebugAccess, the same test isMovementEnabled
        // uses to decide whether a movement circle exists. This way the label and the circle
        // appear together.
        PreferencesAccessor.getInstance().movementEnabled.observe(viewLifecycleOwner, Observer {
            val visible = BalanceUtils.hasDebugAccess()

            requireView().findViewById<ImageView>(R.id.movement_image).visibility = if (visible) View.VISIBLE else View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.movement_time_counter).visibility = if (visible) View.VISIBLE else View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.movement_time_counter).text = context?.let { context -> TimeUtils.asDurationString(context, movementMinutes) }
        })

        PreferencesAccessor.getInstance().activityEnabled.observe(viewLifecycleOwner, Observer {
            val visibility = if (it) View.VISIBLE else View.GONE

            requireView().findViewById<ImageView>(R.id.shoe_image).visibility = visibility
            requireView().findViewById<TextView>(R.id.activity_time_counter).visibility = visibility
            requireView().findViewById<TextView>(R.id.activity_time_counter).text = context?.let { context -> TimeUtils.asDurationString(context, activityMinutes) }
        })

        PreferencesAccessor.getInstance().stepsEnabled.observe(viewLifecycleOwner, Observer {
            val visibility = if (it && BalanceUtils.hasFullAccessCheck()) View.VISIBLE else View.GONE

            requireView().findViewById<AppCompatTextView>(R.id.daily_steps).visibility = visibility
            requireView().findViewById<AppCompatImageView>(R.id.steps_image).visibility = if (!it) View.GONE else View.VISIBLE
        })

        // A new goal only rescales the existing circle and redraws it; the counter text is left
        // unchanged.
        PreferencesAccessor.getInstance().screenGoalMinutes.observe(viewLifecycleOwner, Observer {
            Timber.d("userGoalScreenMinutes = %s", it)
            screenCircle()?.apply {
                maxValue = it
                postInvalidate()
            }
        })

        PreferencesAccessor.getInstance().movementGoalMinutes.observe(viewLifecycleOwner, Observer {
            Timber.d("userGoalMovementMinutes = %s", it)
            movementCircle()?.apply {
                maxValue = it
                postInvalidate()
            }
        })

        PreferencesAccessor.getInstance().activeGoalMinutes.observe(viewLifecycleOwner, Observer {
            Timber.d("userGoalActiveMinutes = %s", it)
            activeCircle()?.apply {
                maxValue = it
                postInvalidate()
            }
        })

        // Keeps wasResumed in step with the stored preference, including when the scroll listener
        // clears it.
        PreferencesAccessor.getInstance().scrollTracking.observe(viewLifecycleOwner, Observer {
            wasResumed = it
        })

        // On a fresh view the flag is false, so this call runs the sanity check and sets the flag.
        // The first onResume then sees true, skips the check and clears the flag, so every later
        // resume runs the check again.
        setResumedState(true)
        // The circles must be built and bound before animateInitialValues, which looks up bars
        // through findCircleByIcon.
        buildProgressCircles()
        updateCircles()
        animateInitialValues()
        // Push the history section below the visible part of the screen
        OneShotPreDrawListener.add(view) {
            // Runs once, just before the first draw, when all heights are measured.
            val mainActivity = activity as MainActivity
            val bottomNavHeight = mainActivity.findViewById<View>(R.id.bottom_navigation_sizer).height
            val rootHeight = view.height
            // Example: a 2000 px root, a 1500 px today section and a 150 px navigation sizer give
            // a 350 px top margin for the history section.
            val remainingHeight = rootHeight - requireView().findViewById<ConstraintLayout>(R.id.today_view).height - bottomNavHeight
            val history = requireView().findViewById<ConstraintLayout>(R.id.history_view)
            val lp = requireView().findViewById<ConstraintLayout>(R.id.history_view).layoutParams as ConstraintLayout.LayoutParams
            lp.setMargins(lp.leftMargin, remainingHeight, lp.rightMargin, lp.bottomMargin)
            history!!.layoutParams = lp
        }

        // Kept so animateScrollToTop can scroll it later.
        nestedScrollView = view as NestedScrollView

        // Fires once per tracking session. After the first scroll past 100 px with tracking on,
        // both the preference and the local flag go false, and the condition cannot pass again
        // until the preference becomes true.
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (wasResumed && scrollY > 100) {
                PreferencesAccessor.getInstance().scrollTracking.value = false
                wasResumed = false
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Counts from startingPickups to pickups over a fixed 1000 ms after a 500 ms delay, whatever
     * the size of the change. Each frame writes null text if the fragment has lost its context.
     */
    private fun createPickupAnimator(label: TextView, pickups: Int, startingPickups: Int): ValueAnimator {
        val progressAnimator = ValueAnimator.ofInt(startingPickups, pickups).apply {
            startDelay = 500
            duration = 1000
            addUpdateListener { animation -> label.text = context?.let { BalanceUtils.getPickupsText(it, animation.animatedValue as Int) } }
            interpolator = AccelerateDecelerateInterpolator()
        }

        return progressAnimator
    }

    /**
     * Sets every counter to zero, then animates each one from zero to the application's current
     * value, and stores those values as the observers' new starting points. showingDefaults is set
     * first, so onResume holds off the minute observers until playAnimatorsTogether ends.
     */
    private fun animateInitialValues() {
        // Rebuilds progressCircles from current preferences but leaves progressBars as
        // updateCircles bound them.
        buildProgressCircles()
        showingDefaults = true

        val activeTimeValue = requireView().findViewById<TextView>(R.id.activity_time_counter)
        activeTimeValue.text = context?.let { TimeUtils.asDurationString(it, 0) }

        val movementTimeValue = requireView().findViewById<AppCompatTextView>(R.id.movement_time_counter)
        movementTimeValue.text = context?.let { TimeUtils.asDurationString(it, 0) }

        val screenTimeValue = requireView().findViewById<TextView>(R.id.screen_time_counter)
        screenTimeValue.text = context?.let { TimeUtils.asDurationString(it, 0) }

        val stepsTextValue = requireView().findViewById<AppCompatTextView>(R.id.daily_steps)
        stepsTextValue.text = BalanceUtils.formatThousands(0)

        val pickupTextValue = requireView().findViewById<AppCompatTextView>(R.id.phone_pickups)
        pickupTextValue.text = context?.let { BalanceUtils.getPickupsText(it, 0) }

        val animators = mutableListOf<Animator>()
        // Each circle block runs only when its circle exists; a metric without a circle is neither
        // animated nor stored here.
        val screenCircle = screenCircle()
        screenCircle?.let {
            val screenMinutes = JalvetixApplication.instance.getScreenTimeMinutes()
            val goalMinutes = PreferencesAccessor.getInstance().screenGoalMinutes.value
            val screenTextValue = requireView().findViewById<TextView>(R.id.screen_time_counter)
            // The start value 0 matches the zeroed label, so the count visibly rises. The goal
            // must be nonzero, because createProgressAnimators divides by it.
            animators += createProgressAnimators(it, screenTextValue, screenMinutes, 0, goalMinutes)
            this@BalanceFragment.screenMinutes = screenMinutes
        }

        val movementCircle = movementCircle()
        movementCircle?.let {
            val movementMinutes = JalvetixApplication.instance.getMovementMinutes()
            val goalMinutes = PreferencesAccessor.getInstance().movementGoalMinutes.value
            val movementTextValue = requireView().findViewById<AppCompatTextView>(R.id.movement_time_counter)
            animators += createProgressAnimators(movementCircle, movementTextValue, movementMinutes, 0, goalMinutes)
            this@BalanceFragment.movementMinutes = movementMinutes
        }

        val activeCircle = activeCircle()
        activeCircle?.let {
            val activeMinutes = JalvetixApplication.instance.getActiveMinutes()
            val goalMinutes = PreferencesAccessor.getInstance().activeGoalMinutes.value
            val activeTextValue = requireView().findViewById<TextView>(R.id.activity_time_counter)
            animators += createProgressAnimators(activeCircle, activeTextValue, activeMinutes, 0, goalMinutes)
            this@BalanceFragment.activityMinutes = activeMinutes
        }

        // Steps and pickups have no circle, so they are always animated and stored.
        val steps = JalvetixApplication.instance.getDailyMovementSteps()
        val stepsTextValue1 = requireView().findViewById<AppCompatTextView>(R.id.daily_steps)
        val stepsAnimator = createStepsAnimator(stepsTextValue1, steps, 0)
        animators += stepsAnimator
        this@BalanceFragment.dailySteps = steps

        val pickups = JalvetixApplication.instance.getPickupCount()
        val pickupTextValue1 = requireView().findViewById<AppCompatTextView>(R.id.phone_pickups)
        val pickupAnimator = createPickupAnimator(pickupTextValue1, pickups, 0)
        animators += pickupAnimator
        this@BalanceFragment.pickupCount = pickups

        // All counters and circles start together after their shared 500 ms delay.
        playAnimatorsTogether(animators)
    }

    /**
     * The end listener is only reached after all animators finish. restartScreen runs only if the
     * fragment is still visible; otherwise showingDefaults is cleared so the minute observers are
     * attached now if resumed, or by the next onResume.
     */
    private fun playAnimatorsTogether(animators: List<Animator>) {
        AnimatorSet().apply {
            playTogether(animators)
            start()
            // The listener is added after start(). Every animator passed here has a 500 ms start
            // delay, so the set cannot have ended before the listener is attached.
            addListener(object : AnimatorEventListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // isVisible needs the fragment added and not hidden, with its view attached
                    // and shown.
                    if (isVisible) {
                        restartScreen()
                    } else {
                        showingDefaults = false
                        if (isResumed) observeMinutes()
                    }
                }
            })
        }
    }

    /**
     * Attaches the minute observers, which receive the current LiveData values at once and animate
     * from the values animateInitialValues stored. It then asks MainActivity to refresh its data.
     */
    private fun restartScreen() {
        observeMinutes()
        showingDefaults = false
        (activity as MainActivity).requestDataRefresh()
    }

    /**
     * Writes each animated step count through BalanceUtils.formatThousands.
     */
    private class StepsTextUpdater(private val textView: TextView) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            textView.text = BalanceUtils.formatThousands(valueAnimator.animatedValue as Int)
        }
    }

    private fun createStepsAnimator(label: TextView, steps: Int, startingSteps: Int): ValueAnimator = ValueAnimator.ofInt(startingSteps, steps).apply {
        startDelay = 500
        duration = 1000
        addUpdateListener(StepsTextUpdater(label))
        interpolator = AccelerateDecelerateInterpolator()
    }


    /**
     * Formats each animated minute value with TimeUtils.asDurationString, using the label's own
     * context rather than the fragment's.
     */
    private class CounterTextUpdater(
        startingDuration: Long,
        private val textView: TextView
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val context = textView.context
            val minutes = valueAnimator.animatedValue as Int
            textView.text = TimeUtils.asDurationString(context, minutes)
        }
    }

    /**
     * Returns a counter animator for the label and a progress animator for the circle. They share
     * delay, duration and interpolator, so the number and the arc move together. It also sets the
     * circle's maximum to the goal first.
     */
    private fun createProgressAnimators(
        circle: CircleProgressBar,
        label: TextView,
        durationMinutes: Int,
        previousDurationMinutes: Int,
        goalDurationMinutes: Int
    ): List<Animator> {
        circle.maxValue = goalDurationMinutes
        // One second for a change as large as the whole goal
        val animationDuration = (1000L * Math.abs(durationMinutes - previousDurationMinutes)) / goalDurationMinutes

        Timber.d("createProgressAnimator, durationMinutes = %s, previousDurationMinutes = %s, animationDuration = %s", durationMinutes, previousDurationMinutes, animationDuration)

        val counterAnimator = ValueAnimator.ofInt(previousDurationMinutes, durationMinutes).apply {
            startDelay = 500
            duration = animationDuration
            addUpdateListener(CounterTextUpdater(animationDuration, label))
            interpolator = AccelerateDecelerateInterpolator()
        }

        // ObjectAnimator drives the circle's progress property by name, so CircleProgressBar needs
        // a progress setter that accepts a Float.
        val progressAnimator = ObjectAnimator.ofFloat(circle, "progress", previousDurationMinutes.toFloat(), durationMinutes.toFloat()).apply {
            startDelay = 500
            duration = animationDuration
            interpolator = AccelerateDecelerateInterpolator()
        }

        return listOf(counterAnimator, progressAnimator)
    }

    /**
     * The counterpart of observeMinutes; it removes exactly the five observer instances that
     * method adds.
     */
    private fun removeMinuteObservers() {
        Timber.d("screen removing minute observers")
        JalvetixApplication.instance.run {
            screenMinutesData.removeObserver(screenMinutesObserver)
            activityMinutesData.removeObserver(activityObserver)
            movementMinutesData.removeObserver(movementObserver)
            stepsData.removeObserver(stepsObserver)
            pickupsData.removeObserver(pickupsObserver)
        }
    }

    /**
     * The counterpart of observeTrackerState.
     */
    private fun removeTrackerObservers() {
        Timber.d("screen removing tracker observers")
        JalvetixApplication.instance.run {
            trackerStateData.removeObserver(trackerStateObserver)
            trackerStatusData.removeObserver(trackerStatusObserver)
        }
    }

    /**
     * Re-attaching the tracker observers makes LiveData deliver their current values once the view
     * is started, and updateGui rebuilds the circles. Unless the opening animation still runs, the
     * three minute observers are then called directly with the application's current figures.
     * Steps and pickups are not pushed here.
     */
    fun refreshData() {
        removeTrackerObservers()
        observeTrackerState()
        updateGui()

        if (!showingDefaults) {
            screenMinutesObserver.onChanged(JalvetixApplication.instance.getScreenTimeMinutes())
            movementObserver.onChanged(JalvetixApplication.instance.getMovementMinutes())
            activityObserver.onChanged(JalvetixApplication.instance.getActiveMinutes())
        }
    }

    /**
     * Stores the list and, once the view exists, also refreshes the adapter and the section
     * visibility.
     */
    fun setHistory(value: List<HistoryItem>) = updateHistory(value)

    /**
     * NotPaired hides the icon but keeps its layout space. Other states show it, and states
     * without a listed tint keep whichever tint was set last.
     */
    private fun updateTrackerIcon(trackerState: PairingStatus) {
        if (trackerState == PairingStatus.NotPaired) {
            requireView().findViewById<AppCompatImageView>(R.id.tracker_status_icon).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.tracker_status_icon).visibility = View.VISIBLE

            when (trackerState) {
                PairingStatus.BleOff -> {
                    setTrackerIconTint(R.color.tracker_status_icon_red_tint)
                }

                PairingStatus.LastSyncSuccessful -> {
                    setTrackerIconTint(R.color.tracker_status_icon_green_tint)
                }

                PairingStatus.LastSyncFailed -> {
                    setTrackerIconTint(R.color.tracker_status_icon_yellow_tint)
                }

                PairingStatus.LastThreeSyncsFailed -> {
                    setTrackerIconTint(R.color.tracker_status_icon_red_tint)
                }

                else -> {

                }
            }
        }
    }

    private fun handleTrackerStatus(trackerStatus: ConnectionState) {
        when (trackerStatus) {
            ConnectionState.Connecting -> {
                startTrackerIconBlink()
            }

            else -> {
                stopTrackerIconBlink()
            }
        }
    }

    /**
     * Colours the icon through a colour filter, resolved from the resource against the current
     * theme context.
     */
    private fun setTrackerIconTint(resourceId: Int) = requireView().findViewById<AppCompatImageView>(R.id.tracker_status_icon).setColorFilter(ContextCompat.getColor(requireContext(), resourceId))

    /**
     * The decoration receives the nullable context for its inset, while the drawable is loaded
     * with requireContext.
     */
    private fun createHistoryDivider(): HistoryDividerDecoration = HistoryDividerDecoration(context, AppCompatResources.getDrawable(requireContext(), R.drawable.history_item_divider))

    /**
     * Uses viewLifecycleOwner, so it may only run while the view exists. Each observer is removed
     * automatically when the view is destroyed, as well as by hand in onPause.
     */
    private fun observeMinutes() {
        Timber.d("setup minute observers")
        JalvetixApplication.instance.run {
            screenMinutesData.observe(viewLifecycleOwner, screenMinutesObserver)
            activityMinutesData.observe(viewLifecycleOwner, activityObserver)
            movementMinutesData.observe(viewLifecycleOwner, movementObserver)
            stepsData.observe(viewLifecycleOwner, stepsObserver)
            pickupsData.observe(viewLifecycleOwner, pickupsObserver)
        }
    }

    /**
     * Tracker observers are attached only while BalanceUtils.hasActiveSession() is true; otherwise
     * the icon keeps its current state.
     */
    private fun observeTrackerState() {
        with(JalvetixApplication.instance) {
            when {
                BalanceUtils.hasActiveSession() -> {
                    trackerStateData.observe(viewLifecycleOwner, trackerStateObserver)
                    trackerStatusData.observe(viewLifecycleOwner, trackerStatusObserver)
                }

                else -> Timber.d("screen setup tracker observers -> no active tracker")
            }
        }
    }

    private fun isScreenEnabled(): Boolean = PreferencesAccessor.getInstance().screenEnabled.value

    private fun isMovementEnabled(): Boolean = BalanceUtils.hasDebugAccess()

    private fun isActiveShoeEnabled(): Boolean = PreferencesAccessor.getInstance().activityEnabled.value

    /**
     * The order is fixed as screen, movement, active. With all three enabled, screen is at index 0
     * and binds to circle_progress_bar_1.
     */
    private fun buildProgressCircles() {
        progressCircles.clear()
        if (isScreenEnabled()) progressCircles += R.drawable.ic_screen to R.color.screen_progress_background
        if (isMovementEnabled()) progressCircles += R.drawable.ic_movement_shoe to R.color.movement_background_color
        if (isActiveShoeEnabled()) progressCircles += R.drawable.ic_active_shoe to R.color.good_dark_background_color
    }

    /**
     * Example: with screen and active enabled and movement off, the list is [screen, active].
     * activeCircle then finds index 1 and returns progressBars[1], which is circle_progress_bar_2.
     * A missing icon gives -1 and returns null.
     */
    private fun findCircleByIcon(iconResId: Int): CircleProgressBar? = progressCircles.indexOfFirst { it.first == iconResId }.let { index ->
        if (index != -1) progressBars[index] else null
    }

    private fun activeCircle() = findCircleByIcon(R.drawable.ic_active_shoe)

    private fun movementCircle() = findCircleByIcon(R.drawable.ic_movement_shoe)

    private fun screenCircle() = findCircleByIcon(R.drawable.ic_screen)

    /**
     * An unchanged count starts no animation and leaves the label as it is.
     */
    private fun updatePickupsValues(label: TextView, pickups: Int, startingPickups: Int) {
        Timber.d("setPickupsValues: steps = %s, lastSteps = %s", pickups, startingPickups)
        if (pickups == startingPickups) {
            return
        }

        AnimatorSet().apply {
            playTogether(createPickupAnimator(label, pickups, startingPickups))
            start()
        }
    }

    /**
     * When the value is unchanged, the progress is set directly and the label is left alone.
     * Otherwise the circle and label animate from lastMinutes to newMinutes.
     */
    private fun updateMinuteValues(circle: CircleProgressBar, label: TextView, newMinutes: Int, lastMinutes: Int, goalMinutes: Int) {
        Timber.d("setMinuteValues: minutes = %s, lastMinutes = %s", newMinutes, lastMinutes)
        if (newMinutes == lastMinutes) {
            circle.progress = newMinutes
            return
        }

        AnimatorSet().apply {
            playTogether(createProgressAnimators(circle, label, newMinutes, lastMinutes, goalMinutes))
            start()
        }
    }

    /**
     * Same rule as updatePickupsValues for steps.
     */
    private fun updateStepValues(label: TextView, newSteps: Int, lastSteps: Int) {
        Timber.d("setStepValues: steps = %s, lastSteps = %s", newSteps, lastSteps)
        if (newSteps == lastSteps) {
            return
        }

        AnimatorSet().apply {
            playTogether(createStepsAnimator(label, newSteps, lastSteps))
            start()
        }
    }

    /**
     * At most one blink set exists at a time. Each cycle fades the icon from alpha 1 to 0.1 and
     * back, each half taking 500 ms.
     */
    private fun startTrackerIconBlink() {
        if (trackerIconAnimator != null) {
            return Timber.d("tracker icon animation already running...do not start another.")
        }
        Timber.d("alpha animation start")
        trackerIconAnimator = AnimatorSet().run {
            val alpha1 = ObjectAnimator.ofFloat(requireView().findViewById<AppCompatImageView>(R.id.tracker_status_icon), "alpha", 1f, .1f).setDuration(1000L / 2)
            val alpha2 = ObjectAnimator.ofFloat(requireView().findViewById<AppCompatImageView>(R.id.tracker_status_icon), "alpha", .1f, 1f).setDuration(1000L / 2)

            playSequentially(alpha1, alpha2)

            // Repeat the blink until the animator reference is cleared
            addListener(object : AnimatorEventListener {
                override fun onAnimationEnd(animation: Animator?) {
                    trackerIconAnimator?.let {
                        // Restarting from onAnimationEnd begins the next cycle. Each cycle ends at
                        // alpha 1, so a stopped blink leaves the icon fully opaque.
                        animation?.start()
                    }
                }
            })

            start()
            this
        }
    }

    /**
     * Only drops the reference. The running cycle finishes, its end listener finds null and does
     * not restart it, and the next startTrackerIconBlink may create a new set.
     */
    private fun stopTrackerIconBlink() {
        Timber.d("alpha animation cancel")
        trackerIconAnimator = null
    }

    private fun getTrackerInfo() = JalvetixApplication.instance.updateNotification()

    private fun requestTrackerSync() = JalvetixApplication.instance.requestSync()

    /**
     * Hides bars 2 and 3 and binds the one enabled metric to bar 1 with a 0.14 stroke; with a list
     * of size 1, last() is that only entry.
     */
    private fun setupSingleCircle(progressCircles: MutableList<Pair<Int, Int>>) {
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).visibility = View.INVISIBLE
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3).visibility = View.INVISIBLE
        progressBars.clear()
        progressBars += requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1)
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1).apply {
            progressColor = ContextCompat.getColor(requireContext(), progressCircles.last().second)
            setIcon(progressCircles.last().first)
            setStrokeWidthPercent(0.14f)
        }
    }

    /**
     * Shows two bars: the second is sized to 65% of its constraint height, and metrics 0 and 1
     * bind to bars 1 and 2 with a 0.13 stroke.
     */
    private fun setupTwoCircles(progressCircles: MutableList<Pair<Int, Int>>) {
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).visibility = View.VISIBLE
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3).visibility = View.INVISIBLE

        val params1 = requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).layoutParams as ConstraintLayout.LayoutParams
        params1.apply {
            matchConstraintPercentHeight = 0.65f
        }
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).layoutParams = params1

        progressBars.clear()
        progressBars += requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1)
        progressBars += requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2)

        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1).apply {
            progressColor = ContextCompat.getColor(requireContext(), progressCircles[0].second)
            setIcon(progressCircles[0].first)
            setStrokeWidthPercent(0.13f)
        }
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).apply {
            progressColor = ContextCompat.getColor(requireContext(), progressCircles[1].second)
            setIcon(progressCircles[1].first)
            setStrokeWidthPercent(0.13f)
        }
    }

    /**
     * Shows all three bars at heights of 100%, 75% and 50%, each bound in list order with a 0.10
     * stroke.
     */
    private fun setupThreeCircles(progressCircles: MutableList<Pair<Int, Int>>) {
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).visibility = View.VISIBLE
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3).visibility = View.VISIBLE

        val params1 = requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).layoutParams as ConstraintLayout.LayoutParams
        params1.apply {
            matchConstraintPercentHeight = 0.75f
        }
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).layoutParams = params1

        val params2 = requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3).layoutParams as ConstraintLayout.LayoutParams
        params2.apply {
            matchConstraintPercentHeight = 0.5f
        }
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3).layoutParams = params2

        progressBars.clear()
        progressBars += requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1)
        progressBars += requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2)
        progressBars += requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3)

        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1).apply {
            progressColor = ContextCompat.getColor(requireContext(), progressCircles[0].second)
            setIcon(progressCircles[0].first)
            setStrokeWidthPercent(0.10f)
        }
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_2).apply {
            progressColor = ContextCompat.getColor(requireContext(), progressCircles[1].second)
            setIcon(progressCircles[1].first)
            setStrokeWidthPercent(0.10f)
        }
        requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_3).apply {
            progressColor = ContextCompat.getColor(requireContext(), progressCircles[2].second)
            setIcon(progressCircles[2].first)
            setStrokeWidthPercent(0.10f)
        }
    }

    /**
     * Sizes 1 to 3 rebind the bars. With no metric enabled nothing is rebound and progressBars
     * keeps its old views, but findCircleByIcon then finds no icon and returns null for every
     * metric.
     */
    private fun updateCircles() {
        when (progressCircles.size) {
            1 -> setupSingleCircle(progressCircles)
            2 -> setupTwoCircles(progressCircles)
            3 -> setupThreeCircles(progressCircles)
        }

        Timber.d("number of circles = %s", progressCircles.size)
    }

    /**
     * History is always stored; view and adapter updates happen only after onViewCreated has
     * created the adapter.
     */
    private fun updateHistory(historyItems: List<HistoryItem>) {
        history = historyItems
        historyAdapter?.also {
            requireView().findViewById<ConstraintLayout>(R.id.history_view).visibility = if (historyItems.isNotEmpty()) View.VISIBLE else View.GONE
            it.setItems(historyItems)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Refreshes the warning text and rebuilds and rebinds the circles from current preferences.
     */
    private fun updateGui() {
        Timber.d("updateGui")
        updateLocationWarning()
        buildProgressCircles()
        updateCircles()
    }

    /**
     * Location takes priority: when location is available, the Bluetooth warning decides the text
     * instead. Nothing happens while the fragment is not visible.
     */
    private fun updateLocationWarning() {
        if (!isVisible) return
        if (JalvetixApplication.instance.isLocationAvailable()) return updateBluetoothWarning()
        requireView().findViewById<AppCompatTextView>(R.id.balance_warning_text).text = getString(R.string.user_no_location_permission)
        // INVISIBLE rather than GONE keeps the warning's layout space, so the layout does not
        // shift.
        requireView().findViewById<AppCompatTextView>(R.id.balance_warning_text).visibility = if (PreferencesAccessor.getInstance().warningsVisible.value && !JalvetixApplication.instance.isLocationAvailable()) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The text is always replaced; it is shown only when warnings are enabled and Bluetooth is
     * off.
     */
    private fun updateBluetoothWarning() {
        if (!isVisible) return
        requireView().findViewById<AppCompatTextView>(R.id.balance_warning_text).text = getString(R.string.user_bluetooth_not_active)
        requireView().findViewById<AppCompatTextView>(R.id.balance_warning_text).visibility = if (PreferencesAccessor.getInstance().warningsVisible.value && !JalvetixApplication.instance.isBluetoothEnabled()) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Runs sanityCheckScreenState unless the flag is set, then stores the argument. Only
     * onViewCreated passes true.
     */
    private fun setResumedState(isResumed: Boolean = false) {
        if (!scrollTrackingEnabled)
            JalvetixApplication.instance.sanityCheckScreenState()
        scrollTrackingEnabled = isResumed
    }

    /**
     * Only runs while scroll tracking is on. It scrolls the view from y 0 to 300 dp over 500 ms,
     * always starting at 0 whatever the current position.
     */
    private fun animateScrollToTop() {
        if (!wasResumed) return
        val duration = 500L
        val animator = ValueAnimator
            .ofInt(0, BalanceUtils.dpToPx(300, resources.displayMetrics))
            .apply {
                this.duration = duration
                addUpdateListener {
                    nestedScrollView.scrollTo(0, it.animatedValue as Int)
                }
            }

        AnimatorSet().apply {
            play(animator)
            start()
        }
    }
}
