package com.jalvetix.balance.data

/**
 * Writes the wristband's daily step totals; implemented by FitcareDailyStepDaoImpl.
 */
interface FitcareDailyStepDao {
    /**
     * Replaces the row of the same date.
     */
    fun insert(step: FitcareDailyStep)
}
