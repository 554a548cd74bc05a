/*
 * Provides the single Room database for the process and every DAO the app reaches through it.
 * getInstance builds the database on first call with the migrations registered and returns that
 * same object afterwards. Room implements the abstract accessors. The plain methods after them are
 * second names that only forward, so either name reaches the same accessor. trackerStepDao and
 * trackerStepDetailsDao instead wrap this database in a new object on each call. execute hands
 * work to Room's query executor.
 */
package com.jalvetix.balance.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.jalvetix.balance.challenge.dto.UuidScanCallback;
import com.jalvetix.balance.device.dto.DeviceDao;
import com.jalvetix.balance.experiment2.ExperimentDao;
import com.jalvetix.balance.fitcare.dao.PeriodDao;
import com.jalvetix.balance.fitcare.dao.StepDao;
import com.jalvetix.balance.fitcare.dao.TrackerDao;
import com.jalvetix.balance.social.dto.GroupDao;

/**
 * The app's Room database: schema version 40, built by Database_Impl, one file for the whole
 * process. Opening an older file runs the steps of DatabaseMigrations up to 40.
 */
public abstract class Database extends RoomDatabase {
    /**
     * The file name in the app's database directory; a different name would open a new, empty file
     * instead of the existing one.
     */
    private static final String NAME = "balance.db";

    /**
     * volatile so a thread that skips the lock still sees a fully built instance once another
     * thread has stored it.
     */
    private static volatile Database instance;

    public static Database getInstance(Context context) {
        // Double-checked locking: the outer check avoids taking the lock after the first build,
        // and the inner check stops two racing threads from building two databases.
        if (instance == null) {
            synchronized (Database.class) {
                if (instance == null) {
                    // The application context is used because the database lives as long as the
                    // process and should hold no activity or service context.
                    instance = Room.databaseBuilder(context.getApplicationContext(), Database.class, NAME)
                            .addMigrations(DatabaseMigrations.INSTANCE.getMigrations())
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract ActivityDao activityDailyDurationDao();

    public abstract ActivityLogDao activityLogItemDao();

    public abstract BtSyncDao btDailyStepLogItemDao();

    public abstract UuidScanCallback challengeHistoryDao();

    public abstract FitStepDao configDao();

    public abstract DailyStepDao dailyStepDao();

    public abstract DeviceDao deviceDao();

    public abstract ExperimentDao experimentDao();

    public abstract FitDailyDao fitDailyStepDao();

    public abstract FitDetailsDao fitStepDao();

    public abstract FitcareDailyStepDao fitcareDailyStepDao();

    public abstract FitcareStepDao fitcareStepDao();

    public abstract TrackerDao fitcareTrackerDao();

    public abstract StepDao fitcareTrackerDetailsDao();

    public abstract GroupDao groupDataItemDao();

    public abstract PhoneDailyStepDao phoneDailyStepDao();

    public abstract PhoneStepDao phoneStepDao();

    public abstract ScreenEventDao screenEventDao();

    public abstract ActivityLogDao2 statHistoryItemDao();

    public abstract PeriodDao fitcareTrackerBatteryDao();

    // The names the callers use for the accessors above. A getter serves Kotlin callers both as
    // the property (database.trackerDao) and as the call (database.getTrackerDao()).

    public ActivityDao activityDao() {
        // Each alias below only forwards to an abstract accessor; renaming an accessor means
        // updating every alias that calls it.
        return activityDailyDurationDao();
    }

    public ActivityDao getActivityDurationDao() {
        return activityDailyDurationDao();
    }

    public ActivityLogDao activityLog() {
        return activityLogItemDao();
    }

    public ActivityLogDao getActivityLogDao() {
        return activityLogItemDao();
    }

    public BtSyncDao getBtDao() {
        return btDailyStepLogItemDao();
    }

    public BtSyncDao getBtStepLogDao() {
        return btDailyStepLogItemDao();
    }

    public UuidScanCallback getChallengeDao() {
        return challengeHistoryDao();
    }

    /**
     * messageDao forwards to configDao, whose type is FitStepDao; the alias names do not always
     * follow the accessor names.
     */
    public FitStepDao messageDao() {
        return configDao();
    }

    public DeviceDao hcDao() {
        return deviceDao();
    }

    public FitDetailsDao dailyDetailDao() {
        return fitStepDao();
    }

    public FitDetailsDao getDailyDetailDao() {
        return fitStepDao();
    }

    public FitcareDailyStepDao fitcareDailyStepsDao() {
        return fitcareDailyStepDao();
    }

    public FitcareStepDao getFitcareStepDao() {
        return fitcareStepDao();
    }

    public TrackerDao trackerDao() {
        return fitcareTrackerDao();
    }

    public TrackerDao getTrackerDao() {
        return fitcareTrackerDao();
    }

    public StepDao dateStepDao() {
        return fitcareTrackerDetailsDao();
    }

    public StepDao getStepDao() {
        return fitcareTrackerDetailsDao();
    }

    public StepDao getFitcareStepDetailsDao() {
        return fitcareTrackerDetailsDao();
    }

    public GroupDao getSocialDao() {
        return groupDataItemDao();
    }

    public PhoneStepDao minuteDao() {
        return phoneStepDao();
    }

    public PhoneStepDao getMinuteDao() {
        return phoneStepDao();
    }

    public ActivityLogDao2 statHistoryDao() {
        return statHistoryItemDao();
    }

    public ActivityLogDao2 statHistoryLogDao() {
        return statHistoryItemDao();
    }

    public PeriodDao trackerBatteryDao() {
        return fitcareTrackerBatteryDao();
    }

    /**
     * Runs the database work off the calling thread, on the query executor.
     */
    // The application's tracker step stores
    public TrackerStepDao trackerStepDao() {
        // Builds a new TrackerStepDao around this database on every call, unlike the accessors
        // above.
        return new TrackerStepDao(this);
    }

    public TrackerStepDetailsDao trackerStepDetailsDao() {
        return new TrackerStepDetailsDao(this);
    }

    public void execute(Runnable work) {
        // Queues the work and returns at once; an exception inside the work is raised on the
        // executor's thread, not to the caller.
        getQueryExecutor().execute(work);
    }
}
