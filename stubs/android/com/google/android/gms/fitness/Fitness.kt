// Stand-in for play-services-fitness (no registry serves it; Google Fit is a sign-in and cloud
// service that is not rebuilt): own code, written from fitness/FitStepTracker. The Fit history is
// the in-memory FitHistoryStore, which a test or a try fills; reads answer from it with
// play-services-tasks Tasks. Sign-in itself is the served GoogleSignIn.
package com.google.android.gms.fitness

import android.content.Context
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Calendar
import java.util.concurrent.TimeUnit

object Fitness {
    @JvmStatic
    fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient()

    @JvmStatic
    fun getConfigClient(context: Context, account: GoogleSignInAccount) = ConfigClient()
}

/**
 * The data types and access that sign-in asks for; access type 0 reads, 1 writes. GoogleSignIn
 * checks and requests their scopes.
 */
class FitnessOptions private constructor(private val scopes: List<Scope>) : GoogleSignInOptionsExtension {
    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun toBundle() = Bundle()

    override fun getImpliedScopes() = scopes

    class Builder internal constructor() {
        private val scopes = LinkedHashSet<Scope>()

        fun addDataType(dataType: DataType, accessType: Int) = apply { scopes += Scope(dataType.scopeUri(accessType)) }

        fun build() = FitnessOptions(scopes.toList())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Reads the Fit history (FitHistoryStore).
 */
class HistoryClient internal constructor() {
    /**
     * The total of today, from local midnight to now: one data point, or none when nothing is stored.
     */
    fun readDailyTotal(dataType: DataType): Task<DataSet> {
        val now = System.currentTimeMillis()
        val midnight = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return Tasks.forResult(FitHistoryStore.total(dataType, midnight, now))
    }

    /**
     * The request's range cut into buckets of its bucket time (one bucket without it); each bucket
     * that holds data has one data set per aggregated type, with the total of the points that start in it.
     */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        val start = request.startMillis
        val end = request.endMillis
        val size = if (request.bucketMillis > 0) request.bucketMillis else end - start
        val buckets = FitHistoryStore.startTimes(request.dataTypes, start, end)
            .map { (it - start) / size }
            .distinct()
            .sorted()
            .map { index ->
                val bucketStart = start + index * size
                val bucketEnd = minOf(bucketStart + size, end)
                Bucket(bucketStart, bucketEnd, request.dataTypes.map { FitHistoryStore.total(it, bucketStart, bucketEnd) })
            }
        return Tasks.forResult(DataReadResponse(buckets))
    }
}

/**
 * Fit's configuration client. The app only obtains one and calls nothing on it.
 */
class ConfigClient internal constructor()

/**
 * Stand-in only: the Fit history of this device, in memory. A test or a try adds the step data
 * points that Fit would hold; HistoryClient reads them.
 */
object FitHistoryStore {
    private val points = mutableListOf<DataPoint>()

    @JvmStatic
    fun addSteps(startMillis: Long, endMillis: Long, steps: Int) {
        val type = DataType.TYPE_STEP_COUNT_DELTA
        synchronized(points) { points += DataPoint(type, startMillis, endMillis, mapOf(Field.FIELD_STEPS to Value(steps))) }
    }

    @JvmStatic
    fun clear() = synchronized(points) { points.clear() }

    private fun pointsIn(types: List<DataType>, startMillis: Long, endMillis: Long) = synchronized(points) {
        points.filter { it.dataType in types && it.getStartTime(TimeUnit.MILLISECONDS) in startMillis until endMillis }
    }

    internal fun startTimes(types: List<DataType>, startMillis: Long, endMillis: Long) =
        pointsIn(types, startMillis, endMillis).map { it.getStartTime(TimeUnit.MILLISECONDS) }

    /**
     * The points of the type that start in the range, summed field by field into one point that spans it.
     */
    internal fun total(type: DataType, startMillis: Long, endMillis: Long): DataSet {
        val inRange = pointsIn(listOf(type), startMillis, endMillis)
        if (inRange.isEmpty()) return DataSet(type, emptyList())
        val values = type.fields.associateWith { field -> Value(inRange.sumOf { it.getValue(field).asInt() }) }
        return DataSet(type, listOf(DataPoint(type, startMillis, endMillis, values)))
    }
}
