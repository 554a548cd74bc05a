package com.jalvetix.balance.device

import androidx.fragment.app.FragmentActivity
import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entity.DeviceEntity
import com.jalvetix.balance.device.entity.MemberEntity
import g.b.h_2

/**
 * Most queries return h_2 values; fetchDevices instead reports its result through a callback.
 */
interface DeviceDataSource {
    fun clear()

    fun countMembers(
        id: Int,
        index: Int,
        offset: Int
    ): h_2<Int>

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
    ): h_2<Int>

    fun observeDevice(
        id: Int
    ): h_2<ClubEntity>

    /**
     * This takes the device MAC and name, such as the colon-formatted address built in
     * AddHcFragment.
     */
    fun requestPairingCode(
        deviceMac: String,
        deviceName: String,
        offset: Int
    ): h_2<String>

    fun saveDevice(
       device: ClubEntity
    )

    fun setLoading(
        enabled: Boolean
    )

    /**
     * This applies a DeviceEntity value under the given name to a ClubEntity and returns a
     * DeviceEntity via h_2.
     */
    fun updateDeviceSetting(
        item: ClubEntity,
        value: DeviceEntity,
        name: String
    ): h_2<DeviceEntity>
}
