/*
 * Room row for the experiment table; its id primary key decides which rows insertAll replaces.
 */
package com.jalvetix.balance.experiment2

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.sql.Timestamp

@Entity(tableName = "experiment")
data class ExperimentData(
        @PrimaryKey
        val id: String,
        val type: String,
        val description: String,
        val startDate: Timestamp,
        val endDate: Timestamp,
        val infoUri: String
)
