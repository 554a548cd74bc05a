package com.jalvetix.balance.data

import androidx.lifecycle.LiveData

/**
 * A wristband's day totals and per-minute steps; implemented by FitcareStepsDaoImpl. Writes replace
 * the row of the same device, date (and minute).
 */
interface FitcareStepDao {
    /**
     * Overwrites the totals row of the same device and date.
     */
    fun insertSteps(steps: FitcareSteps)

    fun insertDetails(details: FitcareStepDetails)

    /**
     * Emits again whenever fitcare_steps changes, and emits null until the day's row exists.
     */
    fun observeTotal(dateString: String, deviceId: String): LiveData<FitcareSteps>

    // The day's totals, null before the first minute is stored
    fun findStepsByDateAndDevice(dateString: String, deviceId: String): FitcareSteps?

    /**
     * The day's minutes in minute order.
     */
    fun observeDetails(dateString: String, deviceId: String): LiveData<List<FitcareStepDetails>>

    /**
     * The same minutes, read once (a blocking query).
     */
    fun getStepDetails(dateString: String, deviceId: String): List<FitcareStepDetails>
}
