/*
 * Declares loading, creating, updating, leaving and deleting of challenges. The request methods
 * return nothing, so their results reach callers by another route than the return value.
 */
package com.jalvetix.balance.challenge

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import io.reactivex.Completable
import io.reactivex.Single

interface ChallengeRepository {
    /**
     * refresh and joined default to false when omitted.
     */
    fun requestChallengeEntities(refresh: Boolean = false, joined: Boolean = false)
    fun updateChallenge(challenge: ChallengeEntity): Single<Unit>
    fun requestChallengeHistoryEntities(refresh: Boolean = false)
    fun findChallengeByJoinCode(joinCode: String): Single<ChallengeEntity>
    fun leaveChallenge(uuid: ParcelUuid): Single<Unit>
    fun deleteChallenge(challenge: ChallengeEntity): Completable
    fun createChallenge(challenge: ChallengeEntity): Single<ChallengeEntity>
    /**
     * The callback type is the implementation class's CreateEvent.
     */
    fun observeChallenges(request: ChallengeCreateRequest, callback: (ChallengeRepositoryImpl.CreateEvent) -> Unit)
    fun clearCache()
}
