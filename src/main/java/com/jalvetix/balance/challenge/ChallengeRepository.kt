package com.jalvetix.balance.challenge

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import io.reactivex.Completable

interface ChallengeRepository {
    /**
     * With refresh false, cached results may be returned; joined limits results to joined
     * challenges.
     */
    fun requestChallengeEntities(refresh: Boolean = false, joined: Boolean = false)
    fun updateChallenge(challenge: ChallengeEntity): g.b.l_2<Unit>
    fun requestChallengeHistoryEntities(refresh: Boolean = false)
    fun findChallengeByJoinCode(joinCode: String): g.b.l_2<ChallengeEntity>
    fun leaveChallenge(uuid: ParcelUuid): g.b.l_2<Unit>
    fun deleteChallenge(challenge: ChallengeEntity): Completable
    fun createChallenge(challenge: ChallengeEntity): g.b.l_2<ChallengeEntity>
    /**
     * Reports its result through the callback instead of returning a stream.
     */
    fun submitChallenge(request: ChallengeCreateRequest, callback: (v.d_2) -> Unit)
    /**
     * Drops cached challenges so the next request loads them again.
     */
    fun clearCache()
}
