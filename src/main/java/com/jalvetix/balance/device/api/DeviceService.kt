package com.jalvetix.balance.device.api

/** The name the application uses for the hc client. */
typealias DeviceService = com.jalvetix.balance.device.remote.HcApiClient
