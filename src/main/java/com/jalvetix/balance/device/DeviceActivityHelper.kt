/*
 * Short accessors for the host DeviceActivity and its presenter.
 */
package com.jalvetix.balance.device

/**
 * An unchecked cast: it throws when the fragment is detached or hosted by another activity.
 */
val BaseDeviceFragment.deviceActivity: DeviceActivity
    get() = activity as DeviceActivity

// The form HcSettingsFragment calls it in
object DeviceActivityHelper {
    fun getDeviceActivity(fragment: BaseDeviceFragment) = fragment.deviceActivity
}

internal val DeviceActivity.presenter get() = getPresenter()
