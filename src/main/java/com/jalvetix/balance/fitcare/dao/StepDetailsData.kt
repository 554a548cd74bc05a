/*
 * Holds one step count that belongs to a period_step row through periodId. The foreign key makes
 * SQLite reject a detail whose periodId matches no period, and deletes the details when their
 * period is deleted.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.CASCADE
import androidx.room.PrimaryKey

@Entity(tableName = "step_details",
    foreignKeys = [
        ForeignKey(
            entity = PeriodStepData::class,
            parentColumns = ["id"],
            childColumns = ["periodId"],
            onDelete = CASCADE
        )
    ])
class FitcareTrackerStepDetailsData(
    @ColumnInfo(name = "steps")
    val steps: Int,

    @ColumnInfo(name = "periodId")
    val periodId: Long
) {
    /**
     * Assigned by Room on insert and left out of equals and hashCode.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is StepDetailsData -> {
                steps == other.steps &&
                        periodId == other.periodId
            }
            else -> false
        }
    }

   /**
    * Starts from steps and mixes in periodId's Long hash with multiplier 31; for steps 5 and
    * periodId 2 this gives 31*5+2 = 157.
    */
   override fun hashCode(): Int {
        var hc = steps
        hc = 31 * hc + periodId.hashCode()
        return hc
    }

    override fun toString(): String {
        return "FitcareTrackerStepDetailsData(steps=$steps, periodId=$periodId)"
    }

}

typealias StepDetailsData = FitcareTrackerStepDetailsData

// The form JalvetixApplication.StepDetailsUpdater records a minute in: its step count and its period's id
fun StepDetailsData(parentId: Long, count: Int) = StepDetailsData(count, parentId)
