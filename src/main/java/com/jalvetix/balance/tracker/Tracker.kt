package com.jalvetix.balance.tracker

// The names the application runs band syncing and scanning under
internal typealias TrackerManager = com.jalvetix.balance.poll.TrackerPollManager
/**
 * TrackerScanner is public, unlike TrackerManager, which is internal to this module.
 */
typealias TrackerScanner = com.jalvetix.balance.poll.DeviceScanner
