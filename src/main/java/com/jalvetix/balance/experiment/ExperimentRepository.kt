package com.jalvetix.balance.experiment

import androidx.lifecycle.LiveData
import com.jalvetix.balance.experiment2.ExperimentEntity
import com.jalvetix.balance.experiment2.ExperimentValue

interface ExperimentRepository {
    /**
     * Observation is tied to the owner's lifecycle.
     */
    fun observeExperiments(owner: androidx.fragment.app.d_2): LiveData<List<ExperimentEntity>>

    fun findExperiment(name: String): ExperimentValue

    /**
     * Defaults to false when callers omit the flag.
     */
    fun requestExperimentEntities(isEnable: Boolean = false)

    fun clear()
}
