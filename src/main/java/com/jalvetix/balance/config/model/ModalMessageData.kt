package com.jalvetix.balance.config.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 模态消息数据
 *
 * [ModalMessageDto]
 */
@Parcelize
data class ModalMessageData(
    val id: Int,
    val version: Int,
    val language: String,
    val minVersion: String,
    val maxVersion: String,
    val permanent: Boolean,
    val show: Boolean,
    val seen: Boolean = false,
    val messageTitle: String,
    val contentUrl: String
) : Parcelable

// The names the application checks: a permanent message blocks the app while it is shown
val ModalMessageData.isBlocking: Boolean get() = permanent

val ModalMessageData.isActive: Boolean get() = show
