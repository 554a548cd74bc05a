package com.jalvetix.balance.view

import com.jalvetix.balance.account.model.ImageUploadResponse
import com.jalvetix.balance.account.network.AccountService
import g.b.i_2
import g.b.r.e_2
import kotlin.jvm.internal.Ref
import m.t

class AccountLookupMapper(private val imageUrl: Ref.ObjectRef<String>) : e_2<t<ImageUploadResponse>, i_2<out t<Void>>> {

    override fun a(response: t<ImageUploadResponse>): i_2<out t<Void>> {
        // A missing body or url becomes an empty string, which is then sent to clear the image.
        val url = response.a()?.url ?: ""
        // Shared with UploadCompleteHandler, which saves this value once the update succeeds.
        imageUrl.element = url
        return AccountService.getApi().updateProfileImage(url)
    }
}
