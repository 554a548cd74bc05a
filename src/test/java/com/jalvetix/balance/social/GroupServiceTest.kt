/*
 * Calls the group API directly against BackendStandIn, acting as one of two accounts by setting
 * ApiConfig.bearerToken before each call. A single group goes through creation, lookup by code,
 * join, rename, leave and delete, each result taken with a blocking RxJava call.
 */
package com.jalvetix.balance.social

import android.app.Application
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.social.dto.GroupCreateRequest
import com.jalvetix.balance.social.dto.GroupDateRequest
import com.jalvetix.balance.social.dto.GroupNameRequest
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.util.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupServiceTest {
    /**
     * Property initializers and init blocks run in declaration order, so the backend is started
     * before the two accounts below sign in to it.
     */
    init {
        BackendStandIn.start()
    }

    private val owner = BackendStandIn.signIn("0703000001", "owner")
    private val member = BackendStandIn.signIn("0703000002", "member")
    private val groups = GroupService.getInstance().api()
    private val date = "2024-03-05"

    @Test
    fun aGroupIsJoinedByItsCodeRenamedLeftAndDeleted() {
        ApiConfig.bearerToken = owner
        val id = groups.createGroup(GroupCreateRequest("Family", Visibility.VISIBILITY_TRANSPARENT, date)).blockingGet().body()!!.id
        val joinCode = groups.getGroupStatus(id, date).blockingGet().body()!!.joinCode

        ApiConfig.bearerToken = member
        // An unknown code comes back as a 404 response, not as an error in the stream.
        assertEquals(404, groups.findGroup("NOSUCH1", date).blockingGet().code())
        assertEquals(id, groups.findGroup(joinCode, date).blockingGet().body()!!.id)
        assertEquals(id, groups.joinGroup(joinCode, GroupDateRequest(date)).blockingGet().body()!!.id)
        // The members are listed in join order: the owner, then the member.
        assertEquals(listOf("owner", "member"), groups.getGroupStatus(id, date).blockingGet().body()!!.members!!.map { it.name })

        ApiConfig.bearerToken = owner
        assertTrue(groups.updateGroup(id, GroupNameRequest("Home")).blockingGet().isSuccessful)
        ApiConfig.bearerToken = member
        assertEquals("Home", groups.getGroupStatus(id, date).blockingGet().body()!!.name)
        assertTrue(groups.leaveGroup(id).blockingGet().isSuccessful)
        // Once the member has left, its list of groups for that date is empty.
        assertEquals(emptyList<Any>(), groups.getGroups(date).blockingFirst())

        ApiConfig.bearerToken = owner
        groups.deleteGroup(id).blockingAwait()
        // After deletion the owner's list for that date is empty too.
        assertEquals(emptyList<Any>(), groups.getGroups(date).blockingFirst())
    }
}
