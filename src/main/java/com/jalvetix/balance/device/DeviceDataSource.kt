package com.jalvetix.balance.device

import androidx.fragment.app.FragmentActivity
import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entity.DeviceEntity
import com.jalvetix.balance.device.entity.MemberEntity
import io.reactivex.Observable

/**
 * Most queries return Observable values; fetchDevices instead reports its result through a callback.
 */
/** The name the application uses for the device data source. */
typealias DeviceRepository = DeviceDataSource

interface DeviceDataSource {
    fun clear()

    fun countMembers(
        id: Int,
        index: Int,
        offset: Int
    ): Observable<Int>

    /**
     * The callback receives the fetched MemberEntity list, and the activity is passed in alongside
     * it.
     */
    fun fetchDevices(
        activity: FragmentActivity,
        offset: Int,
        callback: (List<MemberEntity>) -> Unit
    )

    fun getDeviceCount(
        limit: Int,
        users: String,
        offset: Int
    ): Observable<Int>

    fun observeDevice(
        id: Int
    ): Observable<ClubEntity>

    /**
     * This takes the device MAC and name, such as the colon-formatted address built in
     * AddHcFragment.
     */
    fun requestPairingCode(
        deviceMac: String,
        deviceName: String,
        offset: Int
    ): Observable<String>

    fun saveDevice(
       device: ClubEntity
    )

    fun setLoading(
        enabled: Boolean
    )

    /**
     * This applies a DeviceEntity value under the given name to a ClubEntity and returns a
     * DeviceEntity via an Observable.
     */
    fun updateDeviceSetting(
        item: ClubEntity,
        value: DeviceEntity,
        name: String
    ): Observable<DeviceEntity>

    // The name the application calls setLoading by
    fun refresh(immediate: Boolean) = setLoading(immediate)

    // The user's boxes (hc/mine, cached like setLoading's), for the screen that opens DeviceActivity
    fun fetchHcs(): Observable<List<ClubEntity>>
}
