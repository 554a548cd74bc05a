package lib.dates.format

/** The name fitness/FitStepTracker uses for the project's date helpers (isoDateString). */
typealias DateStrings = app.ble.ByteUtils
