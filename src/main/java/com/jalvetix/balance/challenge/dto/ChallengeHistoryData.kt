/*
 * Wraps a single ParcelUuid; UuidScanCallback.onUuidsFound receives these as a list.
 */
package com.jalvetix.balance.challenge.dto

import android.os.ParcelUuid

data class ChallengeHistoryData(
    val uuid: ParcelUuid,
)
