/*
 * Maps an image-upload response to the profile-image update request. It stores the uploaded url in
 * the shared reference so that UploadCompleteHandler, later in the same chain, can save it.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.account.model.ImageUploadResponse
import com.jalvetix.balance.account.network.AccountService
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref
import retrofit2.Response

class AccountLookupMapper(private val imageUrl: Ref.ObjectRef<String>) : Function<Response<ImageUploadResponse>, SingleSource<out Response<Void>>> {

    override fun apply(response: Response<ImageUploadResponse>): SingleSource<out Response<Void>> {
        // A missing body or url becomes an empty string, which is both stored and sent.
        val url = response.body()?.url ?: ""
        imageUrl.element = url
        return AccountService.getApi().updateProfileImage(url)
    }
}
