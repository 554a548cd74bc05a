// Stand-in for play-services-fitness's DataReadRequest (no registry serves it): own code, written
// from fitness/FitStepTracker. A time range, cut into buckets, of the aggregated data types.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(
    internal val startMillis: Long,
    internal val endMillis: Long,
    internal val bucketMillis: Long,
    internal val dataTypes: List<DataType>
) {
    class Builder {
        private var startMillis = 0L
        private var endMillis = 0L
        private var bucketMillis = 0L
        private val dataTypes = mutableListOf<DataType>()

        fun setTimeRange(start: Long, end: Long, timeUnit: TimeUnit) = apply {
            startMillis = timeUnit.toMillis(start)
            endMillis = timeUnit.toMillis(end)
        }

        fun bucketByTime(duration: Int, timeUnit: TimeUnit) = apply { bucketMillis = timeUnit.toMillis(duration.toLong()) }

        fun aggregate(dataType: DataType) = apply { dataTypes += dataType }

        fun build() = DataReadRequest(startMillis, endMillis, bucketMillis, dataTypes.toList())
    }
}
