/*
 * Pairs a dayMinute value with its list of step counts.
 */
package com.jalvetix.balance.data

data class StepDetailsData(
    val dayMinute: Int,
    val steps: List<Int>
)
