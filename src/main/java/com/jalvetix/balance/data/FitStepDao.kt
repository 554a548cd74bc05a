/*
 * Room DAO for stored config data: app URLs per language, modal messages, the config row and the
 * messages marked seen; every insert uses REPLACE, so a row with an existing primary key
 * overwrites the old one.
 */
package com.jalvetix.balance.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvetix.balance.config.model.ConfigAppUrlData
import com.jalvetix.balance.config.model.ConfigData
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.SeenMessageData

@Dao
interface FitStepDao {

    /**
     * Only rows whose lang equals the argument, newest date first.
     */
    @Query("SELECT * FROM fit_active_day WHERE lang = :lang ORDER BY date DESC")
    fun getAppUrls(lang: String): List<ConfigAppUrlData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertModalMessages(fituses: List<ModalMessageData>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertConfig(fituses: ConfigData)

    @Query("SELECT * from fit_events")
    fun getModalMessages(): List<ModalMessageData>


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAppUrls(fituses: List<ConfigAppUrlData>)

    /**
     * Null when fit_info is empty.
     */
    @Query("SELECT * from fit_info")
    fun getConfig(): ConfigData?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(fitSessions: SeenMessageData)

    @Query("SELECT * from fit_seen")
    fun getSeenModalMessages(): List<SeenMessageData>

    fun seenMessages(): List<SeenMessageData>
}
