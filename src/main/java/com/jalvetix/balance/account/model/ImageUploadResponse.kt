package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

/**
 * Gson maps "imageUrl". A missing key yields null despite the non-null type.
 */
data class ImageUploadResponse(
    @field:SerializedName("imageUrl")
    val imageUrl: String
) {
    // The name the profile-image upload (view/AccountLookupMapper) reads
    val url: String get() = imageUrl
}
