// Stand-in for play-services-fitness's data types (no registry serves it): own code, written from
// fitness/FitStepTracker; the values come from FitHistoryStore.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class DataType private constructor(val fields: List<Field>, private val scopeArea: String) {
    internal fun scopeUri(accessType: Int) =
        "https://www.googleapis.com/auth/fitness.$scopeArea." + if (accessType == 1) "write" else "read"

    companion object {
        @JvmField
        val TYPE_STEP_COUNT_DELTA = DataType(listOf(Field.FIELD_STEPS), "activity")
    }
}

class Field private constructor() {
    companion object {
        @JvmField
        val FIELD_STEPS = Field()
    }
}

class Value internal constructor(private val value: Int) {
    fun asInt() = value
}

/**
 * Values over a time span; its timestamp is the end of the span.
 */
class DataPoint internal constructor(
    internal val dataType: DataType,
    private val startMillis: Long,
    private val endMillis: Long,
    private val values: Map<Field, Value>
) {
    fun getStartTime(timeUnit: TimeUnit) = timeUnit.convert(startMillis, TimeUnit.MILLISECONDS)

    fun getTimestamp(timeUnit: TimeUnit) = timeUnit.convert(endMillis, TimeUnit.MILLISECONDS)

    fun getValue(field: Field) = values.getValue(field)
}

class DataSet internal constructor(val dataType: DataType, val dataPoints: List<DataPoint>)

class Bucket internal constructor(private val startMillis: Long, private val endMillis: Long, val dataSets: List<DataSet>) {
    fun getStartTime(timeUnit: TimeUnit) = timeUnit.convert(startMillis, TimeUnit.MILLISECONDS)

    fun getEndTime(timeUnit: TimeUnit) = timeUnit.convert(endMillis, TimeUnit.MILLISECONDS)
}
