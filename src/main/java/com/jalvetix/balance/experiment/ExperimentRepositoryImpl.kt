/*
 * Keeps experiment definitions from the backend in a local database and in an in-memory list, and
 * answers feature lookups from them. A refresh request either goes straight to the API or passes
 * through a subject that is throttled to one request per minute. Each fetched list is retried with
 * backoff, converted, and then written in one transaction that also replaces the in-memory list.
 * findExperiment reads only that list, so it returns null until a load has succeeded, while
 * observeExperiments follows the database.
 */
package com.jalvetix.balance.experiment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.experiment2.ExperimentData
import com.jalvetix.balance.experiment2.ExperimentDto
import com.jalvetix.balance.experiment2.ExperimentEntity
import com.jalvetix.balance.experiment2.ExperimentValue
import com.jalvetix.balance.util.Clock
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.sql.Timestamp
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.pow
import timber.log.Timber

internal class ExperimentRepositoryImpl constructor(private val timeManager: Clock, private val api: ExperimentService, private val database: Database) : ExperimentRepository {

    /**
     * Set only in saveToDatabase; it is null until a load succeeds, and findExperiment then
     * returns null.
     */
    private var experiments: List<ExperimentEntity>? = null

    /**
     * Each onNext asks for a throttled refresh; the subscription made in init is its only
     * consumer.
     */
    private val refreshSubject = BehaviorSubject.create<Unit>()
    private val disposables = CompositeDisposable()

    init {
        // Subscribing at construction means throttled requests are handled from the moment the
        // repository exists.
        disposables.add(
                observeRefreshes()
                        .subscribe(LoggingOnNext, ErrorLogger)
        )
    }

    private fun observeRefreshes(): Observable<List<ExperimentDto>> {
        return refreshSubject
                .throttleFirst(1, TimeUnit.MINUTES)
                .flatMap {
                    Timber.d("reading from backend experiment data, thread = %s", Thread.currentThread().name)
                    loadFromApi()
                            .doOnError(ErrorLogger)
                            .onErrorResumeNext(Observable.empty<List<ExperimentDto>>())
                }
    }

    private fun loadFromApi(): Observable<List<ExperimentDto>> {
        return api.fetchExperiments()
                .subscribeOn(Schedulers.io())
                .retryWhen(RetryOnError)
                .doOnNext { experiments ->
                    val entities = experiments.map { dto -> dto.toEntity() }
                    Timber.d("doOnNext, thread = %s", Thread.currentThread().name)

                    // The save runs before the list reaches any subscriber, so the database is
                    // written even when the subscriber ignores the result.
                    saveToDatabase(entities)
                }
    }

    private fun saveToDatabase(experiments: List<ExperimentData>) {
        // Deleting and inserting in one transaction replaces all rows as a single step, not as an
        // empty table followed by new data.
        database.runInTransaction {
            this.experiments = experiments.map { it.toExperiment() }

            database.experimentDao().deleteAll()

            Timber.d("inserting experiments = %s", experiments)
            val insertResult = database.experimentDao().insertAll(experiments)
            Timber.d("inserting experiments result = %s", insertResult)
        }
    }

    override fun findExperiment(prop: String): ExperimentValue? {
        val experiments = experiments ?: return null
        // Takes the active experiment with the earliest start and looks up prop in its features:
        // an active darkmode experiment and prop hideMinuteCounters give ExperimentValue("true").
        // The result is null when nothing is loaded, nothing is active or the key is absent.
        return(experiments.filterActive().firstOrNull()?.features ?: return null)[prop]?.let(::ExperimentValue)
    }

    override fun observeExperiments(activity: FragmentActivity): LiveData<List<ExperimentEntity>> {
        // Activity is checked at each database emission, so an experiment that starts or ends in
        // between changes the result only at the next emission.
        return Transformations.map(database.experimentDao().getAll()) { input ->
            input.map { it.toExperiment() }.filterActive()
        }
    }

    override fun requestExperimentEntities(immediate: Boolean) {
        Timber.d("request entity data, immediate = %s", immediate)
        // Immediate requests skip both the throttle and the error swallowing of the refresh
        // stream; a failure that remains after the retries is logged at info level.
        if (immediate) {
            disposables.add(
                    loadFromApi()
                            .subscribe(Functions.emptyConsumer(), QueryErrorLogger)
            )
        } else {
            refreshSubject.onNext(Unit)
        }
    }

    override fun clear() {
        // Deletion runs on a new thread so the caller is not blocked; only the database rows are
        // removed here.
        thread {
            database.experimentDao().deleteAll()
        }
    }

    private object LoggingOnNext : Consumer<List<ExperimentDto>> {
        /**
         * Only logs; the database write has already happened inside loadFromApi.
         */
        override fun accept(t: List<ExperimentDto>) {
            Timber.d("Got experiment!")
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.e(t, "Failed to get experiement!")
        }
    }

    // Retries up to three times with a delay of 5^n seconds, then gives up with the fourth error
    private object RetryOnError : Function<Observable<Throwable>, ObservableSource<*>> {
        override fun apply(observable: Observable<Throwable>): ObservableSource<*> {
            // Each error is paired with the next number from 1 to 4, and RetryCounter rethrows on
            // the fourth, so that error ends the handler and reaches the subscriber.
            return observable.zipWith(Observable.range(1, 4), RetryCounter)
                    .flatMap(RetryDelay)
        }

        private object RetryCounter : BiFunction<Throwable, Int, Int> {
            override fun apply(throwable: Throwable, count: Int): Int {
                Timber.d(throwable, "Failed to read experiment data, retry count = %s, msg = %s", count, throwable.message)
                if (count == 4) {
                    throw throwable
                }

                return count
            }
        }

        private object RetryDelay : Function<Int, ObservableSource<out Long>> {
            override fun apply(count: Int): ObservableSource<out Long> {

                // Counts 1, 2 and 3 give waits of 5, 25 and 125 seconds before the next
                // resubscription.
                val delayForMindRnd = 5.0.pow(count.toDouble()).toLong()

                return Observable.timer(delayForMindRnd, TimeUnit.SECONDS)
            }

        }
    }

    private object QueryErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.i(t, "Failed to query backend for experiment data")
        }
    }

    private class StartTimeComparator : Comparator<ExperimentEntity> {
        override fun compare(o1: ExperimentEntity?, o2: ExperimentEntity?): Int {
            // compareValues places null before any value, so ordering is by start date, earliest
            // first.
            return compareValues(o1?.startDate, o2?.startDate)
        }
    }

    /**
     * Dates are carried over by their millisecond values into Timestamps.
     */
    private fun ExperimentDto.toEntity() = ExperimentData(id, type, description, Timestamp(startDate.time), Timestamp(endDate.time), infoUri)

    // Each experiment type carries its own default feature values
    private fun ExperimentData.toExperiment() = ExperimentEntity(id, type, description, startDate, endDate, infoUri,
            when (type) {
                "darkmode" -> DARK_MODE_DEFAULTS
                "challenge" -> CHALLENGE_DEFAULTS
                else -> emptyMap()
            })

    /**
     * Keeps experiments whose window contains now and sorts them by start date ascending; that
     * order decides which experiment findExperiment uses.
     */
    private fun List<ExperimentEntity>.filterActive() = filter(::isActive).sortedWith(StartTimeComparator())

    private fun isActive(experiment: ExperimentEntity): Boolean {
        val startDate = experiment.startDate
        val endDate = experiment.endDate
        val now = timeManager.now()
        // Both bounds are inclusive: with a start of 1000 and an end of 2000, now values of 1000
        // and 2000 both count as active.
        return (startDate.time <= now) && (endDate.time >= now)
    }

    companion object {
        /**
         * Values are kept as strings and are wrapped unchanged into ExperimentValue by
         * findExperiment.
         */
        private val DARK_MODE_DEFAULTS = mapOf(
                "showDarkModeStartView" to "true",
                "hideMinuteCounters" to "true",
                "screenMinuteNotification" to "-1",
                "pickupNotificationCounters" to "-1",
                "movementMinuteNotification" to "-1",
                "activeMinuteNotification" to "-1",
                "movementStepsNotification" to "-1",
                "totalDurationExceededNotificationDelays" to "-1",
                "currentDurationExceededNotificationDelays" to "-1",
                "numberOfStepsPerMinuteForTrackerLed" to "10000")

        private val CHALLENGE_DEFAULTS = mapOf(
                "showChallengeTab" to "true")
    }

}
