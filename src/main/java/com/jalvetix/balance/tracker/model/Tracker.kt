package com.jalvetix.balance.tracker.model

// The application's names for a paired band, a scanned band's id and a band's totals of the day
typealias Tracker = com.jalvetix.balance.fitcare.dao.FitcareTracker
/**
 * This is not app.ble.TrackerId, which toFitcareId maps into this type.
 */
typealias TrackerId = com.jalvetix.balance.fitcare.dao.FitcareId
typealias TrackerDailyData = com.jalvetix.balance.fitcare.dao.DateStepData
