/*
 * Defines how experiments are observed, looked up, requested and cleared. The default methods only
 * forward: refresh passes its immediate flag as isEnable, and getExperiment and experiment both
 * call findExperiment.
 */
package com.jalvetix.balance.experiment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import com.jalvetix.balance.experiment2.ExperimentEntity
import com.jalvetix.balance.experiment2.ExperimentValue

interface ExperimentRepository {
    fun observeExperiments(owner: FragmentActivity): LiveData<List<ExperimentEntity>>

    fun findExperiment(name: String): ExperimentValue?

    fun requestExperimentEntities(isEnable: Boolean = false)

    fun clear()

    // The names callers use
    fun refresh(immediate: Boolean) = requestExperimentEntities(immediate)

    fun getExperiment(name: String) = findExperiment(name)

    fun experiment(name: String) = findExperiment(name)
}

// The name the application uses for it
typealias ExperimentRespository = ExperimentRepository
