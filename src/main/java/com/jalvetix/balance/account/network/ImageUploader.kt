/*
 * Uploads a local image, given by its path, as a multipart form field named file. It goes through
 * a Retrofit client that uses Gson and ApiConfig's HTTP client. Each uploadFile call builds a
 * fresh Retrofit instance and API proxy. The file is read only when the returned Single is
 * subscribed and the request body is written.
 */
package com.jalvetix.balance.account.network

import com.jalvetix.balance.account.model.ImageUploadResponse
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ImageUploader private constructor(private val baseUrl: String) {

    fun uploadFile(file: String): Single<Response<ImageUploadResponse>> {
        return createUploadApi(baseUrl).uploadImage(createImagePart(File(file)))
    }

    private fun createImagePart(file: File): MultipartBody.Part {
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData("file", file.name, requestFile)

    }

    private fun createUploadApi(baseUrl: String): ImageUploadApi {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(ApiConfig.createHttpClient())
                .build()
                .create(ImageUploadApi::class.java)
    }

    companion object {
        fun create(): ImageUploader {
            // The upload server is the system property balance.uploadUrl where it is set (the stand-in
            // in stubs/backend takes uploads too); Retrofit's baseUrl needs a URL ending in a slash.
            return ImageUploader(System.getProperty("balance.uploadUrl", "https://uploads.example/"))
        }
    }
}
