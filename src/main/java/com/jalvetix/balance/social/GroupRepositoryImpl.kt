/*
 * Keeps social groups in sync between a remote group API, an in-memory cache keyed by group id and
 * date, and the local database's group and member tables. Server calls run on the IO scheduler,
 * and unsuccessful responses become ApiException. Successful results go to the cache and the
 * database through storeGroup, updateGroup, insertGroups or removeGroupById. A bulk refresh lists
 * the group ids for a date, fetches each group's status and replaces every stored group; it starts
 * either at once or when a date is pushed into a subject that is watched from construction on. The
 * UI reads the database through LiveData, where rows for the same group collapse into one,
 * preferring today's date.
 */
package com.jalvetix.balance.social

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.social.dto.GroupDateRequest
import com.jalvetix.balance.social.dto.GroupDto
import com.jalvetix.balance.social.dto.GroupData
import com.jalvetix.balance.social.dto.GroupNameRequest
import com.jalvetix.balance.social.dto.GroupCreateRequest
import com.jalvetix.balance.social.dto.GroupWithMembersData
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.social.group.toEntity
import com.jalvetix.balance.social.group.toGroupRecord
import com.jalvetix.balance.social.group.toGroupWithMembers
import com.jalvetix.balance.social.group.toZeroStatistics
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.logResponse
import com.jalvetix.balance.util.ApiException
import com.jalvetix.balance.util.withRetries
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import org.threeten.bp.LocalDate
import retrofit2.Response
import app.ble.formatLocalDate
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class GroupRepositoryImpl(private val groupApi: GroupApi, private val database: Database) : GroupRepository {

    /**
     * Dates pushed here by setCacheEnabled(false) drive bulk refreshes through the subscription
     * made in init.
     */
    private val groupsSubject = BehaviorSubject.create<String>()
    private val disposables = CompositeDisposable()
    /**
     * Keyed by (group id, date string), so one group can be cached once per date. It is a var
     * because removeGroupById replaces the whole map with a filtered copy.
     */
    private var groupCache = mutableMapOf<Pair<Int, String>, GroupWithMembersData>()

    /**
     * Subscribes once at construction so that dates pushed later into groupsSubject are fetched.
     * The emitted lists are ignored because readGroupsFromBackend already writes them to the
     * database in doOnNext. The subscription is kept in disposables.
     */
    init {
        disposables.add(observeGroupsByDate()
            .observeOn(Schedulers.computation())
            .subscribe({
                // ignore
            }, { throwable ->
                Timber.i(throwable, "Failed to query backend for group data")
            }))
    }

    /**
     * Shared by insertGroup (isOpen = true) and saveGroup (isOpen = false). The local copy changes
     * only after the server accepts the call.
     */
    private fun openOrCloseGroup(group: GroupEntity, isOpen: Boolean): Single<GroupEntity> {
        val uploadModel = if (isOpen) groupApi.openGroup(group.id) else groupApi.closeGroup(group.id)
        return uploadModel
            .subscribeOn(Schedulers.io())
            .retryWhen { it.toObservable().withRetries(1).toFlowable(BackpressureStrategy.MISSING) }
            .map { response ->
                if (response.isSuccessful) {
                    Timber.i("openCloseGroup group = %s, isOpen = %s", group.name, isOpen)
                    val updated = group.copy(isOpen = isOpen)
                    // Writes only the group record and leaves members alone. The cache entry is
                    // refreshed only if one exists for the same id and date.
                    updateGroup(updated.toGroupRecord())
                    updated
                } else {
                    response.logResponse()
                    // Thrown inside map, so it reaches the subscriber as an error. The message
                    // says "open" even when the group is being closed.
                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to open group ${group.name}"
                    )
                }
            }
    }

    /**
     * The cache entry is written before the database transaction, so a cache read can see the
     * group before the rows are stored.
     */
    private fun storeGroup(group: GroupWithMembersData) {
        groupCache[group.group.id to group.group.date] = group
        database.runInTransaction {
            Timber.i("store group = %s", group.group)
            database.socialDao.let {
                it.insertGroups(listOf(group.group))
                it.insertMembers(group.members)
            }
        }
    }

    private fun updateGroup(group: GroupData) {
        val key = group.id to group.date
        // Updates the cache only when the (id, date) entry exists. A group that was never cached
        // gets no cache entry here, but its record is still written to the database.
        groupCache[key]?.let { groupCache[key] = it.copy(group = group) }
        database.runInTransaction {
            database.socialDao.let {
                Timber.i("update group = %s", group)
                it.insertGroups(listOf(group))
            }
        }
    }

    /**
     * Replaces the stored data rather than merging it. Both tables are cleared in the same
     * transaction that inserts the new rows, so groups absent from this list disappear from the
     * database. Cache entries are added but never cleared here.
     */
    private fun insertGroups(groups: List<GroupWithMembersData>) {
        val dt = groups.map(GroupWithMembersData::group)
        val members = groups.flatMap(GroupWithMembersData::members)
        Timber.i("groups = %s", dt.map(GroupData::name))
        groups.forEach { entry ->
            groupCache[entry.group.id to entry.group.date] = entry
        }
        database.runInTransaction {
            database.socialDao.let {
                it.clearGroups()
                it.clearMembers()
                Timber.i("inserting groups = %s", dt.map { i -> "${i.name}/${i.date}" })
                // Lists longer than 20 entries are logged only as a count, to keep the log line
                // short.
                if (members.size > 20) {
                    Timber.i("inserting group members # = %s", members.size)
                }
                else {
                    Timber.i("inserting group members = %s", members.map { it.name })
                }
                val ids = it.insertGroups(dt)
                val memberIds = it.insertMembers(members)
                Timber.i("inserting groups result = %s", ids)
                if (memberIds.size>20) {
                    Timber.i("inserting members result # = %s", memberIds.size)
                }
                else {
                    Timber.i("inserting members result = %s", memberIds)
                }
            }
        }
    }

    private fun removeGroupById(id: Int) {
        Timber.i("removing group id = %s", id)
        // Drops the entries for this id under every date. For example, keys (7, day1), (7, day2)
        // and (8, day1) leave only (8, day1).
        groupCache = groupCache.filter { (k, _) -> k.first != id }.toMutableMap()
        // The database delete runs on a new thread, so it can finish after the caller returns.
        // Members are deleted before their group.
        thread {
            database.runInTransaction {
                database.socialDao.let {
                    it.deleteMembers(id)
                    it.deleteGroup(id)
                }
            }
        }
    }

    /**
     * Success needs both a successful status and a non-null body. Anything else becomes an
     * ApiException carrying the HTTP code, which fetchGroupMembers checks for 404.
     */
    private fun getGroupDtoObservable(id: Int, date: String): Single<GroupDto> {
        return groupApi
            .groupStatus(id, date)
            .subscribeOn(Schedulers.io())
            .retryWhen { it.toObservable().withRetries(1).toFlowable(BackpressureStrategy.MISSING) }
            .map { response ->
                val body = response.body()
                Timber.i("group dto = %s", body)
                if (response.isSuccessful && body != null) {
                    body
                } else {
                    Timber.w("Failed to load group with id = %s, message = %s", id, response)
                    response.logResponse()
                    throw ApiException(
                        response.code(),
                        response.message(),
                        "No group with id = $id"
                    )
                }
            }
    }

    private fun fetchGroupsForDate(date: String): Observable<List<GroupWithMembersData>> {
        Timber.i("reading from backend group data for date = %s, thread = %s", date, Thread.currentThread().name)
        return readGroupsFromBackend(date)
    }

    private fun mapGroup(groups: List<GroupWithMembersData>): List<GroupEntity> {
        return groups.mapGroupsToEntities()
    }

    /**
     * Groups the rows by id and keeps one entity per group. The row dated today is used if there
     * is one. Otherwise the first row is used with its statistics zeroed. For example, id 3 with
     * rows for yesterday and today yields today's row. With only yesterday's row, it yields that
     * row with zero statistics.
     */
    private fun List<GroupWithMembersData>.mapGroupsToEntities(): List<GroupEntity> {
        val currentDate = LocalDate.now()
        val today = formatLocalDate(currentDate)
        return this.groupBy { it.group.id }
            .map { (_, entries) ->
                entries.find { it.group.date == today }?.let { g ->
                    g.toEntity()
                } ?: entries.first().toEntity().toZeroStatistics()
            }
    }

    /**
     * Each id from the list triggers its own status request. flatMap can deliver them out of
     * order, and toList waits for all of them. If any request fails, the whole list fails and
     * insertGroups is never reached, so the stored groups stay as they were.
     */
    private fun readGroupsFromBackend(date: String): Observable<List<GroupWithMembersData>> {
        return groupApi
            .getGroups(date)
            .subscribeOn(Schedulers.io())
            .retryWhen { it.withRetries(2) }
            .flatMapIterable { it }
            .flatMap { groupId ->
                getGroupDtoObservable(groupId.id, date).toObservable()
            }
            .map { it.toGroupWithMembers(date) }
            .toList()
            .toObservable()
            .doOnNext { groups ->
                insertGroups(groups)
            }
    }

    /**
     * flatMap lets the fetch for a new date start while the fetch for an earlier date is still
     * running.
     */
    private fun observeGroupsByDate(): Observable<List<GroupWithMembersData>> {
        // timeout limits each fetch for a pushed date to one minute; waiting for the next date
        // pushed into groupsSubject is not limited. A failed fetch is logged and ends only itself.
        return groupsSubject.flatMap { date ->
            fetchGroupsForDate(date).timeout(1, TimeUnit.MINUTES)
                .doOnError { Timber.i(it, "Failed to query backend for group data") }
                .onErrorResumeNext(Observable.empty<List<GroupWithMembersData>>())
        }
    }

    /**
     * Implemented as a close call: it sends closeGroup and stores the group with isOpen = false.
     */
    override fun saveGroup(group: GroupEntity): Single<GroupEntity> {
        return openOrCloseGroup(group, false)
    }

    /**
     * Returns the cached entry without a network call unless isForced is set or nothing is cached
     * for (id, date). A fetched result is stored. A 404 also removes the group locally, and the
     * error still reaches the subscriber.
     */
    override fun fetchGroupMembers(id: Int, date: String, isForced: Boolean): Single<GroupEntity> {
        val item = groupCache[id to date]
        return if (isForced || item == null) {
            getGroupDtoObservable(id, date)
                .doOnEvent { dto, t ->
                    if (dto != null) {
                        storeGroup(dto.toGroupWithMembers(date))
                    } else if (t is ApiException && t.code == 404) {
                        removeGroupById(id)
                    }
                }
                .map { it.toEntity(date) }
        } else {
            Timber.i("Return from cache")
            Single.just(item.toEntity())
        }
    }

    /**
     * Runs in two steps. The join call returns only an id, and the full group is then loaded for
     * the given date, stored and mapped to an entity.
     */
    override fun findGroupByJoinCode(joinCode: String, date: String): Single<GroupEntity> {
        return groupApi
            .joinGroup(joinCode, GroupDateRequest(date))
            .flatMap { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    Timber.i("dto received from join group = %s", body)
                    getGroupDtoObservable(body.id, date)
                } else {
                    response.logResponse()
                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to join group with joinCode = $joinCode"
                    )
                }
            }
            .doOnSuccess {
                val g = it.toGroupWithMembers(date)
                storeGroup(g)
            }
            .map { it.toEntity(date) }
    }

    /**
     * Runs on a new thread, so the cache and tables may still hold data right after this returns.
     * The two clears are not wrapped in a transaction.
     */
    override fun clear() {
        thread {
            groupCache.clear()
            database.socialDao.apply {
                clearGroups()
                clearMembers()
            }
        }
    }

    /**
     * Same two-step pattern as findGroupByJoinCode, but it looks the group up with findGroup
     * instead of joining it.
     */
    override fun loadGroupsForDate(joinCode: String, date: String): Single<GroupEntity> {
        return groupApi
            .findGroup(joinCode, date)
            .flatMap { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    Timber.i("dto received from create group = %s", body)
                    getGroupDtoObservable(body.id, date)
                } else {
                    response.logResponse()
                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to find group with joinCode = $joinCode"
                    )
                }
            }
            .doOnSuccess {
                val g = it.toGroupWithMembers(date)
                storeGroup(g)
            }
            .map { it.toEntity(date) }
    }

    override fun leaveGroup(group: GroupEntity): Single<Response<Void?>> {
        return groupApi.leaveGroup(group.id)
            .subscribeOn(Schedulers.io())
            .retryWhen { it.toObservable().withRetries(1).toFlowable(BackpressureStrategy.MISSING) }
            .doOnEvent { response, t ->
                when {
                    // On a failed call the response is null, so it is checked before use and the
                    // t != null case is reached.
                    response != null && response.isSuccessful -> {
                        Timber.i("left group %s", group.name)
                        removeGroupById(group.id)
                    }
                    // Only 4xx responses are turned into errors. Other unsuccessful responses
                    // reach the subscriber as the Response itself, without local removal.
                    response != null && response.code() in 400..499 -> throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to leave group ${group.name}"
                    )
                    t != null -> throw t
                }
            }
    }

    /**
     * The create call is retried by withRetries like the other calls. After it succeeds, the new
     * group's full status is fetched for the date and stored.
     */
    override fun createGroup(name: String, visibility: Visibility, date: String): Single<GroupEntity> {
        return groupApi
            .createGroup(GroupCreateRequest(name, visibility, date))
            .subscribeOn(Schedulers.io())
            .retryWhen { it.toObservable().withRetries(1).toFlowable(BackpressureStrategy.MISSING) }
            .flatMap { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    Timber.i("dto received from create group = %s", body)
                    getGroupDtoObservable(body.id, date)
                } else {
                    response.logResponse()
                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to create group with name = $name"
                    )
                }
            }
            .doOnSuccess {
                val g = it.toGroupWithMembers(date)
                storeGroup(g)
            }
            .map { it.toEntity(date) }
    }

    /**
     * Reads from the server only and touches neither the cache nor the database.
     */
    override fun getGroup(id: Int, date: String): Single<GroupEntity> {
        return getGroupDtoObservable(id, date).map { it.toEntity(date) }
    }

    /**
     * The new name is stored locally only after the server accepts it, through updateGroup.
     */
    override fun changeGroupName(group: GroupEntity, name: String): Single<GroupEntity> {
        return groupApi.changeGroupName(group.id, GroupNameRequest(name))
            .subscribeOn(Schedulers.io())
            .retryWhen { it.toObservable().withRetries(1).toFlowable(BackpressureStrategy.MISSING) }
            .map { response ->
                if (response.isSuccessful) {
                    Timber.i("changeGroupName group name for group %s to %s", group.name, name)
                    val updated = group.copy(name = name)
                    updateGroup(updated.toGroupRecord())
                    updated
                } else {
                    response.logResponse()
                    throw ApiException(
                        response.code(),
                        response.message(),
                        "Failed to change group name for group ${group.name}"
                    )
                }
            }
    }

    /**
     * The local cache and database rows are removed only after the delete call completes.
     */
    override fun removeGroup(group: GroupEntity): Completable {
        return groupApi.deleteGroup(group.id).subscribeOn(Schedulers.io())
            .retryWhen { it.toObservable().withRetries(1).toFlowable(BackpressureStrategy.MISSING) }
            .doOnComplete {
                removeGroupById(group.id)
            }
    }

    override fun observeGroups(activity: FragmentActivity): LiveData<List<GroupEntity>> {
        // Every database change re-emits the mapped list, so the UI follows insertGroups,
        // storeGroup and removals without polling.
        return Transformations.map(database.socialDao.getGroups()) { mapGroup(it) }
    }

    /**
     * With immediate set, it starts its own fetch for the current date with no timeout. Otherwise
     * it hands the date to groupsSubject, where the fetch from init runs with a one-minute
     * timeout. take(1) stops after the single list that readGroupsFromBackend emits.
     */
    override fun setCacheEnabled(immediate: Boolean) {
        val date = TimeUtils.formatNow()
        Timber.i("request read group data for %s, immediate = %s", date, immediate)
        if (immediate) {
            disposables.add(readGroupsFromBackend(date)
                .take(1)
                .subscribe({
                    // ignore
                }, { throwable ->
                    Timber.d(throwable, "Failed to get groups!")
                }))
        } else {
            groupsSubject.onNext(date)
        }
    }

    /**
     * Implemented as an open call: it sends openGroup and stores the group with isOpen = true.
     */
    override fun insertGroup(group: GroupEntity): Single<GroupEntity> {
        return openOrCloseGroup(group, true)
    }
}
