/*
 * Drives one challenge through ChallengeService against BackendStandIn, acting as two signed-in
 * accounts in turn by assigning their tokens to ApiConfig.bearerToken. The owner creates it, the
 * member fails with an unknown code, joins with the real one, reads the member list and leaves,
 * and the owner deletes it, each call blocking so the steps run in this order.
 */
package com.jalvetix.balance.challenge

import android.app.Application
import android.os.ParcelUuid
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.util.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChallengeServiceTest {
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so the backend
        // is started before signIn runs for owner and member below.
        BackendStandIn.start()
    }

    private val owner = BackendStandIn.signIn("0702000001", "owner")
    private val member = BackendStandIn.signIn("0702000002", "member")
    private val challenges = ChallengeService.getInstance()

    @Test
    fun aChallengeIsJoinedByItsCodeLeftAndDeleted() {
        ApiConfig.bearerToken = owner
        val start = ZonedDateTime.now()
        // blockingFirst waits for the first response; body()!! fails the test if the create call
        // returned no body.
        val created = challenges.fetchChallenge(ChallengeCreateRequest(ChallengeType.Steps, ChallengeMode.ClosedCollaborate, "0", 10000, 0,
            "Walk", "Ice cream", start, start.plusDays(7))).blockingFirst().body()!!
        val uuid = ParcelUuid.fromString(created.uuid)

        ApiConfig.bearerToken = member
        // An unknown join code yields a response whose code, 404, is read instead of a body.
        assertEquals(404, challenges.joinChallenge("NOSUCH1").blockingGet().code())
        assertEquals(created.uuid, challenges.joinChallenge(created.joinCode).blockingGet().body()!!.uuid)
        assertEquals(listOf("owner", "member"), challenges.getChallenge(uuid).blockingGet().body()!!.members!!.map { it.nick })
        assertTrue(challenges.leaveChallenge(uuid).blockingGet().isSuccessful)
        assertEquals(emptyList<Any>(), challenges.fetchOwnedChallenges().blockingFirst().body())

        ApiConfig.bearerToken = owner
        // blockingAwait waits for the delete to complete before the owner's list is read, which is
        // then empty.
        challenges.deleteChallenge(uuid).blockingAwait()
        assertEquals(emptyList<Any>(), challenges.fetchOwnedChallenges().blockingFirst().body())
    }
}
