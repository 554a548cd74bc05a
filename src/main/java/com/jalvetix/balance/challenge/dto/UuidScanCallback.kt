package com.jalvetix.balance.challenge.dto

import android.os.ParcelUuid

/**
 * Scan callback; found uuids arrive wrapped in ChallengeHistoryData entries.
 */
interface UuidScanCallback {
    fun onUuidsFound(uuids: List<ChallengeHistoryData>)

    // 주어진 uuid에 맞는지 체크
    fun matchesUuid(uuid: ParcelUuid): Boolean

    // 상태를 초기화
    fun clearAll()
}
