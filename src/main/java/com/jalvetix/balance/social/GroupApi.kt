/*
 * Retrofit interface for the server's group endpoints, with RxJava return types. Most calls return
 * a Single wrapping a Retrofit Response, so callers can check the HTTP status and read the body
 * from one emission. deleteGroup returns a Completable, which carries no body or status. getGroups
 * emits the list as an Observable. The extension functions at the end only forward to the
 * interface methods under other names.
 */
package com.jalvetix.balance.social

import com.jalvetix.balance.social.dto.GroupCreateRequest
import com.jalvetix.balance.social.dto.GroupDateRequest
import com.jalvetix.balance.social.dto.GroupDto
import com.jalvetix.balance.social.dto.GroupId
import com.jalvetix.balance.social.dto.GroupNameRequest
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query

interface GroupApi {

    @Headers("Content-Type: application/json")
    @POST("groups/create")
    fun createGroup(@Body data: GroupCreateRequest): Single<Response<GroupId>>

    @Headers("Content-Type: application/json")
    @PUT("groups/{groupId}/open")
    fun openGroup(@Path("groupId") groupId: Int): Single<Response<Void?>>

    @Headers("Content-Type: application/json")
    @PUT("groups/{groupId}/close")
    fun closeGroup(@Path("groupId") groupId: Int): Single<Response<Void?>>

    @Headers("Content-Type: application/json")
    @PUT("groups/{groupId}/leave")
    fun leaveGroup(@Path("groupId") groupId: Int): Single<Response<Void?>>

    /**
     * Unlike the other PUT calls, this one puts the join code string in the path rather than a
     * numeric id, and it sends a date in the JSON body.
     */
    @Headers("Content-Type: application/json")
    @PUT("groups/{joinCode}/join")
    fun joinGroup(@Path("joinCode") joinCode: String, @Body groupDate: GroupDateRequest): Single<Response<GroupId>>

    @Headers("Content-Type: application/json")
    @PUT("groups/{groupId}")
    fun updateGroup(@Path("groupId") groupId: Int, @Body groupName: GroupNameRequest): Single<Response<Void?>>

    /**
     * As a Completable, this call only signals completion or error, so a caller cannot read the
     * response status here.
     */
    @Headers("Content-Type: application/json")
    @DELETE("groups/{groupId}")
    fun deleteGroup(@Path("groupId") groupId: Int): Completable

    /**
     * The date is sent as a plain query string; the caller formats it.
     */
    @Headers("Content-Type: application/json")
    @GET("groups")
    fun getGroups(@Query("date") date: String): Observable<List<GroupId>>

    @Headers("Content-Type: application/json")
    @GET("groups/status")
    fun getGroupStatus(@Query("groupId") groupId: Int, @Query("date") date: String): Single<Response<GroupDto>>

    @Headers("Content-Type: application/json")
    @GET("groups/find")
    fun findGroup(@Query("joinCode") joinCode: String, @Query("date") date: String): Single<Response<GroupId>>

}

// The names the repository calls the endpoints above by
fun GroupApi.groupStatus(groupId: Int, date: String): Single<Response<GroupDto>> = getGroupStatus(groupId, date)

fun GroupApi.changeGroupName(groupId: Int, groupName: GroupNameRequest): Single<Response<Void?>> = updateGroup(groupId, groupName)
