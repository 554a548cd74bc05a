/*
 * Declares one multipart POST to image that sends a single file part and returns the parsed upload
 * response.
 */
package com.jalvetix.balance.account.network

import com.jalvetix.balance.account.model.ImageUploadResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ImageUploadApi {
    @Multipart
    @POST("image")
    fun uploadImage(@Part file: MultipartBody.Part): Single<Response<ImageUploadResponse>>
}
