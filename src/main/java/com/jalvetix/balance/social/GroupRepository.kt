/*
 * Contract for group data operations, with RxJava types for single results and LiveData for the
 * observed group list. Most calls resolve to a GroupEntity, while leaveGroup returns the raw
 * Retrofit Response and removeGroup returns a Completable. observeGroups takes a FragmentActivity,
 * which the returned LiveData can be tied to.
 */
package com.jalvetix.balance.social

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.social.group.GroupEntity
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response

interface GroupRepository {

    fun getGroup(groupId: Int, date: String): Single<GroupEntity>

    fun findGroupByJoinCode(joinCode: String, date: String): Single<GroupEntity>

    fun insertGroup(group: GroupEntity): Single<GroupEntity>

    fun saveGroup(group: GroupEntity): Single<GroupEntity>

    fun changeGroupName(group: GroupEntity, name: String): Single<GroupEntity>

    /**
     * The Response is passed through, so the caller checks the status itself.
     */
    fun leaveGroup(group: GroupEntity): Single<Response<Void?>>

    fun removeGroup(group: GroupEntity): Completable

    fun loadGroupsForDate(joinCode: String, date: String): Single<GroupEntity>

    fun createGroup(name: String, visibility: Visibility, date: String): Single<GroupEntity>

    /**
     * The force flag is passed straight through to implementations.
     */
    fun fetchGroupMembers(groupId: Int, date: String, force: Boolean): Single<GroupEntity>

    fun observeGroups(owner: FragmentActivity): LiveData<List<GroupEntity>>

    fun setCacheEnabled(enabled: Boolean)

    /** The name the application calls setCacheEnabled by. */
    fun refresh(immediate: Boolean) = setCacheEnabled(immediate)

    /**
     * Implementations define what state this resets.
     */
    fun clear()
}

/** The name the application uses for this repository. */
typealias GroupRespository = GroupRepository
