/*
 * Holds the state of the challenge screens. Each user action (look up a join code, join, update,
 * leave, delete, start or create) first sets a progress value on its own LiveData. It then runs a
 * repository call and posts the outcome. When a call fails, a lambda that repeats the same call
 * with the same arguments is stored in pendingAction, so the UI can offer a retry. deleteSelected,
 * removeSelected and rejoinSelected act on the challenge last passed to selectChallenge, and
 * filter commands reach subscribers through an RxBus. The companion maps each ChallengeType to
 * colors, icons and string resources, and builds display text and the built-in template
 * challenges.
 */
package com.jalvetix.balance.challenge

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.ChallengeMode.ClosedCollaborate
import com.jalvetix.balance.challenge.ChallengeType.ActiveTime
import com.jalvetix.balance.challenge.ChallengeType.MovementTime
import com.jalvetix.balance.challenge.ChallengeType.Pickups
import com.jalvetix.balance.challenge.ChallengeType.ScreenTime
import com.jalvetix.balance.challenge.ChallengeType.Steps
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.ChallengeMemberEntity
import com.jalvetix.balance.challenge.entity.durationDays
import com.jalvetix.balance.ui.formatThousands
import com.jalvetix.balance.ui.getPreferences
import com.jalvetix.balance.util.ApiException
import com.jalvetix.balance.util.RxBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/**
 * Rx subscriptions for the join, update, leave and delete calls are collected in disposables and
 * cleared in onCleared, so their results are dropped once the ViewModel is cleared.
 */
class ChallengeViewModel(private val repository: ChallengeRepository) : ViewModel() {

    /**
     * Join-code lookup: Loading while the request runs, then Loaded with the result, Empty on a
     * 404, or Error just before a retry is queued.
     */
    private val joinStateData = MutableLiveData<ChallengeState>()
    /**
     * Join flow: Joining while the request runs, then Joined with the repository result. Failed is
     * set only for 401, 404 and 409, and Idle is set just before any retry is queued.
     */
    private val joinChallengeData = MutableLiveData<JoinState>()
    /**
     * Delete flow: Loading while the request runs, then Done, or Failed just before a retry is
     * queued.
     */
    private val deleteData = MutableLiveData<CreateChallengeEvent>()
    /**
     * Leave flow: Finished is set when the request starts and Reset on success. Started is set on
     * a 404 and also just before a retry is queued.
     */
    private val removeData = MutableLiveData<ChallengeEvent>()
    /**
     * Update flow: Cleared while saving, Selected with the challenge that was passed in on
     * success, Empty just before a retry is queued.
     */
    private val updateData = MutableLiveData<ChallengeSelection>()
    /**
     * Create results; createState and finishState both expose this same instance, so observers of
     * either name see every value.
     */
    private val createData = MutableLiveData<ChallengeUiEvent>()
    private val startData = MutableLiveData<ChallengeNavigation>()

    /**
     * Written only by selectChallenge; read by deleteSelected, removeSelected and rejoinSelected,
     * which do nothing while it is empty.
     */
    private val selectedData = MutableLiveData<ChallengeEntity>()

    private val joinCodeData = MutableLiveData<String>()

    /**
     * Holds only the most recent failed operation; each new failure overwrites it, so an earlier
     * retry is lost once another call fails.
     */
    private val pendingActionData = MutableLiveData<() -> Unit>()

    init {
        // Read but not used yet
        val challengeOrder: Int = getPreferences().challengeOrder.get()
    }

    val joinState: LiveData<ChallengeState> = joinStateData
    val joinChallengeState: LiveData<JoinState> = joinChallengeData
    val deleteState: LiveData<CreateChallengeEvent> = deleteData
    val removeState: LiveData<ChallengeEvent> = removeData
    val updateState: LiveData<ChallengeSelection> = updateData
    val createState: LiveData<ChallengeUiEvent> = createData
    val startState: LiveData<ChallengeNavigation> = startData
    // The name the activity observes the create results under
    val finishState: LiveData<ChallengeUiEvent> = createData

    val selectedChallenge: LiveData<ChallengeEntity> = selectedData

    /**
     * The observer decides when to invoke the lambda; invoking it re-runs the failed method, which
     * sets that flow's progress value again.
     */
    val pendingAction: LiveData<() -> Unit> = pendingActionData

    /**
     * Carries the filter commands posted by the show methods to anyone subscribed through
     * challengeResults.
     */
    private val challengeFilterSubject = RxBus<BusCommand>()

    private val disposables = CompositeDisposable()

    // Setup

    init {
        // Property initializers and init blocks run in declaration order, so disposables and the
        // bus already exist when this block runs.
        Timber.d("setupEntityListObserver, # = %s", this.hashCode())

        // Clears the repository cache each time a new ViewModel instance is created.
        repository.clearCache()
    }

    /**
     * Uses the entity's joinCode and follows the same path as joinWithCode.
     */
    fun joinWithChallengeCode(challenge: ChallengeEntity) {
        joinByCode(challenge.joinCode)
    }

    /**
     * Returns null without calling the repository when nothing is selected.
     */
    fun deleteSelected() = selectedChallenge.value?.let { deleteChallenge(it) }

    fun removeSelected() = selectedChallenge.value?.let { removeChallenge(it) }

    fun joinWithCode(joinCode: String) {
        joinByCode(joinCode)
    }

    fun joinChallenge(challenge: ChallengeEntity) {
        joinChallengeInternal(challenge)
    }

    fun updateChallenge(challenge: ChallengeEntity) {
        saveChallenge(challenge)
    }

    fun requestStart(challenge: ChallengeEntity) {
        // Only posts navigation to the template screen; no repository call is made here.
        startData.value = ChallengeNavigation.OpenTemplate(challenge)
    }

    /**
     * Maps each repository create event to a navigation value on startData. On Failure or
     * HttpError the retry is stored in pendingAction before the message is posted, so
     * pendingAction observers are notified first.
     */
    fun startChallenge(request: ChallengeCreateRequest) {
        Timber.d("startChallenge, start = %s", request)

        // Captures request, so a retry resends the same request object.
        val retry: () -> Unit = {
            runPendingAction { startChallenge(request) }
        }

        repository.observeChallenges(
            request,
        ) { event ->
            val action = when(event) {
                is ChallengeRepositoryImpl.CreateEvent.Success -> {
                    ChallengeNavigation.OpenChallenge(event.value)
                }
                is ChallengeRepositoryImpl.CreateEvent.Cancelled -> {
                    ChallengeNavigation.Back
                }
                is ChallengeRepositoryImpl.CreateEvent.Failure -> {
                    retry()
                    // Falls back to the exception's toString when it has no message.
                    ChallengeNavigation.ShowMessage(event.value.message ?: event.value.toString())
                }
                is ChallengeRepositoryImpl.CreateEvent.HttpError -> {
                    retry()
                    // For example, an HttpError with code 500 and message "Server Error" shows
                    // "500 - Server Error".
                    ChallengeNavigation.ShowMessage("${event.code} - ${event.message}")
                }
            }
            // setValue must run on the main thread, so this callback has to be delivered there.
            startData.value = action
        }
    }

    /**
     * Same event mapping as startChallenge, but it posts ChallengeUiEvent values to createData,
     * which is seen under both createState and finishState.
     */
    fun createChallenge(request: ChallengeCreateRequest) {
        Timber.d("createChallenge create = %s", request)

        val retry: () -> Unit = {
            runPendingAction { createChallenge(request) }
        }

        repository.observeChallenges(
            request,
        ) { event ->
            val action = when(event) {
                is ChallengeRepositoryImpl.CreateEvent.Success -> {
                    ChallengeUiEvent.ChallengeLoaded(event.value)
                }
                is ChallengeRepositoryImpl.CreateEvent.Cancelled -> {
                    ChallengeUiEvent.Dismissed
                }
                is ChallengeRepositoryImpl.CreateEvent.Failure -> {
                    retry()
                    ChallengeUiEvent.ShowError(event.value.message ?: event.value.toString())
                }
                is ChallengeRepositoryImpl.CreateEvent.HttpError -> {
                    retry()
                    ChallengeUiEvent.ShowError("${event.code} - ${event.message}")
                }
            }
            createData.value = action
        }
    }

    fun selectChallenge(challenge: ChallengeEntity) {
        // Replaces any earlier selection; the later *Selected calls act on this value.
        selectedData.value = challenge
    }

    /**
     * Does nothing when no challenge is selected.
     */
    fun rejoinSelected() {
        selectedData.value?.let {
            joinByCode(it.joinCode)
        }
    }

    fun showOpenChallenges() {
        // Each show method posts one fixed command: open posts Share, closed posts NavigateBack,
        // and all posts Close.
        challengeFilterSubject.post(BusCommand.Share)
    }

    fun showClosedChallenges() {
        challengeFilterSubject.post(BusCommand.NavigateBack)
    }

    fun showAllChallenges() {
        challengeFilterSubject.post(BusCommand.Close)
    }

    /**
     * A 404 means the code matches no challenge and sets Empty without queuing a retry. Any other
     * error sets Error and queues a retry for the same code.
     */
    private fun joinByCode(joinCode: String) {
        val retry: () -> Unit = {
            joinStateData.value = ChallengeState.Error
            runPendingAction { joinByCode(joinCode) }
        }

        joinStateData.value = ChallengeState.Loading

        // subscribeOn runs the request on the io scheduler, and observeOn moves the callbacks to
        // the main thread, where setValue is allowed.
        disposables.add(repository.findChallengeByJoinCode(joinCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                joinStateData.value = ChallengeState.Loaded(it)
                Timber.d("Found %s", it)
            }, {
                when {
                    it is ApiException && it.code == 404 -> {
                        Timber.d("No such challenge for join code = %s", joinCode)
                        joinStateData.value = ChallengeState.Empty
                    }
                    else -> {
                        Timber.e(it, "Failed to find challenge with joinCode = %s", joinCode)
                        retry()
                    }
                }
            })
        )
    }

    /**
     * On success it posts the challenge that was passed in, not an object returned by the
     * repository. Every error, whatever its code, ends in a retry.
     */
    private fun saveChallenge(challenge: ChallengeEntity) {
        val retry: () -> Unit = {
            updateData.value = ChallengeSelection.Empty
            runPendingAction { saveChallenge(challenge) }
        }

        updateData.value = ChallengeSelection.Cleared

        disposables.add(repository.updateChallenge(challenge)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateData.value = ChallengeSelection.Selected(challenge)
            }, {
                // The 401, 404 and 422 cases differ only in their log text; each still falls
                // through to retry below.
                when {
                    it is ApiException -> {
                        when (it.code) {
                            401 -> {
                                Timber.w("Not authorized but have a token")
                            }
                            404 -> {
                                Timber.w("The no such challenge")
                            }
                            422 -> {
                                Timber.w("Bad request")
                            }
                            else -> {
                                Timber.w("code = %s, error = %s, message = %s", it.code, it.responseMessage, it.message)
                            }
                        }
                        retry()
                    }
                    else -> {
                        Timber.e(it, "Failed to delete challenge id = %s", challenge.uuid)
                        retry()
                    }
                }
            })
        )
    }

    /**
     * Sends the entity through repository.createChallenge. Codes 401, 404 and 409 post Failed and
     * then immediately Idle through retry. Any other ApiException code skips Failed and goes
     * straight to retry.
     */
    private fun joinChallengeInternal(joined: ChallengeEntity) {
        val retry: () -> Unit = {
            joinChallengeData.value = JoinState.Idle
            runPendingAction { joinChallengeInternal(joined) }
        }

        joinChallengeData.value = JoinState.Joining

        disposables.add(repository.createChallenge(joined)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                joinChallengeData.value = JoinState.Joined(it)
            }, {
                when {
                    it is ApiException -> {
                        when (it.code) {
                            401 -> {
                                Timber.w("Not authorized but have a token")
                            }
                            404 -> {
                                Timber.w("The join code is not valid")
                            }
                            409 -> {
                                Timber.w("Challenge is not open")
                            }
                            else -> {
                                Timber.w("code = %s, error = %s, message = %s", it.code, it.responseMessage, it.message)
                                retry()
                                // Leaves the error lambda so the Failed value below is not posted
                                // for this code.
                                return@subscribe
                            }
                        }
                        // setValue notifies active observers synchronously, so they receive Failed
                        // before retry overwrites it with Idle.
                        joinChallengeData.value = JoinState.Failed
                        retry()
                    }
                    else -> {
                        Timber.e(it, "Failed to join challenge id = %s", joined.uuid)
                        retry()
                    }
                }
            })
        )
    }

    /**
     * Leaves the challenge by its uuid. A 404 posts Started and returns without a retry. Any other
     * error posts Started through retry and queues a re-run.
     */
    private fun removeChallenge(joined: ChallengeEntity) {
        val retry: () -> Unit = {
            removeData.value = ChallengeEvent.Started
            runPendingAction { removeChallenge(joined) }
        }

        removeData.value = ChallengeEvent.Finished

        disposables.add(repository.leaveChallenge(joined.uuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                removeData.value = ChallengeEvent.Reset
            }, {
                when {
                    it is ApiException -> {
                        when (it.code) {
                            401 -> {
                                Timber.w("Not authorized but have a token")
                            }
                            404 -> {
                                Timber.w("The no such challenge")
                                removeData.value = ChallengeEvent.Started
                                return@subscribe
                            }
                            else -> {
                                Timber.w("code = %s, error = %s, message = %s", it.code, it.responseMessage, it.message)
                            }
                        }
                        retry()
                    }
                    else -> {
                        Timber.e(it, "Failed to delete challenge id = %s", joined.uuid)
                        retry()
                    }
                }
            })
        )
    }

    /**
     * Every error, whatever its code, posts Failed through retry and queues a re-run with the same
     * entity.
     */
    private fun deleteChallenge(challenge: ChallengeEntity) {
        val retry: () -> Unit = {
            deleteData.value = CreateChallengeEvent.Failed
            runPendingAction { deleteChallenge(challenge) }
        }

        deleteData.value = CreateChallengeEvent.Loading

        disposables.add(repository.deleteChallenge(challenge)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                deleteData.value = CreateChallengeEvent.Done
            }, {
                when {
                    it is ApiException -> {
                        when (it.code) {
                            401 -> {
                                Timber.w("Not authorized but have a token")
                            }
                            else -> {
                                Timber.w("code = %s, error = %s, message = %s", it.code, it.responseMessage, it.message)
                            }
                        }
                        retry()
                    }
                    else -> {
                        Timber.e(it, "Failed to delete challenge id = %s", challenge.uuid)
                        retry()
                    }
                }
            })
        )
    }

    /**
     * Only stores the action; nothing runs until an observer of pendingAction invokes it.
     */
    private fun runPendingAction(action: () -> Unit) {
        pendingActionData.value = action
    }

    fun challengeResults(): Observable<BusCommand> = challengeFilterSubject.observe()

    /**
     * Calls challengeResults() on each read, so the property and the function give the same stream
     * from the same bus.
     */
    val challengeResults: Observable<BusCommand> get() = challengeResults()

    /**
     * clear disposes every subscription added above; later subscriptions could still be added to
     * the same container.
     */
    override fun onCleared() {
        Timber.d("onCleared, # = %s", this.hashCode())
        disposables.clear()
    }

    /**
     * The name the challenge tab reads the built-in templates under.
     */
    object defaultTemplates {
        /**
         * Builds a fresh list on each call by delegating to getTemplateChallenges.
         */
        fun getTemplates() = getTemplateChallenges()
    }

    companion object {

        /**
         * Pickups and ScreenTime share one progress color.
         */
        private val progressColors = mapOf(
            Steps to R.color.steps_progress_color,
            ActiveTime to R.color.activity_progress_color,
            MovementTime to R.color.movement_progress_color,
            Pickups to R.color.screen_progress_color,
            ScreenTime to R.color.screen_progress_color
        )

        /**
         * Falls back to a platform color for any type missing from the map.
         */
        fun getCategoryColor(category: ChallengeType) =
            progressColors[category] ?: android.R.color.background_dark

        private val icons = mapOf(
            Steps to R.drawable.ic_steps,
            ActiveTime to R.drawable.ic_active_shoe,
            MovementTime to R.drawable.ic_movement_shoe,
            Pickups to R.drawable.ic_pickups_padded,
            ScreenTime to R.drawable.ic_screen_padded
        )

        /**
         * The result is nullable because ContextCompat.getDrawable can return null; a type missing
         * from the map gets the steps icon.
         */
        fun getCategoryIcon(context: Context, category: ChallengeType): Drawable? {
            val res = icons[category] ?: R.drawable.ic_steps
            return ContextCompat.getDrawable(context, res)
        }

        /**
         * Format strings that take one argument, the formatted number; several text builders below
         * share them.
         */
        private val labels = mapOf(
            Steps to R.string.challenge_steps,
            ActiveTime to R.string.challenge_active,
            MovementTime to R.string.challenge_movement,
            Pickups to R.string.challenge_pickups,
            ScreenTime to R.string.challenge_screen
        )

        private val categoryLabels = mapOf(
            Steps to R.string.challenge_category_steps,
            ActiveTime to R.string.challenge_category_active_time,
            MovementTime to R.string.challenge_category_movement_time,
            Pickups to R.string.challenge_category_pickups,
            ScreenTime to R.string.challenge_category_screen_time
        )

        fun getCategoryName(context: Context, category: ChallengeType): String {
            return categoryLabels[category]?.let {
                context.getString(it)
            } ?: context.getString(R.string.challenge_category_steps)
        }

        /**
         * Indexes the string array by enum ordinal, so the array order must match the declaration
         * order of ChallengeType. An ordinal past the end of the array, for example 3 with a
         * three-entry array, returns an empty string.
         */
        fun getCategoryQueryString(context: Context, category: ChallengeType): String {
            val queryNames = context.resources.getStringArray(R.array.challenge_category_query_strings)
            val ordinal = category.ordinal
            return if (ordinal < queryNames.size) {
                queryNames[ordinal]
            } else {
                ""
            }
        }

        /**
         * Format strings that take two arguments: the amount done and the amount remaining.
         */
        private val goalValueLabels = mapOf(
            Steps to R.string.challenge_value_steps,
            ActiveTime to R.string.challenge_value_active,
            MovementTime to R.string.challenge_value_movement,
            Pickups to R.string.challenge_value_pickups,
            ScreenTime to R.string.challenge_value_screen
        )

        fun getGoalProgressText(context: Context, category: ChallengeType, value: Int): String {
            val res = labels[category] ?: R.string.challenge_steps
            // Integer division truncates: for a duration type, 150 becomes 2.
            val v = if (isDuration(category)) value / 60 else value
            return context.getString(res, formatThousands(v))
        }

        /**
         * Shows the amount done and the amount remaining only while the value is strictly above
         * half the goal and below the goal. Otherwise it shows the value alone.
         */
        fun getProgressText(context: Context, challenge: ChallengeEntity): String {
            val value = challenge.value.toDouble()
            val halfGoal = challenge.goal * 0.5
            return if (value > halfGoal && challenge.value < challenge.goal) {
                val m = if (isDuration(challenge.category)) challenge.value / 60 else challenge.value
                // The remaining amount is taken after dividing both numbers. A duration challenge
                // with goal 300 and value 200 gives 5 - 3 = 2. Steps with goal 10000 and value
                // 6000 gives 6000 done and 4000 remaining.
                val w = (if (isDuration(challenge.category)) challenge.goal / 60 else challenge.goal) - m
                val res = goalValueLabels[challenge.category] ?: R.string.challenge_steps
                context.getString(res, formatThousands(m), formatThousands(w))
            } else {
                val res = labels[challenge.category] ?: R.string.challenge_steps
                val s = if (isDuration(challenge.category)) challenge.value / 60 else challenge.value
                context.getString(res, formatThousands(s))
            }
        }

        /**
         * Formats the goal, not the current value, with the same single-number labels.
         */
        fun getValueText(context: Context, category: ChallengeType, goal: Int): String {
            val res = labels[category] ?: R.string.challenge_steps
            val s = if (isDuration(category)) goal / 60 else goal
            return context.getString(res, formatThousands(s))
        }

        private val resultLabels = mapOf(
            Steps to R.string.challenge_result_steps,
            ActiveTime to R.string.challenge_result_active,
            MovementTime to R.string.challenge_result_movement,
            Pickups to R.string.challenge_result_pickups,
            ScreenTime to R.string.challenge_result_screen
        )

        fun getResultText(context: Context, challenge: ChallengeEntity): String {
            val res = resultLabels[challenge.category] ?: R.string.challenge_result_steps
            val d = isDuration(challenge.category)
            val v = if (d) challenge.value / 60 else challenge.value
            // The plural form is chosen by memberCount, and the resulting text becomes the first
            // argument of the result label.
            val t = context.resources.getQuantityString(R.plurals.challenge_result_user, challenge.memberCount)
            return context.getString(res, t, formatThousands(v))
        }

        private val nameSuggestions = mapOf(
            Steps to R.string.challenge_name_suggestion_steps,
            ActiveTime to R.string.challenge_name_suggestion_activity,
            MovementTime to R.string.challenge_name_suggestion_movement,
            Pickups to R.string.challenge_name_suggestion_pickups,
            ScreenTime to R.string.challenge_name_suggestion_screen
        )

        /**
         * The nick is the only format argument; unmapped types use the steps suggestion.
         */
        fun getNameSuggestion(context: Context, category: ChallengeType, nick: String): String =
            context.getString(nameSuggestions[category] ?: R.string.challenge_name_suggestion_steps, nick)

        private val pluralLabels = mapOf(
            Steps to R.plurals.challenge_steps_name,
            ActiveTime to R.plurals.challenge_active_name,
            MovementTime to R.plurals.challenge_movement_name,
            Pickups to R.plurals.challenge_pickups_name,
            ScreenTime to R.plurals.challenge_screen_name
        )

        /**
         * days selects the plural form and is also the second format argument. For example, Steps
         * with goal 100000 over 7 days passes formatThousands(100000) and 7.
         */
        fun getQuantityText(context: Context, category: ChallengeType, goal: Int, days: Int): String {
            val d = isDuration(category)
            return context.resources.getQuantityString(
                pluralLabels[category] ?: R.plurals.challenge_steps_name,
                days,
                formatThousands(if (d) goal / 60 else goal),
                days
            )
        }

        /**
         * When showStartDate is true, newlines in the text are replaced by spaces so it fits on one
         * line.
         */
        fun getItemText(context: Context, item: ChallengeEntity, showStartDate: Boolean = false): String =
            getQuantityText(
                context,
                item.category,
                item.goal,
                item.durationDays()
            ).let { if (showStartDate) it.replace('\n', ' ') else it }

        /**
         * Same text as getValueText for the item's category and goal; formatGoal below returns
         * exactly this.
         */
        fun getItemValueText(context: Context, item: ChallengeEntity): String =
            getValueText(context, item.category, item.goal)

        fun formatGoal(context: Context, item: ChallengeEntity): String = getItemValueText(context, item)

        /**
         * Uses the item's current value, not its goal.
         */
        fun getItemProgressText(context: Context, item: ChallengeEntity): String =
            getGoalProgressText(context, item.category, item.value)

        private val goalChosenLabels = mapOf(
            Steps to R.string.challenge_step_goal_chosen,
            ActiveTime to R.string.challenge_activity_goal_chosen,
            MovementTime to R.string.challenge_movement_goal_chosen,
            Pickups to R.string.challenge_pickup_goal_chosen,
            ScreenTime to R.string.challenge_screen_goal_chosen
        )

        /**
         * goalString is inserted unchanged, with no division for duration types.
         */
        fun getGoalChosenText(context: Context, category: ChallengeType, goalString: String): String =
            context.getString(goalChosenLabels[category] ?: R.string.challenge_step_goal_chosen, goalString)

        /**
         * The second and third entries are copies of the template with a new uuid, category, goal
         * and name, and with endTime moved six days past the template's end. startTime is left
         * unchanged.
         */
        fun getTemplateChallenges(): List<ChallengeEntity> =
            listOf(
                templateChallenge,
                templateChallenge.copy(
                    uuid = getDummyUuid(2),
                    category = Steps,
                    goal = 100000,
                    name = "Movio Veckostep",
                    endTime = templateChallenge.endTime.plusDays(6)
                ),
                templateChallenge.copy(
                    uuid = getDummyUuid(3),
                    category = Pickups,
                    goal = 500,
                    name = "Movio Mobilanvänjning",
                    endTime = templateChallenge.endTime.plusDays(6)
                )
            )

        /**
         * Read by getTemplateChallenges at call time, so its place after that function is fine.
         * Its created time is taken once, when the companion is initialized.
         */
        private val templateChallenge = ChallengeEntity(
            uuid = getDummyUuid(1),
            owner = false,
            category = ActiveTime,
            mode = ClosedCollaborate,
            template = false,
            goal = 300,
            value = 0,
            name = "Movio Daglig Pulshöjare!",
            reward = "TBD",
            rules = "",
            joinCode = "",
            memberCount = 0,
            startTime = LocalDateTime.of(2021, 1, 1, 0, 0, 0),
            endTime = LocalDateTime.of(2021, 1, 1, 23, 59, 59),
            created = LocalDateTime.now(),
            members = listOf()
        )

        init {
            // Sample challenge with members; built but not kept
            ChallengeEntity(
                uuid = getDummyUuid(4),
                owner = false,
                category = ActiveTime,
                mode = ClosedCollaborate,
                template = false,
                goal = 600,
                value = 595,
                name = "Dagliga puls!",
                reward = "100 kr",
                rules = "Movio Daglig Pulshöjare",
                joinCode = "NOOP",
                memberCount = 2,
                startTime = LocalDateTime.of(2021, 2, 8, 0, 0, 0),
                endTime = LocalDateTime.of(2021, 2, 9, 0, 0, 0),
                created = LocalDateTime.now(),
                members = listOf(
                    ChallengeMemberEntity(nick = "Alfa", value = 320),
                    ChallengeMemberEntity(nick = "Beta", value = 275)
                )
            )
        }

        /**
         * Appends the number as the final character of the UUID string; this file calls it only
         * with 1 to 4, which gives UUIDs that differ only in their last digit.
         */
        private fun getDummyUuid(number: Int): ParcelUuid =
            ParcelUuid.fromString("00000000-0000-0000-0000-00000000000$number")
    }
}
