package com.jalvetix.balance.challenge

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengeCreated
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengeJoined
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengeLoading
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengeRequestError
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengeRequestFailed
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengeUpdated
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengesEmpty
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengesLoaded
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengesSynced
import com.jalvetix.balance.challenge.ChallengeRepository2.ChallengeEvent.ChallengesUnauthorized
import com.jalvetix.balance.challenge.ChallengeRepository2.CreateEvent.CreateError
import com.jalvetix.balance.challenge.ChallengeRepository2.CreateEvent.CreateFailed
import com.jalvetix.balance.challenge.ChallengeRepository2.CreateEvent.CreateStarted
import com.jalvetix.balance.challenge.ChallengeRepository2.CreateEvent.CreateSucceeded
import com.jalvetix.balance.challenge.ChallengeRepository2.HistoryEvent.HistoryEmpty
import com.jalvetix.balance.challenge.ChallengeRepository2.HistoryEvent.HistoryLoaded
import com.jalvetix.balance.challenge.ChallengeRepository2.HistoryEvent.HistoryLoading
import com.jalvetix.balance.challenge.ChallengeRepository2.HistoryEvent.HistoryRequestError
import com.jalvetix.balance.challenge.ChallengeRepository2.HistoryEvent.HistoryRequestFailed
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
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ChallengeRepository2 constructor(
    private val database: Database,
    private val service: ChallengeRepository3,
) : ChallengeRepository {

    private val challengeRequests = g.b.y.a.X<Any>()
    private val historyRequests = g.b.y.a.X<Any>()
    private val disposables = g.b.p.a()

    private var challenges = listOf<ChallengeEntity>()
    private var challengeHistory = listOf<ChallengeEntity>()

    private val challengeListeners = mutableListOf<(ChallengeEvent) -> Unit>()
    private val historyListeners = mutableListOf<(HistoryEvent) -> Unit>()

    init {
        this.disposables.c(
            challengePipeline()
                .x(g.b.x.a.a())
                .E(g.b.s.b.a.b()) { throwable: Throwable -> n.a.a.i(
                    throwable,
                    "Failed to query backend for challenge data"
                ) }
        )
        this.disposables.c(
            historyPipeline()
                .x(g.b.x.a.a())
                .E(g.b.s.b.a.b()) { throwable: Throwable -> n.a.a.i(
                    throwable,
                    "Failed to query backend for challenge history data"
                ) }
        )
    }

    private fun historyPipeline(): g.b.h_2<g.b.h_2<Void>> {
        return this.historyRequests
            .L(60, TimeUnit.MINUTES)
            .w { _: Any ->
                val thread = Thread.currentThread()
                n.a.a.a("reading from backend challenge history data, thread = %s", thread.name)

                fetchChallengeHistory()
                g.b.h_2.n()
            }
    }

    private fun challengePipeline(): g.b.h_2<g.b.h_2<Void>> {
        return this.challengeRequests
            .L(1, TimeUnit.MINUTES)
            .w { _: Any ->
                val thread = Thread.currentThread()
                n.a.a.a("reading from backend challenge data, thread = %s", thread.name)

                fetchChallenges()
                g.b.h_2.n()
            }
    }

    // Stores the uuids of non-template, goal-reached challenges the database does not know yet, off the calling thread
    private fun filterAndSync(entities: List<ChallengeEntity>) {
        thread {
            val filtered = entities
                .filter { !it.isTemplate }
                .filter { it.isGoalReached() }
                .filter { !database.challengeDao.matchesUuid(it.uuid) }

            database.challengeDao.onUuidsFound(filtered.map { ChallengeHistoryData(it.uuid) })

            // Fired even when nothing passed the filters, so listeners can get ChallengesSynced
            // with an empty list.
            notifyChallengeListeners(ChallengesSynced(filtered))
        }
    }

    private fun notifyHistoryListeners(event: HistoryEvent) {
        this.historyListeners.forEach { it(event) }
    }

    private fun notifyChallengeListeners(event: ChallengeEvent) {
        this.challengeListeners.forEach { it(event) }
    }

    private fun removeChallenge(uuid: ParcelUuid) {
        this.challenges = this.challenges.filter { it.uuid != uuid }
    }

    private fun removeFromHistory(uuid: ParcelUuid) {
        this.challengeHistory = this.challengeHistory.filter { it.uuid != uuid }
    }

    private fun replaceChallenge(challenge: ChallengeEntity) {
        this.challenges = this.challenges.filter { it.uuid != challenge.uuid } + challenge
    }

    fun fetchChallenges() {
        n.a.a.a("getChallenges")

        notifyChallengeListeners(ChallengeLoading(0, 1))

        val disposable = service.fetchOwnedChallenges()
            .A { retryOnError(it) }
            .H(g.b.x.a.b())
            .x(g.b.o.b.a.a())
            .E({ response ->
                if (response.b() == 200) {
                    val body = response.a()
                    // A null body and an empty list are treated alike: the cache is cleared and
                    // ChallengesEmpty is sent instead of ChallengesLoaded.
                    this.challenges = if (body == null || body.isEmpty()) {
                        notifyChallengeListeners(ChallengesEmpty)
                        emptyList()
                    } else {
                        n.a.a.a("Got %s # challenges from backend", body.size)

                        notifyChallengeListeners(ChallengeLoading(1, 1))

                        // Listeners get ChallengesLoaded and the sync starts before the assignment
                        // to challenges finishes, so a listener that reads the cache from inside
                        // the callback still sees the previous list.
                        toChallengeEntities(body).also {
                            notifyChallengeListeners(ChallengesLoaded(it))

                            filterAndSync(it)
                        }
                    }
                } else if (response.b() == 401) {
                    notifyChallengeListeners(ChallengesUnauthorized)
                } else {
                    BalanceUtils.logResponse(response)

                    notifyChallengeListeners(
                        ChallengeRequestFailed(response.b(), response.d()?.H() ?: "Empty message")
                    )
                }
            }, { error ->
                n.a.a.d(error, "Failed get challenges")

                notifyChallengeListeners(ChallengeRequestError(error))
            })

        this.disposables.c(disposable)
    }

    /**
     * This re-sends the cached history and does not clear anything; the challenges cache is only
     * cleared by clearChallenges.
     */
    override fun clearCache() {
        notifyHistoryListeners(HistoryLoaded(this.challengeHistory))
    }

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

    override fun requestChallengeEntities(immediate: Boolean, onlyIfHasActive: Boolean) {
        n.a.a.a(
            "request read challenge, immediate = %s, onlyIfHasActive = %s",
            immediate,
            onlyIfHasActive
        )

        // The cached list is always sent first, even when it is empty and even when the early
        // return below then skips the fetch.
        notifyChallengeListeners(ChallengesLoaded(this.challenges))

        // With onlyIfHasActive set, an empty cache means no fetch at all, so a caller whose cache
        // is still empty gets no backend data from this path.
        if (onlyIfHasActive && this.challenges.isEmpty()) return

        if (immediate) {
            fetchChallenges()
        } else {
            // Non-immediate requests go through challengeRequests, which challengePipeline
            // throttles with a one-minute window, so a burst of requests does not trigger a fetch
            // each time. The history path does the same with a sixty-minute window.
            this.challengeRequests.e(Any())
        }
    }

    override fun requestChallengeHistoryEntities(immediate: Boolean) {
        n.a.a.a("request read challenge history, immediate = %s", immediate)

        // Unlike requestChallengeEntities, an empty history cache is not sent, so a listener sees
        // nothing until the fetch reports back.
        if (this.challengeHistory.isNotEmpty()) {
            notifyHistoryListeners(HistoryLoaded(this.challengeHistory))
        }

        if (immediate) {
            fetchChallengeHistory()
        } else {
            this.historyRequests.e(Any())
        }
    }

    override fun observeChallenges(request: ChallengeCreateRequest, func: (CreateEvent) -> Unit) {
        n.a.a.a("Creating challenge with reward = %s", request.reward)

        func(CreateStarted)

        val subscription =
            service.fetchChallenge(request)
                .A { retryOnError(it) }
                .H(g.b.x.a.b())
                .x(g.b.o.b.a.a())
                .E({ response ->
                    val body = response.a()
                    // A successful status with a null body counts as a failure and reports
                    // CreateFailed with the response code.
                    if (response.e() && body != null) {
                        n.a.a.a("Created challenge with id = %s", body.uuid)

                        body.toChallengeEntity().also { challenge ->
                            func(CreateSucceeded(challenge))

                            // Appended without a uuid check, so creating a challenge whose uuid is
                            // already cached leaves two entries with that uuid.
                            appendChallenge(challenge)
                            notifyChallengeListeners(ChallengesLoaded(this.challenges))

                            // Template challenges are reported as ChallengeCreated and all others
                            // as ChallengeUpdated, after ChallengesLoaded.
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
                                response.b(),
                                response.d()?.H() ?: "Empty message"
                            )
                        )
                    }
                }, { error: Throwable ->
                    n.a.a.d(error, "Failed create challenge")

                    func(CreateError(error))
                })

        this.disposables.c(subscription)
    }

    private fun appendChallenge(challenge: ChallengeEntity) {
        this.challenges = this.challenges + challenge
    }


    fun fetchChallengeHistory() {
        n.a.a.a("getChallengeHistory")

        notifyHistoryListeners(HistoryLoading(0, 1))

        val disposable = service.fetchChallenges()
            .A { retryOnError(it) }
            .H(g.b.x.a.b())
            .x(g.b.o.b.a.a())
            .E({ response ->
                if (response.b() == 200) {
                    val body = response.a()
                    // Same empty handling as the challenge fetch: a null or empty body clears the
                    // history cache and sends HistoryEmpty.
                    this.challengeHistory = if (body == null || body.isEmpty()) {
                        n.a.a.a("got no history from backend")
                        notifyHistoryListeners(HistoryEmpty)
                        emptyList()
                    } else {
                        n.a.a.a("Got %s # challenge history from backend", body.size)

                        notifyHistoryListeners(HistoryLoading(1, 1))

                        toChallengeEntities(body).also {
                            notifyHistoryListeners(HistoryLoaded(it))

                            filterAndSync(it)
                        }
                    }
                } else if (response.b() == 401) {
                    notifyHistoryListeners(HistoryEmpty)
                } else {
                    BalanceUtils.logResponse(response)

                    notifyHistoryListeners(
                        HistoryRequestFailed(
                            response.b(),
                            response.d()?.H() ?: "Empty message"
                        )
                    )
                }
            }, { error ->
                n.a.a.d(error, "Failed get challenge history")

                notifyHistoryListeners(HistoryRequestError(error))
            })

        this.disposables.c(disposable)
    }

    /**
     * The result is not added to the cache and no listener is told; this only looks up the
     * challenge.
     */
    override fun findChallengeByJoinCode(joinCode: String) =
        service.joinChallenge(joinCode)
            .h { response ->
                val body = response.a()
                if (response.e() && body != null) {
                    body.toChallengeEntity()
                } else {
                    BalanceUtils.logResponse(response)

                    throw ApiException(
                        response.b(),
                        response.f(),
                        "Failed to find challenge with joinCode = $joinCode"
                    )
                }
            }
            .e { n.a.a.a("found challenge = %s", it) }

    override fun createChallenge(challenge: ChallengeEntity): g.b.l_2<ChallengeEntity> =
        if (challenge.isMember) {
            notifyChallengeListeners(ChallengeJoined(challenge))

            g.b.l_2.g(challenge)
        } else {
            service.getChallenge(challenge.uuid)
                .h { response ->
                    val body = response.a()
                    if (response.e() && body != null) {
                        body.toChallengeEntity()
                    } else {
                        BalanceUtils.logResponse(response)

                        throw ApiException(
                            response.b(),
                            response.f(),
                            "Failed to join challenge with uuid = ${challenge.uuid}"
                        )
                    }
                }
                .e {
                    n.a.a.a("joined challenge = %s", it)

                    appendChallenge(it)
                    notifyChallengeListeners(ChallengesLoaded(this.challenges))
                    notifyChallengeListeners(ChallengeJoined(it))
                }
        }

    /**
     * The cache gets the caller's entity, not a server copy, and only after a successful response;
     * a failed response throws ApiException and skips the side effects in e.
     */
    override fun updateChallenge(challenge: ChallengeEntity): g.b.l_2<Unit> =
        service.updateChallenge(challenge)
            .h { response ->
                if (!response.e()) {
                    BalanceUtils.logResponse(response)

                    throw ApiException(
                        response.b(),
                        response.f(),
                        "Failed to update challenge with id = ${challenge.uuid}"
                    )
                }
            }
            .e {
                n.a.a.a("updated challenge = %s", challenge.uuid)

                // replaceChallenge removes the old entry and adds the new one at the end, so an
                // updated challenge moves to the end of the list.
                replaceChallenge(challenge)
                notifyChallengeListeners(ChallengesLoaded(this.challenges))
            }

    override fun deleteChallenge(challenge: ChallengeEntity) =
        service.deleteChallenge(challenge.uuid)
            .c {
                n.a.a.a("deleted challenge = %s", challenge.uuid)

                // Whether the history cache or the challenges cache is updated depends on isDone
                // of the passed entity, so a stale entity can make the wrong cache lose the entry
                // while the other keeps it.
                if (challenge.isDone()) {
                    removeFromHistory(challenge.uuid)
                    notifyHistoryListeners(HistoryLoaded(this.challengeHistory))
                } else {
                    removeChallenge(challenge.uuid)
                    notifyChallengeListeners(ChallengesLoaded(this.challenges))
                }
            }

    override fun leaveChallenge(uuid: ParcelUuid): g.b.l_2<Unit> =
        service.leaveChallenge(uuid)
            .h { response ->
                if (!response.e()) {
                    BalanceUtils.logResponse(response)

                    throw ApiException(
                        response.b(),
                        response.f(),
                        "Failed to leave challenge with id = ${uuid.toString()}"
                    )
                }
            }
            .e {
                n.a.a.a("left challenge = %s", uuid)

                // removeChallenge only touches the challenges cache; a left challenge that is in
                // history stays there.
                removeChallenge(uuid)
                notifyChallengeListeners(ChallengesLoaded(this.challenges))
            }

    /**
     * Only HistoryLoaded exposes its data; the arguments of the other events are constructor
     * parameters, not properties, so listeners cannot read them.
     */
    sealed class HistoryEvent {
        class HistoryLoaded(val data: List<ChallengeEntity>) : HistoryEvent()
        class HistoryRequestError(t: Throwable) : HistoryEvent()
        class HistoryRequestFailed(code: Int, message: String) : HistoryEvent()
        class HistoryLoading(step: Int, total: Int) : HistoryEvent()
        object HistoryEmpty : HistoryEvent()
    }

    /**
     * As with HistoryEvent, the step, total, code, message and throwable passed to these events
     * are not stored as properties.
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
        class ChallengeRequestFailed(
            code: Int,
            message: String
        ) : ChallengeEvent()

        class ChallengeRequestError(t: Throwable) :
            ChallengeEvent()
    }

    /**
     * Unlike the two other event types, the failure events here keep their code, message and
     * throwable as properties.
     */
    sealed class CreateEvent {
        object CreateStarted : CreateEvent()
        class CreateSucceeded(val challenge: ChallengeEntity) : CreateEvent()
        class CreateError(val t: Throwable) : CreateEvent()
        class CreateFailed(val code: Int, val message: String) : CreateEvent()
    }
}
