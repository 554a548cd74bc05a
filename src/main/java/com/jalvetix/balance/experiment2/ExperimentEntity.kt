/*
 * Experiment model with a features map of string pairs, absent from both the table row and the
 * DTO.
 */
package com.jalvetix.balance.experiment2

import java.util.Date

data class ExperimentEntity(
        val id: String,
        val type: String,
        val description: String,
        val startDate: Date,
        val endDate: Date,
        val infoUri: String,
        val features: Map<String, String>
)
