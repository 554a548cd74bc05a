package app.ble

import com.jalvetix.balance.fitcare.dao.FitcareId

// One (address, name) id: the scanner delivers it, the GATT queue polls it, the database stores it
typealias TrackerId = FitcareId
/**
 * Same class as TrackerId; either name works wherever a FitcareId is expected.
 */
typealias TrackerDevice = FitcareId

// The name poll/DeviceScanner scans through
typealias TrackerScanner = DeviceScanner
