/*
 * Reads, clears and bulk-writes experiment table rows through Room.
 */
package com.jalvetix.balance.experiment2

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ExperimentDao {

    @Query("SELECT * FROM experiment")
    fun getAll(): LiveData<List<ExperimentData>>

    @Query("DELETE from experiment")
    fun deleteAll()

    /**
     * A row whose id already exists is overwritten, and one row id comes back per inserted item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(experiments: List<ExperimentData>): List<Long>
}
