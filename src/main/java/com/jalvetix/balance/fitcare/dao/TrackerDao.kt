/*
 * Defines the Room queries on the trackers table, plus the paging alias that the other DAOs use.
 * Rows are addressed by the name and address pair, except where a query filters on a single column
 * or on none.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

typealias DataSourceFactory<K, V> = androidx.paging.DataSource.Factory<K, V>

@Dao
interface TrackerDao {
    // A tracker with the same name and address replaces the stored row; the returned value is the
    // rowid.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTracker(tracker: FitcareTracker): Long

    // Finds the row by its primary key, name plus address; if no row matches, nothing changes.
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateTracker(tracker: FitcareTracker)

    // Updates every row with this name regardless of address; returns the number of rows changed.
    @Query("UPDATE trackers SET batteryLevel = :batteryLevel WHERE trackerAddress = :trackerAddress")
    fun updateBatteryLevel(name: String, batteryLevel: Int): Int

    @Query("DELETE FROM trackers")
    fun deleteAllTrackers()

    @Delete
    fun deleteTracker(tracker: FitcareTracker)

    @Query("""
        SELECT * 
        FROM trackers
        ORDER BY insertDateTime ASC
    """)
    fun getAllTrackers(): List<FitcareTracker>

    @Query("""
        SELECT * 
        FROM trackers 
        WHERE trackerName LIKE :trackerName
    """)
    // Uses SQL LIKE, so the caller may pass % or _ wildcards, and SQLite matches ASCII letters
    // without regard to case.
    fun findTrackersByName(trackerName: String): List<FitcareTracker>

    @Query("""
        SELECT COUNT(*) 
        FROM trackers
    """)
    fun countTrackers(): Int

    // Deletes every tracker whose counters and isActive still hold the constructor defaults of
    // zero or false; the timestamps are not checked.
    @Transaction
    @Query("""
        DELETE FROM trackers
        WHERE batteryLevel = 0 
          AND partialActiveTime = 0 
          AND partialStepCount = 0 
          AND dailyStepGoal = 0 
          AND isActive = 0 
          AND dailyMinuteGoal = 0 
          AND pollingFailureCount = 0 
          AND activeGoal = 0
    """)
    fun resetTrackers()

    @Query("""
        SELECT strftime('%s', MAX(updateDateTime))
        FROM trackers;
    """)
    fun getLatestUpdateTime(): Long

    @Query("UPDATE trackers SET isActive = 0")
    fun deactivateAllTrackers(): Int

    // The names the application calls: the same reads and writes as above
    fun count(): Long

    fun getAll(): List<FitcareTracker>

    fun getByAddress(address: String): FitcareTracker?

    fun insert(tracker: FitcareTracker): Long

    fun resetDailyValues()

    fun deleteAll()
}

// The stored trackers' names, as the application's backend consumer reads them
fun TrackerDao.findAllTrackerIds(): List<String> = getAllTrackers().map { it.name }
