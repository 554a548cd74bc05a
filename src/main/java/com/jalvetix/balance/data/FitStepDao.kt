package com.jalvetix.balance.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvetix.balance.config.model.ConfigAppUrlData
import com.jalvetix.balance.config.model.ConfigData
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.SeenMessageData

/**
 * Entities here come from the config model package even though table names use fit prefixes.
 */
@Dao
interface FitStepDao {

    /**
     * Filters by language and returns newest date first.
     */
    @Query("SELECT * FROM fit_active_day WHERE lang = :lang ORDER BY date DESC")
    fun getFitDays(lang: String): List<ConfigAppUrlData>

    /**
     * REPLACE overwrites rows whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFitEvents(fituses: List<ModalMessageData>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFitInfo(fituses: ConfigData)

    @Query("SELECT * from fit_events")
    fun getFitEvents(): List<ModalMessageData>


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFitDays(fituses: List<ConfigAppUrlData>)

    /**
     * A single object is read, so only one fit_info row is expected.
     */
    @Query("SELECT * from fit_info")
    fun getFitInfo(): ConfigData

    /**
     * REPLACE makes repeated saves of the same key idempotent.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFitSession(fitSessions: SeenMessageData)

    @Query("SELECT * from fit_seen")
    fun getFitSessions(): List<SeenMessageData>
}
