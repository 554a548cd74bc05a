/*
 * Keeps in-memory lists of current challenges and of challenge history fetched from
 * ChallengeService, and pushes changes to registered listener callbacks as sealed event objects.
 * Refresh requests either fetch at once or pass through a PublishSubject throttle set up in init,
 * one minute for challenges and sixty for history. Fetch results are handled on the Android main
 * thread, where the matching list is replaced and listeners are told; goal-reached challenges are
 * then recorded in the Database on a background thread. Create, join, update, delete and leave
 * calls go to the service and then patch the cached list and announce it again, but the Single and
 * Completable ones do so only once a caller subscribes.
 */
package com.jalvetix.balance.challenge

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengeCreated
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengeJoined
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengeLoading
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengeRequestError
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengeRequestFailed
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengeUpdated
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengesEmpty
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengesLoaded
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengesSynced
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.ChallengeEvent.ChallengesUnauthorized
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.CreateEvent.CreateError
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.CreateEvent.CreateFailed
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.CreateEvent.CreateStarted
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.CreateEvent.CreateSucceeded
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.HistoryEvent.HistoryEmpty
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.HistoryEvent.HistoryLoaded
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.HistoryEvent.HistoryLoading
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.HistoryEvent.HistoryRequestError
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl.HistoryEvent.HistoryRequestFailed
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.dto.ChallengeHistoryData
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.isDone
import com.jalvetix.balance.challenge.entity.isGoalReached
import com.jalvetix.balance.challenge.entity.isMember
import com.jalvetix.balance.challenge.entity.toChallengeEntities
import com.jalvetix.balance.challenge.entity.toChallengeEntity
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.util.ApiException
import com.jalvetix.balance.util.retryOnError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Each update assigns a new list to challenges or challengeHistory instead of mutating the current
 * one, so a listener that kept an earlier list still sees it unchanged.
 */
class ChallengeRepositoryImpl constructor(
    private val database: Database,
    private val service: ChallengeService,
) : ChallengeRepository {

    /**
     * The emitted values are ignored; each onNext only signals that a refresh is wanted.
     */
    private val challengeRequests = PublishSubject.create<Any>()
    private val historyRequests = PublishSubject.create<Any>()
    private val disposables = CompositeDisposable()

    /**
     * Cached results that are sent to new requests before any network call; both start empty until
     * the first successful fetch.
     */
    private var challenges = listOf<ChallengeEntity>()
    private var challengeHistory = listOf<ChallengeEntity>()

    /**
     * Copy-on-write iteration uses a snapshot, so a callback may add or remove listeners while an
     * event is being delivered without breaking the loop.
     */
    private val challengeListeners = CopyOnWriteArrayList<(ChallengeEvent) -> Unit>()
    private val historyListeners = CopyOnWriteArrayList<(HistoryEvent) -> Unit>()

    init {
        // The pipeline's inner Observable.empty() values are discarded by the empty consumer; its
        // real work is the fetch done as a side effect inside map, and errors reaching here are
        // only logged.
        this.disposables.add(
            challengePipeline()
                .observeOn(Schedulers.computation())
                .subscribe(Functions.emptyConsumer()) { throwable: Throwable -> Timber.i(
                    throwable,
                    "Failed to query backend for challenge data"
                ) }
        )
        this.disposables.add(
            historyPipeline()
                .observeOn(Schedulers.computation())
                .subscribe(Functions.emptyConsumer()) { throwable: Throwable -> Timber.i(
                    throwable,
                    "Failed to query backend for challenge history data"
                ) }
        )
    }

    /**
     * With a sixty-minute throttleFirst, a request at minute 0 fetches, and later requests are
     * dropped until the window closes at minute 60.
     */
    private fun historyPipeline(): Observable<Observable<Void>> {
        return this.historyRequests
            .throttleFirst(60, TimeUnit.MINUTES)
            .map { _: Any ->
                val thread = Thread.currentThread()
                Timber.d("reading from backend challenge history data, thread = %s", thread.name)

                fetchChallengeHistory()
                Observable.empty()
            }
    }

    /**
     * throttleFirst passes the first request and drops the rest for one minute: requests at 0s,
     * 30s and 70s fetch at 0s and 70s only.
     */
    private fun challengePipeline(): Observable<Observable<Void>> {
        return this.challengeRequests
            .throttleFirst(1, TimeUnit.MINUTES)
            .map { _: Any ->
                val thread = Thread.currentThread()
                Timber.d("reading from backend challenge data, thread = %s", thread.name)

                // throttleFirst forwards the first item on the thread that called onNext, so this
                // call runs on the requester's thread; the network work itself is moved to the io
                // scheduler inside fetchChallenges.
                fetchChallenges()
                Observable.empty()
            }
    }

    // Stores the uuids of non-template, goal-reached challenges the database does not know yet, off the calling thread
    private fun filterAndSync(entities: List<ChallengeEntity>) {
        // The DAO lookups and the insert run on a new thread so they do not block the caller,
        // which on the fetch paths is the main thread.
        thread {
            val filtered = entities
                .filter { !it.isTemplate }
                .filter { it.isGoalReached() }
                .filter { !database.challengeDao.matchesUuid(it.uuid) }

            // Called even when nothing passed the filters, in which case an empty list is handed
            // to the DAO.
            database.challengeDao.onUuidsFound(filtered.map { ChallengeHistoryData(it.uuid) })

            // Listeners are called back on the main thread, as with fetch results; both fetch
            // paths send this to challenge listeners, including the history fetch.
            AndroidSchedulers.mainThread().scheduleDirect { notifyChallengeListeners(ChallengesSynced(filtered)) }
        }
    }

    private fun notifyHistoryListeners(event: HistoryEvent) {
        this.historyListeners.forEach { it(event) }
    }

    private fun notifyChallengeListeners(event: ChallengeEvent) {
        this.challengeListeners.forEach { it(event) }
    }

    private fun removeChallenge(uuid: ParcelUuid) {
        // Removing an unknown uuid leaves the list unchanged.
        this.challenges = this.challenges.filter { it.uuid != uuid }
    }

    private fun removeFromHistory(uuid: ParcelUuid) {
        this.challengeHistory = this.challengeHistory.filter { it.uuid != uuid }
    }

    private fun replaceChallenge(challenge: ChallengeEntity) {
        // The replacement is moved to the end: with [A, B, C], replacing B yields [A, C, B'].
        this.challenges = this.challenges.filter { it.uuid != challenge.uuid } + challenge
    }

    /**
     * Emits loading progress, then exactly one of: empty, loaded, unauthorized, failed or error,
     * all on the main thread.
     */
    fun fetchChallenges() {
        Timber.d("getChallenges")

        // Steps out of total: 0 of 1 before the request, 1 of 1 once a non-empty body arrives.
        notifyChallengeListeners(ChallengeLoading(0, 1))

        val disposable = service.fetchOwnedChallenges()
            .retryWhen { retryOnError(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.code() == 200) {
                    val body = response.body()
                    // A 200 with a null body is treated the same as an empty array: the cache is
                    // cleared and ChallengesEmpty is sent.
                    this.challenges = if (body == null || body.isEmpty()) {
                        notifyChallengeListeners(ChallengesEmpty)
                        emptyList()
                    } else {
                        Timber.d("Got %s # challenges from backend", body.size)

                        notifyChallengeListeners(ChallengeLoading(1, 1))

                        toChallengeEntities(body).also {
                            notifyChallengeListeners(ChallengesLoaded(it))

                            // Listeners receive ChallengesLoaded before the database sync starts,
                            // so ChallengesSynced always follows it.
                            filterAndSync(it)
                        }
                    }
                } else if (response.code() == 401) {
                    // A 401 leaves the cached challenges as they were.
                    notifyChallengeListeners(ChallengesUnauthorized)
                } else {
                    BalanceUtils.logResponse(response)

                    // Any status other than 200 or 401, such as 204 or 500, lands here with the
                    // server's error text, or "Empty message" when the error body is null.
                    notifyChallengeListeners(
                        ChallengeRequestFailed(response.code(), response.errorBody()?.string() ?: "Empty message")
                    )
                }
            }, { error ->
                Timber.e(error, "Failed get challenges")

                // Reached only once retryOnError stops retrying and passes the error on.
                notifyChallengeListeners(ChallengeRequestError(error))
            })

        // Subscriptions from each fetch are collected here together with the two pipeline
        // subscriptions made in init.
        this.disposables.add(disposable)
    }

    /**
     * Sends the current history to history listeners again; neither list is changed.
     */
    override fun clearCache() {
        notifyHistoryListeners(HistoryLoaded(this.challengeHistory))
    }

    /**
     * Only the challenge cache is emptied; history is left as it is.
     */
    fun clearChallenges() {
        this.challenges = emptyList()

        notifyChallengeListeners(ChallengesEmpty)
    }

    fun addChallengeListener(callback: (ChallengeEvent) -> Unit) {
        this.challengeListeners.add(callback)
    }

    fun addHistoryListener(callback: (HistoryEvent) -> Unit) {
        this.historyListeners.add(callback)
    }

    fun removeHistoryListener(callback: (HistoryEvent) -> Unit) {
        this.historyListeners.remove(callback)
    }

    fun removeChallengeListener(callback: (ChallengeEvent) -> Unit) {
        this.challengeListeners.remove(callback)
    }

    // The names the application calls these under

    fun setResultListener(callback: (ChallengeEvent) -> Unit) = addChallengeListener(callback)

    /**
     * A forced sync, or one whose result is to be announced, fetches at once; otherwise the request
     * goes through the one-minute throttle.
     */
    fun syncChallenges(notify: Boolean = false, force: Boolean = false) =
        requestChallengeEntities(notify || force)

    /**
     * Uses the interface's default for immediate.
     */
    fun syncChallengeResults() = requestChallengeHistoryEntities()

    fun reload(immediate: Boolean) = requestChallengeHistoryEntities(immediate)

    fun clearAll() = clearChallenges()

    /**
     * onlyIfHasActive skips the network when nothing is cached, which means the first load has to
     * be requested without it.
     */
    override fun requestChallengeEntities(immediate: Boolean, onlyIfHasActive: Boolean) {
        Timber.d(
            "request read challenge, immediate = %s, onlyIfHasActive = %s",
            immediate,
            onlyIfHasActive
        )

        // The cached list is announced first, even when it is empty and even when the method
        // returns early on the next line.
        notifyChallengeListeners(ChallengesLoaded(this.challenges))

        // Returning here also skips the throttled path, so the one-minute window is not started.
        if (onlyIfHasActive && this.challenges.isEmpty()) return

        if (immediate) {
            fetchChallenges()
        } else {
            this.challengeRequests.onNext(Any())
        }
    }

    override fun requestChallengeHistoryEntities(immediate: Boolean) {
        Timber.d("request read challenge history, immediate = %s", immediate)

        // Unlike the challenge path, an empty history cache is not announced.
        if (this.challengeHistory.isNotEmpty()) {
            notifyHistoryListeners(HistoryLoaded(this.challengeHistory))
        }

        if (immediate) {
            fetchChallengeHistory()
        } else {
            this.historyRequests.onNext(Any())
        }
    }

    /**
     * Creates a challenge through the service and reports progress only to the given callback;
     * challenge listeners hear about it after the cache is updated.
     */
    override fun observeChallenges(request: ChallengeCreateRequest, func: (CreateEvent) -> Unit) {
        Timber.d("Creating challenge with reward = %s", request.reward)

        func(CreateStarted)

        val subscription =
            service.fetchChallenge(request)
                .retryWhen { retryOnError(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val body = response.body()
                    // isSuccessful means a 2xx status; a 2xx with a null body goes to the failure
                    // branch and reports that 2xx code.
                    if (response.isSuccessful && body != null) {
                        Timber.d("Created challenge with id = %s", body.uuid)

                        body.toChallengeEntity().also { challenge ->
                            func(CreateSucceeded(challenge))

                            // Appended without checking for an existing uuid, unlike
                            // replaceChallenge.
                            appendChallenge(challenge)
                            notifyChallengeListeners(ChallengesLoaded(this.challenges))

                            // Template challenges are announced as created, and all others as
                            // updated.
                            if (challenge.isTemplate) {
                                notifyChallengeListeners(ChallengeCreated(challenge))
                            } else {
                                notifyChallengeListeners(ChallengeUpdated(challenge))
                            }
                        }
                    } else {
                        BalanceUtils.logResponse(response)

                        func(
                            CreateFailed(
                                response.code(),
                                response.errorBody()?.string() ?: "Empty message"
                            )
                        )
                    }
                }, { error: Throwable ->
                    Timber.e(error, "Failed create challenge")

                    func(CreateError(error))
                })

        this.disposables.add(subscription)
    }

    /**
     * No duplicate check: appending the same uuid twice leaves two entries.
     */
    private fun appendChallenge(challenge: ChallengeEntity) {
        this.challenges = this.challenges + challenge
    }


    /**
     * Follows fetchChallenges against service.fetchChallenges and the history cache, except that a
     * 401 sends HistoryEmpty and leaves the cache untouched.
     */
    fun fetchChallengeHistory() {
        Timber.d("getChallengeHistory")

        notifyHistoryListeners(HistoryLoading(0, 1))

        val disposable = service.fetchChallenges()
            .retryWhen { retryOnError(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.code() == 200) {
                    val body = response.body()
                    this.challengeHistory = if (body == null || body.isEmpty()) {
                        Timber.d("got no history from backend")
                        notifyHistoryListeners(HistoryEmpty)
                        emptyList()
                    } else {
                        Timber.d("Got %s # challenge history from backend", body.size)

                        notifyHistoryListeners(HistoryLoading(1, 1))

                        toChallengeEntities(body).also {
                            notifyHistoryListeners(HistoryLoaded(it))

                            // The resulting ChallengesSynced goes to challenge listeners, not
                            // history listeners.
                            filterAndSync(it)
                        }
                    }
                } else if (response.code() == 401) {
                    notifyHistoryListeners(HistoryEmpty)
                } else {
                    BalanceUtils.logResponse(response)

                    notifyHistoryListeners(
                        HistoryRequestFailed(
                            response.code(),
                            response.errorBody()?.string() ?: "Empty message"
                        )
                    )
                }
            }, { error ->
                Timber.e(error, "Failed get challenge history")

                notifyHistoryListeners(HistoryRequestError(error))
            })

        this.disposables.add(disposable)
    }

    /**
     * Changes no cached state and notifies no listener; a failed or bodiless response becomes an
     * ApiException, which the Single delivers as an error.
     */
    override fun findChallengeByJoinCode(joinCode: String) =
        service.joinChallenge(joinCode)
            .map { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    body.toChallengeEntity()
                } else {
                    BalanceUtils.logResponse(response)

                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to find challenge with joinCode = $joinCode"
                    )
                }
            }
            .doOnSuccess { Timber.d("found challenge = %s", it) }

    /**
     * When already a member, ChallengeJoined is sent at call time rather than at subscription, and
     * no request is made.
     */
    override fun createChallenge(challenge: ChallengeEntity): Single<ChallengeEntity> =
        if (challenge.isMember) {
            notifyChallengeListeners(ChallengeJoined(challenge))

            Single.just(challenge)
        } else {
            service.getChallenge(challenge.uuid)
                .map { response ->
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        body.toChallengeEntity()
                    } else {
                        BalanceUtils.logResponse(response)

                        throw ApiException(
                            response.code(),
                            response.message(),
                            "Failed to join challenge with uuid = ${challenge.uuid}"
                        )
                    }
                }
                .doOnSuccess {
                    // No scheduler is applied in these chains, so the cache update and listener
                    // calls run on whichever thread delivers the result to the subscriber.
                    Timber.d("joined challenge = %s", it)

                    appendChallenge(it)
                    notifyChallengeListeners(ChallengesLoaded(this.challenges))
                    notifyChallengeListeners(ChallengeJoined(it))
                }
        }

    /**
     * Success maps to Unit; any non-2xx status throws inside map and ends the Single with an
     * ApiException.
     */
    override fun updateChallenge(challenge: ChallengeEntity): Single<Unit> =
        service.updateChallenge(challenge)
            .map { response ->
                if (!response.isSuccessful) {
                    BalanceUtils.logResponse(response)

                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to update challenge with id = ${challenge.uuid}"
                    )
                }
            }
            .doOnSuccess {
                Timber.d("updated challenge = %s", challenge.uuid)

                // The local copy passed in is cached, not a server response, and it moves to the
                // end of the list.
                replaceChallenge(challenge)
                notifyChallengeListeners(ChallengesLoaded(this.challenges))
            }

    /**
     * isDone chooses which cache loses the entry and which listener group is told; only one of the
     * two lists is touched.
     */
    override fun deleteChallenge(challenge: ChallengeEntity) =
        service.deleteChallenge(challenge.uuid)
            .doOnComplete {
                Timber.d("deleted challenge = %s", challenge.uuid)

                if (challenge.isDone()) {
                    removeFromHistory(challenge.uuid)
                    notifyHistoryListeners(HistoryLoaded(this.challengeHistory))
                } else {
                    removeChallenge(challenge.uuid)
                    notifyChallengeListeners(ChallengesLoaded(this.challenges))
                }
            }

    /**
     * Removes the uuid from the challenge cache only, and only after a 2xx response.
     */
    override fun leaveChallenge(uuid: ParcelUuid): Single<Unit> =
        service.leaveChallenge(uuid)
            .map { response ->
                if (!response.isSuccessful) {
                    BalanceUtils.logResponse(response)

                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to leave challenge with id = ${uuid.toString()}"
                    )
                }
            }
            .doOnSuccess {
                Timber.d("left challenge = %s", uuid)

                removeChallenge(uuid)
                notifyChallengeListeners(ChallengesLoaded(this.challenges))
            }

    /**
     * Events delivered to history listeners; HistoryCleared and HistoryError let a handler match
     * several cases at once.
     */
    sealed class HistoryEvent {
        class HistoryLoaded(val data: List<ChallengeEntity>) : HistoryEvent() {
            /**
             * entries and data are the same list.
             */
            val entries get() = data
        }
        /**
         * The throwable, code, message, step and total parameters in these classes are not stored
         * as properties, so a listener can act only on the event's type.
         */
        class HistoryRequestError(t: Throwable) : HistoryError()
        class HistoryRequestFailed(code: Int, message: String) : HistoryError()
        class HistoryLoading(step: Int, total: Int) : HistoryEvent()
        object HistoryEmpty : HistoryCleared()

        // The names the challenge tab handles these under
        sealed class HistoryCleared : HistoryEvent()
        sealed class HistoryError : HistoryEvent()
    }

    /**
     * Events delivered to challenge listeners, including results of create, join, update, delete
     * and leave.
     */
    sealed class ChallengeEvent {
        class ChallengeLoading(step: Int, total: Int) : ChallengeEvent()
        class ChallengesLoaded(val data: List<ChallengeEntity>) : ChallengeEvent()
        class ChallengesSynced(val data: List<ChallengeEntity>) : ChallengeEvent()
        class ChallengeCreated(val challenge: ChallengeEntity) : ChallengeEvent()
        class ChallengeJoined(val challenge: ChallengeEntity) : ChallengeEvent()
        class ChallengeUpdated(val challenge: ChallengeEntity) : ChallengeEvent()
        object ChallengesEmpty : ChallengeEvent()
        object ChallengesUnauthorized : ChallengeEvent()
        /**
         * As with the history events, code and message are constructor parameters only and cannot
         * be read by listeners.
         */
        class ChallengeRequestFailed(
            code: Int,
            message: String
        ) : ChallengeEvent()

        class ChallengeRequestError(t: Throwable) :
            ChallengeEvent()
    }

    /**
     * Sent only to the callback passed to observeChallenges; CreateStarted matches as Cancelled in
     * a when over the grouping classes.
     */
    sealed class CreateEvent {
        object CreateStarted : Cancelled()
        /**
         * challenge and the inherited value refer to the same entity.
         */
        class CreateSucceeded(val challenge: ChallengeEntity) : Success(challenge)
        class CreateError(val t: Throwable) : Failure(t)
        class CreateFailed(code: Int, message: String) : HttpError(code, message)

        // The names the view model reads these under
        sealed class Cancelled : CreateEvent()
        sealed class Success(val value: ChallengeEntity) : CreateEvent()
        sealed class Failure(val value: Throwable) : CreateEvent()
        sealed class HttpError(val code: Int, val message: String) : CreateEvent()
    }
}
