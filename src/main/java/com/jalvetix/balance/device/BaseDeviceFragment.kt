/*
 * Shared Fragment supertype through which device screens reach DeviceActivity.
 */
package com.jalvetix.balance.device

import androidx.fragment.app.Fragment

abstract class BaseDeviceFragment : Fragment()
