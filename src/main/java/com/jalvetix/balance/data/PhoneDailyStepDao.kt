package com.jalvetix.balance.data

import androidx.paging.DataSource

/**
 * The phone's daily step totals (phone_daily_step_data); implemented by PhoneDailyStepDataDaoImpl.
 */
interface PhoneDailyStepDao {
    fun insert(data: PhoneDailyStepData)

    /**
     * A paged source of the phone's daily totals, with integer page keys.
     */
    fun getDailyStepFactory(): DataSource.Factory<Int, PhoneDailyStepData>
}
