package app.ble

/**
 * Minimum step rate and daily target; no range is enforced here.
 */
data class ActivityTypeData(
    val minStepsPerMinute: Int,
    val dailyTargetMinutes: Int
) : ParsedData()
