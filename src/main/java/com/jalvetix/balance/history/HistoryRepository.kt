/*
 * Fetches per-day history from the backend and stores it in the local DAO, driven by date requests
 * pushed through a BehaviorSubject. requestHistory splits dates into chunks of 30 and emits the
 * chunk list; observeHistory throttles those emissions and merges one loadHistory call per chunk.
 * loadHistory subscribes to the API call on the io scheduler, retries with growing delays, writes
 * the returned days to historyDao and emits only a placeholder object. No request reaches the
 * backend until observeHistory is subscribed.
 */
package com.jalvetix.balance.history

import com.jalvetix.balance.data.ActivityLogDao2
import com.jalvetix.balance.data.StatHistoryLogItem
import com.jalvetix.balance.network.AnalyticsApi
import com.jalvetix.balance.history2.HistoricalDataModel
import com.jalvetix.balance.history2.HistoricalDateData
import com.jalvetix.balance.history2.QueryHistoricalDataRequest
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.pow

// The name the application gives the repository
typealias HistoryRespository = HistoryRepository

class HistoryRepository(private val historyApi: AnalyticsApi, private val historyDao: ActivityLogDao2) {
    /**
     * Holds the latest chunk list, so a subscriber to observeHistory that arrives after a request
     * still receives it.
     */
    private val dateListSubject: BehaviorSubject<List<List<String>>> = BehaviorSubject.create()

    /**
     * Copies fields positionally into StatHistoryLogItem, so the argument order must match its
     * constructor.
     */
    private fun convertItems(items: List<HistoricalDateData>): List<StatHistoryLogItem> {
        return items.map {
            StatHistoryLogItem(
                it.date,
                it.activityDuration,
                it.screenDuration,
                it.pickups,
                it.movementDuration,
                it.activtySteps,
                it.movementSteps
            )
        }
    }

    fun observeHistory(): Observable<Any> {
        return dateListSubject
            // 5 minutes delay between requests
            .throttleLast(5, TimeUnit.MINUTES)
            .flatMap { dateLists ->
                Observable.merge(dateLists.map { dateList ->
                    Timber.d("reading from backend for dates = %s", dateList)
                    // Each chunk becomes its own request; merge subscribes to all of them
                    // together, and a chunk whose retries run out ends the whole observeHistory
                    // stream with that error.
                    loadHistory(dateList)
                })
            }
    }

    /**
     * Load and save backend history data from specific chunks
     */
    fun loadHistory(dateList: List<String>): Observable<Any> {
        return historyApi.getHistory(QueryHistoricalDataRequest(dateList))
            .subscribeOn(Schedulers.io())
            .retryWhen(RetryHandler)
            .doOnNext {
                Timber.d(
                    "history items read = %s/%s ",
                    it?.dates?.size,
                    it?.dates?.map { item -> item.date })
                // When the response has no dates list nothing is written, but the result is still
                // mapped and emitted.
                it?.dates?.let { list -> historyDao.insertLogs(convertItems(list)) }
            }
            .map(EmptyResultMapper)
    }

    /**
     * Request history data from backend for specific [dateList],
     * split into chunks of 30 dates.
     */
    fun requestHistory(dateList: List<String>) {
        Timber.d("request read history data for %s", dateList)
        // 65 dates become chunks of 30, 30 and 5, giving three backend calls; an empty list emits
        // an empty chunk list and no call.
        dateListSubject.onNext(dateList.chunked(30))
    }

    // The name the application calls it by after a login
    fun fetchHistory(dateList: List<String>) = requestHistory(dateList)

    /**
     * Subscribers learn only that a chunk finished; the data itself reaches the app through
     * historyDao.
     */
    private object EmptyResultMapper : Function<HistoricalDataModel, Any> {
        override fun apply(it: HistoricalDataModel): Any = Any()
    }

    private object RetryHandler : Function<Observable<Throwable>, ObservableSource<*>> {
        override fun apply(errors: Observable<Throwable>): Observable<*> {
            // Each error is paired with the next number from 1 to 4, and the pair's number drives
            // both logging and delay.
            return errors
                .zipWith(Observable.range(1, 4), RetryLogger)
                .flatMap(RetryDelay)
        }

        private object RetryLogger : BiFunction<Throwable, Int, Int> {
            override fun apply(t: Throwable, retryCount: Int): Int {
                Timber.d(
                    "Failed to read history data, retry count = %s, msg = %s",
                    retryCount,
                    t.message
                )
                // The fourth error is rethrown, which ends the zipped stream with it so retryWhen
                // passes it downstream; three retries happen before that.
                if (retryCount == 4) {
                    throw t
                }
                return retryCount
            }
        }

        // Exponential backoff: waits 5^retryCount seconds
        private object RetryDelay : Function<Int, ObservableSource<Long>> {
            override fun apply(retryCount: Int): ObservableSource<Long> {
                // Retry 1 waits 5 s, retry 2 waits 25 s and retry 3 waits 125 s before the API
                // call is subscribed again.
                return Observable.timer(5.0.pow(retryCount).toLong(), TimeUnit.SECONDS)
            }
        }
    }
}
