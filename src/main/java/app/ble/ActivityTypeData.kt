package app.ble

/**
 * Minimum step rate and daily target; no range is enforced here.
 */
data class ActivityTypeData(
    val minStepsPerMinute: Int,
    val dailyTargetMinutes: Int
) : ParsedData() {
    // The name the poll manager reads the step rate by
    val stepsPerMinute: Int get() = minStepsPerMinute
}
