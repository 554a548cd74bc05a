package app.ble

/**
 * Adds periodLength and stepLimit to the ActivityTypeData fields; it is not a subclass of it.
 */
data class ActivityTypeDataVersion38(
    val minStepsPerMinute: Int,
    val dailyTargetMinutes: Int,
    val periodLength: Int,
    val stepLimit: Int
) : ParsedData() {
    // The names the poll manager reads the step rate and the period's step limit by
    val stepsPerMinute: Int get() = minStepsPerMinute
    val stepsPerPeriod: Int get() = stepLimit
}
