/*
 * Returns the whole seconds until an experiment ends, truncated toward zero: 90500 ms gives 90,
 * and 1500 ms past the end gives -1.
 */
package com.jalvetix.balance.experiment

import com.jalvetix.balance.experiment2.ExperimentEntity
import com.jalvetix.balance.util.Clock
import java.util.concurrent.TimeUnit

class ExperimentTimeCalculator(private val timeManager: Clock) {
    fun getSecondsUntilEnd(experiment: ExperimentEntity): Long {
        return TimeUnit.MILLISECONDS.toSeconds((experiment.endDate.time - timeManager.now()))
    }
}
