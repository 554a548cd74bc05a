/*
 * Defines the concrete Database that builds, checks, clears and serves a 34-table SQLite schema.
 * createOpenHelper hands a RoomOpenHelper delegate at schema version 40 to the configured helper
 * factory. Through that delegate, createAllTables builds a fresh file and stores its identity
 * hash, dropAllTables wipes everything for a destructive migration, onValidateSchema compares each
 * table with its expected layout, and onOpen keeps the handle and starts change tracking. The same
 * table names recur in the tracker, create, drop, validate and clear code, so a table change must
 * touch all five. DAO getters build one implementation per database object on first use, under
 * double-checked locking.
 */
package com.jalvetix.balance.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import com.jalvetix.balance.challenge.dto.ChallengeHistoryDaoImpl;
import com.jalvetix.balance.challenge.dto.UuidScanCallback;
import com.jalvetix.balance.device.dto.DeviceDao;
import com.jalvetix.balance.device.dto.HcDaoImpl;
import com.jalvetix.balance.experiment2.ExperimentDao;
import com.jalvetix.balance.experiment2.ExperimentDaoImpl;
import com.jalvetix.balance.fitcare.dao.FitcareTrackerDaoImpl;
import com.jalvetix.balance.fitcare.dao.FitcareTrackerDaoImpl2;
import com.jalvetix.balance.fitcare.dao.PeriodDao;
import com.jalvetix.balance.fitcare.dao.StepDao;
import com.jalvetix.balance.fitcare.dao.TrackerBatteryHistoryDaoImpl;
import com.jalvetix.balance.fitcare.dao.TrackerDao;
import com.jalvetix.balance.social.dto.GroupDao;
import com.jalvetix.balance.social.dto.GroupDaoImpl;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Overrides the abstract DAO accessors of Database and relies on inherited members such as
 * mCallbacks, mDatabase, getOpenHelper, beginTransaction and endTransaction, which the code below
 * uses without declaring them.
 */
public final class Database_Impl extends Database {
    /**
     * Holds the DAO that activityDailyDurationDao() returns, and stays null until that first call.
     * It is volatile so the getter's unlocked null check sees a fully built instance once another
     * thread has published it under the lock. Later calls then skip synchronization entirely.
     */
    private volatile ActivityDao _activityDailyDurationDao;

    /**
     * Caches the ActivityLogDaoImpl built on the first call to activityLogItemDao(), and is reused
     * for the life of this database object.
     */
    private volatile ActivityLogDao _activityLogItemDao;

    /**
     * Caches the BtTrackerDaoImpl that btDailyStepLogItemDao() creates lazily. The declared type
     * is BtSyncDao, so callers see only that interface.
     */
    private volatile BtSyncDao _btDailyStepLogItemDao;

    /**
     * Caches the ChallengeHistoryDaoImpl built by challengeHistoryDao(). It is held and returned
     * under the UuidScanCallback type that the getter declares.
     */
    private volatile UuidScanCallback _challengeHistoryDao;

    /**
     * Caches the AppConfigDaoImpl that configDao() creates, held under the FitStepDao type that
     * the getter returns.
     */
    private volatile FitStepDao _configDao;

    /**
     * Caches the DailyStepDaoImpl behind dailyStepDao(), and is null until that getter first runs.
     */
    private volatile DailyStepDao _dailyStepDao;

    /**
     * Caches the HcDaoImpl that deviceDao() creates, exposed through the DeviceDao type.
     */
    private volatile DeviceDao _deviceDao;

    /**
     * Caches the ExperimentDaoImpl that experimentDao() creates on first use.
     */
    private volatile ExperimentDao _experimentDao;

    /**
     * Caches the FitDailyStepDao instance, exposed as FitDailyDao, that fitDailyStepDao() builds
     * on first use.
     */
    private volatile FitDailyDao _fitDailyStepDao;

    /**
     * Caches the FitStepDaoImpl behind fitStepDao(), held under the FitDetailsDao type.
     */
    private volatile FitDetailsDao _fitStepDao;

    /**
     * Caches the FitcareDailyStepDaoImpl that fitcareDailyStepDao() creates on first use.
     */
    private volatile FitcareDailyStepDao _fitcareDailyStepDao;

    /**
     * Caches the FitcareStepsDaoImpl that fitcareStepDao() creates on first use.
     */
    private volatile FitcareStepDao _fitcareStepDao;

    /**
     * Caches the TrackerBatteryHistoryDaoImpl that fitcareTrackerBatteryDao() builds, held under
     * the PeriodDao type.
     */
    private volatile PeriodDao _fitcareTrackerBatteryDao;

    /**
     * Caches the FitcareTrackerDaoImpl behind fitcareTrackerDao(), held under the TrackerDao type.
     */
    private volatile TrackerDao _fitcareTrackerDao;

    /**
     * Caches the FitcareTrackerDaoImpl2 that fitcareTrackerDetailsDao() builds, held under the
     * StepDao type.
     */
    private volatile StepDao _fitcareTrackerDetailsDao;

    /**
     * Caches the GroupDaoImpl that groupDataItemDao() creates on first use.
     */
    private volatile GroupDao _groupDataItemDao;

    /**
     * Caches the PhoneDailyStepDataDaoImpl behind phoneDailyStepDao().
     */
    private volatile PhoneDailyStepDao _phoneDailyStepDao;

    /**
     * Caches the PhoneStepDaoImpl behind phoneStepDao().
     */
    private volatile PhoneStepDao _phoneStepDao;

    private volatile Marker _activityDurationHistoryItemDao;

    /**
     * Caches the StatHistoryDao that statHistoryItemDao() builds, held under the ActivityLogDao2
     * type.
     */
    private volatile ActivityLogDao2 _statHistoryItemDao;

    /**
     * Caches the LogItemDao that screenEventDao() builds, held under the ScreenEventDao type.
     */
    private volatile ScreenEventDao _screenEventDao;

    private volatile DataMarker _screenDurationHistoryItemDao;

    /**
     * Builds the tracker that turns writes to the listed tables into change notifications for
     * registered observers. The 34 names match the tables created below one for one, so a new
     * table has to be added here as well or its changes are not tracked.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Stays empty because no table here is backed by a full-text shadow table. No tracked name
        // therefore has to be remapped to another table before notifications go out.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        // Stays empty because the schema defines no views. An observer therefore names real tables
        // only, and no view has to be expanded into the tables beneath it.
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Passes this database as owner, so the tracker works on the connection that onOpen later
        // prepares through internalInitInvalidationTracker.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log_items","activity_items","daily_step_data","fit_daily_step_items","phone_daily_step_data","fitcare_daily_step_data","activity_daily_duration","history_stats","activity_duration_history_stats","screen_duration_history_stats","bt_tracker_daily_step_items","bt_tracker_sync_attempt_items","groups","group_members","fitcare_tracker_date_step_details","fitcare_tracker_period_step_details","fitcare_tracker_detail_steps","hc","hc_members","hc_devices","experiments","fitcare_tracker_battery_history","fitcare_tracker","fit_steps","fit_step_details","fitcare_steps","fitcare_step_details","phone_steps","phone_step_details","app_config","app_urls","modal_messages","seen_messages","challenge_history");
    }

    /**
     * The database setup calls this once with the builder's configuration. The result wraps the
     * delegate below, so every later open of the file passes through the delegate's create, open
     * and validate hooks.
     */
    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 40 is the schema version. RoomOpenHelper compares it with the version stored in the
        // file to choose between creating, migrating and simply opening. The two strings passed
        // after the delegate are the identity hashes that RoomOpenHelper checks against the row
        // kept in room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(40) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Each column here is NOT NULL, so every insert must supply dailyTotal,
                // dailyPickups, type, uploaded and timestamp. uid alone is filled by SQLite,
                // because of AUTOINCREMENT.
                db.execSQL("CREATE TABLE IF NOT EXISTS `log_items` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dailyTotal` INTEGER NOT NULL, `dailyPickups` INTEGER NOT NULL, `type` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
                // Uses the same uid key scheme as log_items. insertTime is a separate required
                // column beside timestamp, so the two values can differ per row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `activity_items` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `confidence` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // Keeps one row per date text. The three step columns have no NOT NULL, so any one
                // of them may be NULL for a day while changeTime is still required.
                db.execSQL("CREATE TABLE IF NOT EXISTS `daily_step_data` (`date` TEXT NOT NULL, `phoneSteps` INTEGER, `fitSteps` INTEGER, `fitcareSteps` INTEGER, `changeTime` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // Also keeps one row per date. A second insert for the same date conflicts on the
                // primary key instead of adding a row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fit_daily_step_items` (`date` TEXT NOT NULL, `steps` INTEGER NOT NULL, `changeTime` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // Mirrors fit_daily_step_items column for column, again with one row per date.
                db.execSQL("CREATE TABLE IF NOT EXISTS `phone_daily_step_data` (`date` TEXT NOT NULL, `steps` INTEGER NOT NULL, `changeTime` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // The primary key is date alone. A row for a second deviceId on a date that is
                // already stored therefore conflicts, whatever the unique index below allows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_daily_step_data` (`date` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `steps` INTEGER NOT NULL, `changeTime` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // The index name is repeated exactly in onValidateSchema. Renaming it in one place
                // only makes validation fail on the next open.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fitcare_daily_step_data_deviceId_date` ON `fitcare_daily_step_data` (`deviceId`, `date`)");
                // Uses an AUTOINCREMENT uid, so repeated inserts for the same period add rows
                // instead of replacing them. Eight columns, all required.
                db.execSQL("CREATE TABLE IF NOT EXISTS `activity_daily_duration` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dailyTotal` INTEGER NOT NULL, `activeSteps` INTEGER NOT NULL, `nonSedentarySeconds` INTEGER NOT NULL, `allSteps` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // The key is the date text. The column names written here, activtySteps included,
                // must match the validator character for character.
                db.execSQL("CREATE TABLE IF NOT EXISTS `history_stats` (`date` TEXT NOT NULL, `activityDuration` INTEGER NOT NULL, `screenDuration` INTEGER NOT NULL, `pickups` INTEGER NOT NULL, `movementDuration` INTEGER NOT NULL, `activtySteps` INTEGER NOT NULL, `movementSteps` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // Shares its exact column layout with screen_duration_history_stats. Only the
                // table name tells the two apart.
                db.execSQL("CREATE TABLE IF NOT EXISTS `activity_duration_history_stats` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL)");
                // Has the same four columns as activity_duration_history_stats, each required,
                // with uid assigned by SQLite.
                db.execSQL("CREATE TABLE IF NOT EXISTS `screen_duration_history_stats` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL)");
                // Has no unique key besides uid. Two inserts with the same deviceId and date
                // therefore both remain as separate rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `bt_tracker_daily_step_items` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `date` TEXT NOT NULL, `brandAndType` TEXT NOT NULL, `steps` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // isSucceed is stored as INTEGER because SQLite has no boolean type. Each attempt
                // adds a row under a new uid.
                db.execSQL("CREATE TABLE IF NOT EXISTS `bt_tracker_sync_attempt_items` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `brandAndType` TEXT NOT NULL, `isSucceed` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
                // The composite key (id, date) holds one row per group per date string. The
                // validator mirrors this by giving id key position 1 and date position 2.
                db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER NOT NULL, `date` TEXT NOT NULL, `name` TEXT NOT NULL, `joinCode` TEXT NOT NULL, `visibility` TEXT NOT NULL, `ownerId` INTEGER NOT NULL, `isOwner` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `screenTimeAverage` INTEGER NOT NULL, `pickupsAverage` INTEGER NOT NULL, `movementTimeAverage` INTEGER NOT NULL, `activeTimeAverage` INTEGER NOT NULL, `movementStepsAverage` INTEGER NOT NULL, `activeStepsAverage` INTEGER NOT NULL, PRIMARY KEY(`id`, `date`))");
                // The three-part key (userId, groupId, date) stores one row per member, per group,
                // per date. profileImageUrl is the only column that may be NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`userId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `date` TEXT NOT NULL, `name` TEXT NOT NULL, `isAdmin` INTEGER NOT NULL, `isSleeping` INTEGER NOT NULL, `profileImageUrl` TEXT, `screenTime` INTEGER NOT NULL, `pickups` INTEGER NOT NULL, `movementTime` INTEGER NOT NULL, `activeTime` INTEGER NOT NULL, `movementSteps` INTEGER NOT NULL, `activeSteps` INTEGER NOT NULL, PRIMARY KEY(`userId`, `groupId`, `date`))");
                // Holds one row per date text. trackerName is not part of the key, so two trackers
                // cannot both store a row for the same date.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_tracker_date_step_details` (`date` TEXT NOT NULL, `trackerName` TEXT NOT NULL, `dateMinutes` INTEGER NOT NULL, `dateSteps` INTEGER NOT NULL, `allSteps` INTEGER NOT NULL, `nonSedentaryMinutes` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // id is assigned by SQLite, while the unique index below stops two rows from
                // sharing both timestamp and trackerName.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_tracker_period_step_details` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `trackerName` TEXT NOT NULL, `periodMinutes` INTEGER NOT NULL, `periodSteps` INTEGER NOT NULL, `allSteps` INTEGER NOT NULL, `nonSedentaryMinutes` INTEGER NOT NULL)");
                // Makes the pair (timestamp, trackerName) unique, in that column order, which the
                // validator checks as an ordered list.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fitcare_tracker_period_step_details_timestamp_trackerName` ON `fitcare_tracker_period_step_details` (`timestamp`, `trackerName`)");
                // periodId is a plain INTEGER with no foreign key clause. Its link to another
                // table is therefore not enforced by SQLite, and deleting a period row leaves
                // these rows in place.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_tracker_detail_steps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `steps` INTEGER NOT NULL, `periodId` INTEGER NOT NULL)");
                // id is supplied by the caller and is not AUTOINCREMENT, so inserting an existing
                // id conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `hc` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `secondsPerDay` INTEGER NOT NULL, `remainingSeconds` INTEGER NOT NULL, `isModerator` INTEGER NOT NULL, `moderatorId` INTEGER NOT NULL, `moderatorNick` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // The key (userId, hcId) holds one row per user per hc row. profileImageUrl may be
                // NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `hc_members` (`userId` INTEGER NOT NULL, `hcId` INTEGER NOT NULL, `nick` TEXT NOT NULL, `secondsPerDay` INTEGER NOT NULL, `profileImageUrl` TEXT, PRIMARY KEY(`userId`, `hcId`))");
                // The key (deviceId, hcId) holds one row per device per hc row. shutdownAt is the
                // only column that may be NULL, so a device row can exist without it.
                db.execSQL("CREATE TABLE IF NOT EXISTS `hc_devices` (`deviceId` INTEGER NOT NULL, `hcId` INTEGER NOT NULL, `name` TEXT NOT NULL, `state` TEXT NOT NULL, `shutdownAt` INTEGER, PRIMARY KEY(`deviceId`, `hcId`))");
                // The primary key is a TEXT id. startDate and endDate are stored as INTEGER
                // values.
                db.execSQL("CREATE TABLE IF NOT EXISTS `experiments` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `description` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER NOT NULL, `infoUri` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // level is part of the three-column key, so the same date and tracker can hold one
                // row for each distinct level. Repeating the same level on that date conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_tracker_battery_history` (`date` TEXT NOT NULL, `tracker` TEXT NOT NULL, `level` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL, PRIMARY KEY(`date`, `tracker`, `level`))");
                // A tracker is identified by the pair (name, address). The remaining ten columns
                // are required counters and flags, updated in place.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_tracker` (`name` TEXT NOT NULL, `address` TEXT NOT NULL, `active` INTEGER NOT NULL, `ledDailyMinuteTarget` INTEGER NOT NULL, `batteryLevel` INTEGER NOT NULL, `dailySteps` INTEGER NOT NULL, `activeMinutes` INTEGER NOT NULL, `nonSedentaryMinutes` INTEGER NOT NULL, `activeSteps` INTEGER NOT NULL, `failureCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`name`, `address`))");
                // Uses an AUTOINCREMENT id. The unique index below still limits the table to one
                // row per dateString.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fit_steps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dateString` TEXT NOT NULL, `allSeconds` INTEGER NOT NULL, `allSteps` INTEGER NOT NULL, `activeSeconds` INTEGER NOT NULL, `activeSteps` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // Makes dateString unique in fit_steps. An insert that repeats a day therefore
                // conflicts instead of adding a second daily total.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fit_steps_dateString` ON `fit_steps` (`dateString`)");
                // Stores per-minute detail rows. dayMinute together with dateString locates a row
                // through the unique index below.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fit_step_details` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dateString` TEXT NOT NULL, `dayMinute` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // The pair (dateString, dayMinute) is unique. For example, minute 480 of a given
                // date can be stored only once.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fit_step_details_dateString_dayMinute` ON `fit_step_details` (`dateString`, `dayMinute`)");
                // Same layout as fit_steps plus a deviceId column, which takes part in the unique
                // index below.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_steps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `dateString` TEXT NOT NULL, `allSeconds` INTEGER NOT NULL, `allSteps` INTEGER NOT NULL, `activeSeconds` INTEGER NOT NULL, `activeSteps` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // Uniqueness is per (deviceId, dateString). Two devices can each store the same
                // date, but one device cannot store it twice.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fitcare_steps_deviceId_dateString` ON `fitcare_steps` (`deviceId`, `dateString`)");
                // Same layout as fit_step_details plus deviceId.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fitcare_step_details` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `dateString` TEXT NOT NULL, `dayMinute` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // The three-column unique index allows one row per device, date and minute of day.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fitcare_step_details_deviceId_dateString_dayMinute` ON `fitcare_step_details` (`deviceId`, `dateString`, `dayMinute`)");
                // Shares its column set with fit_steps under a different table name.
                db.execSQL("CREATE TABLE IF NOT EXISTS `phone_steps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dateString` TEXT NOT NULL, `allSeconds` INTEGER NOT NULL, `allSteps` INTEGER NOT NULL, `activeSeconds` INTEGER NOT NULL, `activeSteps` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // Allows one phone_steps row per dateString.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_phone_steps_dateString` ON `phone_steps` (`dateString`)");
                // Shares its column set with fit_step_details.
                db.execSQL("CREATE TABLE IF NOT EXISTS `phone_step_details` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dateString` TEXT NOT NULL, `dayMinute` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL)");
                // Allows one phone_step_details row per date and minute.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_phone_step_details_dateString_dayMinute` ON `phone_step_details` (`dateString`, `dayMinute`)");
                // id is the only key. All ten goal and limit values are required integers, so a
                // row cannot be stored with any of them missing.
                db.execSQL("CREATE TABLE IF NOT EXISTS `app_config` (`id` INTEGER NOT NULL, `defaultScreenMinutesGoal` INTEGER NOT NULL, `defaultPickupsGoal` INTEGER NOT NULL, `defaultMovementMinutesGoal` INTEGER NOT NULL, `defaultActiveMinutesGoal` INTEGER NOT NULL, `defaultMovementStepGoal` INTEGER NOT NULL, `defaultActiveStepGoal` INTEGER NOT NULL, `defaultGoalStepsSpinnerStep` INTEGER NOT NULL, `maxScreenMinutesGoal` INTEGER NOT NULL, `maxMovmentMinutesGoal` INTEGER NOT NULL, `maxActiveMinutesGoal` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // The key (lang, type) gives at most one url per language and type pair.
                db.execSQL("CREATE TABLE IF NOT EXISTS `app_urls` (`lang` TEXT NOT NULL, `type` TEXT NOT NULL, `url` TEXT NOT NULL, PRIMARY KEY(`lang`, `type`))");
                // The key (id, version) lets the same message id exist in several versions.
                // minVersion and maxVersion are TEXT, not numbers.
                db.execSQL("CREATE TABLE IF NOT EXISTS `modal_messages` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `language` TEXT NOT NULL, `minVersion` TEXT NOT NULL, `maxVersion` TEXT NOT NULL, `permanent` INTEGER NOT NULL, `show` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `messageTitle` TEXT NOT NULL, `contentUrl` TEXT NOT NULL, PRIMARY KEY(`id`, `version`))");
                // Holds only the (id, version) pair, which is also its whole primary key, so
                // recording the same pair twice conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `seen_messages` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`id`, `version`))");
                // Holds one row per uuid text, and the uuid is the primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `challenge_history` (`uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
                // This table sits outside the 34 tables that the tracker, drop and clear code
                // name. dropAllTables and clearAllTables therefore leave it alone.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the same identity hash that is passed to RoomOpenHelper after the
                // delegate. OR REPLACE with the fixed id 42 keeps a single row, even if this runs
                // again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f747ffde51fdbe8ea6d6f16984cc4a9b')");
            }

            // Drops the same 34 tables that createAllTables builds, then notifies callbacks. IF
            // EXISTS lets a file that is missing some tables still be cleared without an error.
            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // All drops finish before any callback runs, so onDestructiveMigration sees a
                // database with none of the 34 tables left.
                db.execSQL("DROP TABLE IF EXISTS `log_items`");
                db.execSQL("DROP TABLE IF EXISTS `activity_items`");
                db.execSQL("DROP TABLE IF EXISTS `daily_step_data`");
                db.execSQL("DROP TABLE IF EXISTS `fit_daily_step_items`");
                db.execSQL("DROP TABLE IF EXISTS `phone_daily_step_data`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_daily_step_data`");
                db.execSQL("DROP TABLE IF EXISTS `activity_daily_duration`");
                db.execSQL("DROP TABLE IF EXISTS `history_stats`");
                db.execSQL("DROP TABLE IF EXISTS `activity_duration_history_stats`");
                db.execSQL("DROP TABLE IF EXISTS `screen_duration_history_stats`");
                db.execSQL("DROP TABLE IF EXISTS `bt_tracker_daily_step_items`");
                db.execSQL("DROP TABLE IF EXISTS `bt_tracker_sync_attempt_items`");
                db.execSQL("DROP TABLE IF EXISTS `groups`");
                db.execSQL("DROP TABLE IF EXISTS `group_members`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_tracker_date_step_details`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_tracker_period_step_details`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_tracker_detail_steps`");
                db.execSQL("DROP TABLE IF EXISTS `hc`");
                db.execSQL("DROP TABLE IF EXISTS `hc_members`");
                db.execSQL("DROP TABLE IF EXISTS `hc_devices`");
                db.execSQL("DROP TABLE IF EXISTS `experiments`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_tracker_battery_history`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_tracker`");
                db.execSQL("DROP TABLE IF EXISTS `fit_steps`");
                db.execSQL("DROP TABLE IF EXISTS `fit_step_details`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_steps`");
                db.execSQL("DROP TABLE IF EXISTS `fitcare_step_details`");
                db.execSQL("DROP TABLE IF EXISTS `phone_steps`");
                db.execSQL("DROP TABLE IF EXISTS `phone_step_details`");
                db.execSQL("DROP TABLE IF EXISTS `app_config`");
                db.execSQL("DROP TABLE IF EXISTS `app_urls`");
                db.execSQL("DROP TABLE IF EXISTS `modal_messages`");
                db.execSQL("DROP TABLE IF EXISTS `seen_messages`");
                db.execSQL("DROP TABLE IF EXISTS `challenge_history`");
                // mCallbacks is checked for null before looping, so a database built with no
                // callbacks skips notification.
                if (mCallbacks != null) {
                    // The size is read once, before the loop starts. Callbacks are called by index
                    // in list order.
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        // Each callback gets the same db handle on which the drops just ran.
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            // RoomOpenHelper runs this after createAllTables on a new file. Callbacks therefore
            // see every table already present, and can write seed rows.
            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Uses the same null guard and index loop as the destructive-migration
                // notification.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        // Callbacks run in list order, one after another, on the creating
                        // connection.
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            // Runs each time the helper opens the file, after creation or migration has finished
            // and RoomOpenHelper has checked the identity hash.
            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // mDatabase is assigned first, so internalInitInvalidationTracker(db) and every callback run after it see the
                // handle already set.
                mDatabase = db;
                // Prepares change tracking on this connection before any callback runs, so writes
                // made inside an onOpen callback are already tracked.
                internalInitInvalidationTracker(db);
                // The null check keeps opening working when no callbacks were registered.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        // Callbacks get the opened db after mDatabase and tracking are both set
                        // up.
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            // Its only action is the single DBUtil.dropFtsSyncTriggers(db) call. It creates and drops no tables.
            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the 34 tables one at a time, in the order they are created, and returns as
            // soon as one table differs. Later tables are not examined after the first mismatch.
            // The failure text names the table, a class name, and both the expected and the found
            // layouts.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Each Column lists name, type, NOT NULL flag, position in the primary key (0 when
                // the column is outside it, and 1-based otherwise) and a null default. Here uid
                // gets key position 1, and the rest get 0.
                final HashMap<String, TableInfo.Column> _columnsLogItems = new HashMap<String, TableInfo.Column>(6);
                _columnsLogItems.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsLogItems.put("dailyTotal", new TableInfo.Column("dailyTotal", "INTEGER", true, 0, null, 1));
                _columnsLogItems.put("dailyPickups", new TableInfo.Column("dailyPickups", "INTEGER", true, 0, null, 1));
                _columnsLogItems.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsLogItems.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
                _columnsLogItems.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                // Stays empty because the CREATE statement declares no foreign keys. A table read
                // from disk with any foreign key would not match.
                final HashSet<TableInfo.ForeignKey> _foreignKeysLogItems = new HashSet<TableInfo.ForeignKey>(0);
                // Stays empty because log_items has no index of its own. The autoincrement key
                // needs no named index here.
                final HashSet<TableInfo.Index> _indicesLogItems = new HashSet<TableInfo.Index>(0);
                // Bundles the expected name, columns, foreign keys and indices into one value for
                // comparison.
                final TableInfo _infoLogItems = new TableInfo("log_items", _columnsLogItems, _foreignKeysLogItems, _indicesLogItems);
                // Reads the live layout of log_items from db, so the comparison reflects the file
                // as it is, not the statements above.
                final TableInfo _existingLogItems = TableInfo.read(db, "log_items");
                // Any difference in a column's type, nullability or key position fails the
                // comparison. A missing table fails as well, because it reads back with no
                // columns.
                if (! _infoLogItems.equals(_existingLogItems)) {
                    // The class name inside this text is only a label in the message; nothing here
                    // loads it.
                    return new RoomOpenHelper.ValidationResult(false, "log_items(com.jalvetix.balance.data.ScreenEventData).\n"
                            + " Expected:\n" + _infoLogItems + "\n"
                            + " Found:\n" + _existingLogItems);
                }
                // Validates activity_items with five required INTEGER columns, uid first in the
                // key. A file whose confidence column allows NULL would fail here.
                final HashMap<String, TableInfo.Column> _columnsActivityItems = new HashMap<String, TableInfo.Column>(5);
                _columnsActivityItems.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsActivityItems.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsActivityItems.put("confidence", new TableInfo.Column("confidence", "INTEGER", true, 0, null, 1));
                _columnsActivityItems.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsActivityItems.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivityItems = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesActivityItems = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoActivityItems = new TableInfo("activity_items", _columnsActivityItems, _foreignKeysActivityItems, _indicesActivityItems);
                final TableInfo _existingActivityItems = TableInfo.read(db, "activity_items");
                if (! _infoActivityItems.equals(_existingActivityItems)) {
                    return new RoomOpenHelper.ValidationResult(false, "activity_items(com.jalvetix.balance.data.ActivityLogItem).\n"
                            + " Expected:\n" + _infoActivityItems + "\n"
                            + " Found:\n" + _existingActivityItems);
                }
                // Expects date as key position 1 and the three step columns with NOT NULL false,
                // matching the CREATE statement that omits NOT NULL for them.
                final HashMap<String, TableInfo.Column> _columnsDailyStepData = new HashMap<String, TableInfo.Column>(5);
                _columnsDailyStepData.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                // The false here must stay paired with the missing NOT NULL in CREATE. Adding NOT
                // NULL to only one of the two makes every open fail validation.
                _columnsDailyStepData.put("phoneSteps", new TableInfo.Column("phoneSteps", "INTEGER", false, 0, null, 1));
                _columnsDailyStepData.put("fitSteps", new TableInfo.Column("fitSteps", "INTEGER", false, 0, null, 1));
                _columnsDailyStepData.put("fitcareSteps", new TableInfo.Column("fitcareSteps", "INTEGER", false, 0, null, 1));
                _columnsDailyStepData.put("changeTime", new TableInfo.Column("changeTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDailyStepData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDailyStepData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDailyStepData = new TableInfo("daily_step_data", _columnsDailyStepData, _foreignKeysDailyStepData, _indicesDailyStepData);
                final TableInfo _existingDailyStepData = TableInfo.read(db, "daily_step_data");
                if (! _infoDailyStepData.equals(_existingDailyStepData)) {
                    return new RoomOpenHelper.ValidationResult(false, "daily_step_data(com.jalvetix.balance.data.DailyStepData).\n"
                            + " Expected:\n" + _infoDailyStepData + "\n"
                            + " Found:\n" + _existingDailyStepData);
                }
                // Validates fit_daily_step_items as three required columns keyed on date.
                final HashMap<String, TableInfo.Column> _columnsFitDailyStepItems = new HashMap<String, TableInfo.Column>(3);
                _columnsFitDailyStepItems.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                _columnsFitDailyStepItems.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsFitDailyStepItems.put("changeTime", new TableInfo.Column("changeTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitDailyStepItems = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitDailyStepItems = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFitDailyStepItems = new TableInfo("fit_daily_step_items", _columnsFitDailyStepItems, _foreignKeysFitDailyStepItems, _indicesFitDailyStepItems);
                final TableInfo _existingFitDailyStepItems = TableInfo.read(db, "fit_daily_step_items");
                if (! _infoFitDailyStepItems.equals(_existingFitDailyStepItems)) {
                    return new RoomOpenHelper.ValidationResult(false, "fit_daily_step_items(com.jalvetix.balance.data.FitDailyStepData).\n"
                            + " Expected:\n" + _infoFitDailyStepItems + "\n"
                            + " Found:\n" + _existingFitDailyStepItems);
                }
                // Validates phone_daily_step_data with the same three-column shape as the fit
                // daily table.
                final HashMap<String, TableInfo.Column> _columnsPhoneDailyStepData = new HashMap<String, TableInfo.Column>(3);
                _columnsPhoneDailyStepData.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                _columnsPhoneDailyStepData.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsPhoneDailyStepData.put("changeTime", new TableInfo.Column("changeTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPhoneDailyStepData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPhoneDailyStepData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPhoneDailyStepData = new TableInfo("phone_daily_step_data", _columnsPhoneDailyStepData, _foreignKeysPhoneDailyStepData, _indicesPhoneDailyStepData);
                final TableInfo _existingPhoneDailyStepData = TableInfo.read(db, "phone_daily_step_data");
                if (! _infoPhoneDailyStepData.equals(_existingPhoneDailyStepData)) {
                    return new RoomOpenHelper.ValidationResult(false, "phone_daily_step_data(com.jalvetix.balance.data.PhoneDailyStepData).\n"
                            + " Expected:\n" + _infoPhoneDailyStepData + "\n"
                            + " Found:\n" + _existingPhoneDailyStepData);
                }
                // Validates the four required columns of fitcare_daily_step_data. date alone sits
                // in key position 1.
                final HashMap<String, TableInfo.Column> _columnsFitcareDailyStepData = new HashMap<String, TableInfo.Column>(4);
                _columnsFitcareDailyStepData.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                _columnsFitcareDailyStepData.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
                _columnsFitcareDailyStepData.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsFitcareDailyStepData.put("changeTime", new TableInfo.Column("changeTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareDailyStepData = new HashSet<TableInfo.ForeignKey>(0);
                // Expects exactly one index, so a file with an extra index on this table also
                // fails the comparison.
                final HashSet<TableInfo.Index> _indicesFitcareDailyStepData = new HashSet<TableInfo.Index>(1);
                // The index must be unique and list deviceId before date. The same columns in
                // reverse order would not match.
                _indicesFitcareDailyStepData.add(new TableInfo.Index("index_fitcare_daily_step_data_deviceId_date", true, Arrays.asList("deviceId","date")));
                final TableInfo _infoFitcareDailyStepData = new TableInfo("fitcare_daily_step_data", _columnsFitcareDailyStepData, _foreignKeysFitcareDailyStepData, _indicesFitcareDailyStepData);
                final TableInfo _existingFitcareDailyStepData = TableInfo.read(db, "fitcare_daily_step_data");
                if (! _infoFitcareDailyStepData.equals(_existingFitcareDailyStepData)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_daily_step_data(com.jalvetix.balance.data.FitcareDailyStepData).\n"
                            + " Expected:\n" + _infoFitcareDailyStepData + "\n"
                            + " Found:\n" + _existingFitcareDailyStepData);
                }
                // Validates the eight required INTEGER columns of activity_daily_duration, with
                // uid as the only key column.
                final HashMap<String, TableInfo.Column> _columnsActivityDailyDuration = new HashMap<String, TableInfo.Column>(8);
                _columnsActivityDailyDuration.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsActivityDailyDuration.put("dailyTotal", new TableInfo.Column("dailyTotal", "INTEGER", true, 0, null, 1));
                _columnsActivityDailyDuration.put("activeSteps", new TableInfo.Column("activeSteps", "INTEGER", true, 0, null, 1));
                _columnsActivityDailyDuration.put("nonSedentarySeconds", new TableInfo.Column("nonSedentarySeconds", "INTEGER", true, 0, null, 1));
                _columnsActivityDailyDuration.put("allSteps", new TableInfo.Column("allSteps", "INTEGER", true, 0, null, 1));
                _columnsActivityDailyDuration.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
                _columnsActivityDailyDuration.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsActivityDailyDuration.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivityDailyDuration = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesActivityDailyDuration = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoActivityDailyDuration = new TableInfo("activity_daily_duration", _columnsActivityDailyDuration, _foreignKeysActivityDailyDuration, _indicesActivityDailyDuration);
                final TableInfo _existingActivityDailyDuration = TableInfo.read(db, "activity_daily_duration");
                if (! _infoActivityDailyDuration.equals(_existingActivityDailyDuration)) {
                    return new RoomOpenHelper.ValidationResult(false, "activity_daily_duration(com.jalvetix.balance.data.ActivityDailyDurationItem).\n"
                            + " Expected:\n" + _infoActivityDailyDuration + "\n"
                            + " Found:\n" + _existingActivityDailyDuration);
                }
                // Validates history_stats with date as key position 1 and six required counters.
                final HashMap<String, TableInfo.Column> _columnsHistoryStats = new HashMap<String, TableInfo.Column>(7);
                _columnsHistoryStats.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                _columnsHistoryStats.put("activityDuration", new TableInfo.Column("activityDuration", "INTEGER", true, 0, null, 1));
                _columnsHistoryStats.put("screenDuration", new TableInfo.Column("screenDuration", "INTEGER", true, 0, null, 1));
                _columnsHistoryStats.put("pickups", new TableInfo.Column("pickups", "INTEGER", true, 0, null, 1));
                _columnsHistoryStats.put("movementDuration", new TableInfo.Column("movementDuration", "INTEGER", true, 0, null, 1));
                // The column name must match the CREATE statement exactly, so a rename means
                // changing both places and migrating the file.
                _columnsHistoryStats.put("activtySteps", new TableInfo.Column("activtySteps", "INTEGER", true, 0, null, 1));
                _columnsHistoryStats.put("movementSteps", new TableInfo.Column("movementSteps", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryStats = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistoryStats = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHistoryStats = new TableInfo("history_stats", _columnsHistoryStats, _foreignKeysHistoryStats, _indicesHistoryStats);
                final TableInfo _existingHistoryStats = TableInfo.read(db, "history_stats");
                if (! _infoHistoryStats.equals(_existingHistoryStats)) {
                    return new RoomOpenHelper.ValidationResult(false, "history_stats(com.jalvetix.balance.data.StatHistoryLogItem).\n"
                            + " Expected:\n" + _infoHistoryStats + "\n"
                            + " Found:\n" + _existingHistoryStats);
                }
                // Validates activity_duration_history_stats with four required INTEGER columns
                // keyed on uid.
                final HashMap<String, TableInfo.Column> _columnsActivityDurationHistoryStats = new HashMap<String, TableInfo.Column>(4);
                _columnsActivityDurationHistoryStats.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsActivityDurationHistoryStats.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsActivityDurationHistoryStats.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsActivityDurationHistoryStats.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivityDurationHistoryStats = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesActivityDurationHistoryStats = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoActivityDurationHistoryStats = new TableInfo("activity_duration_history_stats", _columnsActivityDurationHistoryStats, _foreignKeysActivityDurationHistoryStats, _indicesActivityDurationHistoryStats);
                final TableInfo _existingActivityDurationHistoryStats = TableInfo.read(db, "activity_duration_history_stats");
                if (! _infoActivityDurationHistoryStats.equals(_existingActivityDurationHistoryStats)) {
                    return new RoomOpenHelper.ValidationResult(false, "activity_duration_history_stats(com.jalvetix.balance.data.ActivityDurationHistoryLogItem).\n"
                            + " Expected:\n" + _infoActivityDurationHistoryStats + "\n"
                            + " Found:\n" + _existingActivityDurationHistoryStats);
                }
                // Checks screen_duration_history_stats against the same four-column layout as the
                // previous table.
                final HashMap<String, TableInfo.Column> _columnsScreenDurationHistoryStats = new HashMap<String, TableInfo.Column>(4);
                _columnsScreenDurationHistoryStats.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsScreenDurationHistoryStats.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsScreenDurationHistoryStats.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsScreenDurationHistoryStats.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysScreenDurationHistoryStats = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesScreenDurationHistoryStats = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoScreenDurationHistoryStats = new TableInfo("screen_duration_history_stats", _columnsScreenDurationHistoryStats, _foreignKeysScreenDurationHistoryStats, _indicesScreenDurationHistoryStats);
                final TableInfo _existingScreenDurationHistoryStats = TableInfo.read(db, "screen_duration_history_stats");
                if (! _infoScreenDurationHistoryStats.equals(_existingScreenDurationHistoryStats)) {
                    return new RoomOpenHelper.ValidationResult(false, "screen_duration_history_stats(com.jalvetix.balance.data.ScreenDurationHistoryLogItem).\n"
                            + " Expected:\n" + _infoScreenDurationHistoryStats + "\n"
                            + " Found:\n" + _existingScreenDurationHistoryStats);
                }
                // Validates bt_tracker_daily_step_items. Its three TEXT columns and four INTEGER
                // columns are all required, and it has no index.
                final HashMap<String, TableInfo.Column> _columnsBtTrackerDailyStepItems = new HashMap<String, TableInfo.Column>(7);
                _columnsBtTrackerDailyStepItems.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsBtTrackerDailyStepItems.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
                _columnsBtTrackerDailyStepItems.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
                _columnsBtTrackerDailyStepItems.put("brandAndType", new TableInfo.Column("brandAndType", "TEXT", true, 0, null, 1));
                _columnsBtTrackerDailyStepItems.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsBtTrackerDailyStepItems.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsBtTrackerDailyStepItems.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBtTrackerDailyStepItems = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBtTrackerDailyStepItems = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBtTrackerDailyStepItems = new TableInfo("bt_tracker_daily_step_items", _columnsBtTrackerDailyStepItems, _foreignKeysBtTrackerDailyStepItems, _indicesBtTrackerDailyStepItems);
                final TableInfo _existingBtTrackerDailyStepItems = TableInfo.read(db, "bt_tracker_daily_step_items");
                if (! _infoBtTrackerDailyStepItems.equals(_existingBtTrackerDailyStepItems)) {
                    return new RoomOpenHelper.ValidationResult(false, "bt_tracker_daily_step_items(com.jalvetix.balance.data.BtDailyStepLogItem).\n"
                            + " Expected:\n" + _infoBtTrackerDailyStepItems + "\n"
                            + " Found:\n" + _existingBtTrackerDailyStepItems);
                }
                // Validates bt_tracker_sync_attempt_items: uid, the TEXT brandAndType, and two
                // required integers.
                final HashMap<String, TableInfo.Column> _columnsBtTrackerSyncAttemptItems = new HashMap<String, TableInfo.Column>(4);
                _columnsBtTrackerSyncAttemptItems.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsBtTrackerSyncAttemptItems.put("brandAndType", new TableInfo.Column("brandAndType", "TEXT", true, 0, null, 1));
                _columnsBtTrackerSyncAttemptItems.put("isSucceed", new TableInfo.Column("isSucceed", "INTEGER", true, 0, null, 1));
                _columnsBtTrackerSyncAttemptItems.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBtTrackerSyncAttemptItems = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBtTrackerSyncAttemptItems = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBtTrackerSyncAttemptItems = new TableInfo("bt_tracker_sync_attempt_items", _columnsBtTrackerSyncAttemptItems, _foreignKeysBtTrackerSyncAttemptItems, _indicesBtTrackerSyncAttemptItems);
                final TableInfo _existingBtTrackerSyncAttemptItems = TableInfo.read(db, "bt_tracker_sync_attempt_items");
                if (! _infoBtTrackerSyncAttemptItems.equals(_existingBtTrackerSyncAttemptItems)) {
                    return new RoomOpenHelper.ValidationResult(false, "bt_tracker_sync_attempt_items(com.jalvetix.balance.data.BtSyncAttemptLogItem).\n"
                            + " Expected:\n" + _infoBtTrackerSyncAttemptItems + "\n"
                            + " Found:\n" + _existingBtTrackerSyncAttemptItems);
                }
                // Validates the fifteen columns of groups. Both halves of the composite key are
                // marked with their key positions.
                final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(15);
                _columnsGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // Position 2 places date after id in the key, matching PRIMARY KEY(`id`, `date`).
                // Swapping the positions would fail against the file.
                _columnsGroups.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
                _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsGroups.put("joinCode", new TableInfo.Column("joinCode", "TEXT", true, 0, null, 1));
                _columnsGroups.put("visibility", new TableInfo.Column("visibility", "TEXT", true, 0, null, 1));
                _columnsGroups.put("ownerId", new TableInfo.Column("ownerId", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("isOwner", new TableInfo.Column("isOwner", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("isOpen", new TableInfo.Column("isOpen", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("screenTimeAverage", new TableInfo.Column("screenTimeAverage", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("pickupsAverage", new TableInfo.Column("pickupsAverage", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("movementTimeAverage", new TableInfo.Column("movementTimeAverage", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("activeTimeAverage", new TableInfo.Column("activeTimeAverage", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("movementStepsAverage", new TableInfo.Column("movementStepsAverage", "INTEGER", true, 0, null, 1));
                _columnsGroups.put("activeStepsAverage", new TableInfo.Column("activeStepsAverage", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
                final TableInfo _existingGroups = TableInfo.read(db, "groups");
                if (! _infoGroups.equals(_existingGroups)) {
                    return new RoomOpenHelper.ValidationResult(false, "groups(com.jalvetix.balance.social.data.GroupData).\n"
                            + " Expected:\n" + _infoGroups + "\n"
                            + " Found:\n" + _existingGroups);
                }
                // Validates the thirteen columns of group_members, with a three-part key.
                final HashMap<String, TableInfo.Column> _columnsGroupMembers = new HashMap<String, TableInfo.Column>(13);
                // userId, groupId and date take key positions 1, 2 and 3, in the order the CREATE
                // statement lists them.
                _columnsGroupMembers.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1, null, 1));
                _columnsGroupMembers.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 2, null, 1));
                _columnsGroupMembers.put("date", new TableInfo.Column("date", "TEXT", true, 3, null, 1));
                _columnsGroupMembers.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsGroupMembers.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0, null, 1));
                _columnsGroupMembers.put("isSleeping", new TableInfo.Column("isSleeping", "INTEGER", true, 0, null, 1));
                // The only nullable column in this table, which matches the TEXT column declared
                // without NOT NULL.
                _columnsGroupMembers.put("profileImageUrl", new TableInfo.Column("profileImageUrl", "TEXT", false, 0, null, 1));
                _columnsGroupMembers.put("screenTime", new TableInfo.Column("screenTime", "INTEGER", true, 0, null, 1));
                _columnsGroupMembers.put("pickups", new TableInfo.Column("pickups", "INTEGER", true, 0, null, 1));
                _columnsGroupMembers.put("movementTime", new TableInfo.Column("movementTime", "INTEGER", true, 0, null, 1));
                _columnsGroupMembers.put("activeTime", new TableInfo.Column("activeTime", "INTEGER", true, 0, null, 1));
                _columnsGroupMembers.put("movementSteps", new TableInfo.Column("movementSteps", "INTEGER", true, 0, null, 1));
                _columnsGroupMembers.put("activeSteps", new TableInfo.Column("activeSteps", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMembers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGroupMembers = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGroupMembers = new TableInfo("group_members", _columnsGroupMembers, _foreignKeysGroupMembers, _indicesGroupMembers);
                final TableInfo _existingGroupMembers = TableInfo.read(db, "group_members");
                if (! _infoGroupMembers.equals(_existingGroupMembers)) {
                    return new RoomOpenHelper.ValidationResult(false, "group_members(com.jalvetix.balance.social.data.GroupMemberData).\n"
                            + " Expected:\n" + _infoGroupMembers + "\n"
                            + " Found:\n" + _existingGroupMembers);
                }
                // Validates fitcare_tracker_date_step_details with date as its only key column and
                // five required values.
                final HashMap<String, TableInfo.Column> _columnsFitcareTrackerDateStepDetails = new HashMap<String, TableInfo.Column>(6);
                _columnsFitcareTrackerDateStepDetails.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                _columnsFitcareTrackerDateStepDetails.put("trackerName", new TableInfo.Column("trackerName", "TEXT", true, 0, null, 1));
                _columnsFitcareTrackerDateStepDetails.put("dateMinutes", new TableInfo.Column("dateMinutes", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerDateStepDetails.put("dateSteps", new TableInfo.Column("dateSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerDateStepDetails.put("allSteps", new TableInfo.Column("allSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerDateStepDetails.put("nonSedentaryMinutes", new TableInfo.Column("nonSedentaryMinutes", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareTrackerDateStepDetails = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitcareTrackerDateStepDetails = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFitcareTrackerDateStepDetails = new TableInfo("fitcare_tracker_date_step_details", _columnsFitcareTrackerDateStepDetails, _foreignKeysFitcareTrackerDateStepDetails, _indicesFitcareTrackerDateStepDetails);
                final TableInfo _existingFitcareTrackerDateStepDetails = TableInfo.read(db, "fitcare_tracker_date_step_details");
                if (! _infoFitcareTrackerDateStepDetails.equals(_existingFitcareTrackerDateStepDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_tracker_date_step_details(com.jalvetix.balance.tracker.data.FitcareTrackerDateStepData).\n"
                            + " Expected:\n" + _infoFitcareTrackerDateStepDetails + "\n"
                            + " Found:\n" + _existingFitcareTrackerDateStepDetails);
                }
                // Validates the eight columns of fitcare_tracker_period_step_details, with id as
                // the key.
                final HashMap<String, TableInfo.Column> _columnsFitcareTrackerPeriodStepDetails = new HashMap<String, TableInfo.Column>(8);
                _columnsFitcareTrackerPeriodStepDetails.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("trackerName", new TableInfo.Column("trackerName", "TEXT", true, 0, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("periodMinutes", new TableInfo.Column("periodMinutes", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("periodSteps", new TableInfo.Column("periodSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("allSteps", new TableInfo.Column("allSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerPeriodStepDetails.put("nonSedentaryMinutes", new TableInfo.Column("nonSedentaryMinutes", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareTrackerPeriodStepDetails = new HashSet<TableInfo.ForeignKey>(0);
                // Expects exactly one index on this table.
                final HashSet<TableInfo.Index> _indicesFitcareTrackerPeriodStepDetails = new HashSet<TableInfo.Index>(1);
                // The index must be unique, over timestamp then trackerName, under the exact name
                // used in the CREATE INDEX statement.
                _indicesFitcareTrackerPeriodStepDetails.add(new TableInfo.Index("index_fitcare_tracker_period_step_details_timestamp_trackerName", true, Arrays.asList("timestamp","trackerName")));
                final TableInfo _infoFitcareTrackerPeriodStepDetails = new TableInfo("fitcare_tracker_period_step_details", _columnsFitcareTrackerPeriodStepDetails, _foreignKeysFitcareTrackerPeriodStepDetails, _indicesFitcareTrackerPeriodStepDetails);
                final TableInfo _existingFitcareTrackerPeriodStepDetails = TableInfo.read(db, "fitcare_tracker_period_step_details");
                if (! _infoFitcareTrackerPeriodStepDetails.equals(_existingFitcareTrackerPeriodStepDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_tracker_period_step_details(com.jalvetix.balance.tracker.data.FitcareTrackerPeriodStepDetailsData).\n"
                            + " Expected:\n" + _infoFitcareTrackerPeriodStepDetails + "\n"
                            + " Found:\n" + _existingFitcareTrackerPeriodStepDetails);
                }
                // Validates fitcare_tracker_detail_steps. Its empty foreign key set matches the
                // plain periodId column.
                final HashMap<String, TableInfo.Column> _columnsFitcareTrackerDetailSteps = new HashMap<String, TableInfo.Column>(3);
                _columnsFitcareTrackerDetailSteps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFitcareTrackerDetailSteps.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTrackerDetailSteps.put("periodId", new TableInfo.Column("periodId", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareTrackerDetailSteps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitcareTrackerDetailSteps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFitcareTrackerDetailSteps = new TableInfo("fitcare_tracker_detail_steps", _columnsFitcareTrackerDetailSteps, _foreignKeysFitcareTrackerDetailSteps, _indicesFitcareTrackerDetailSteps);
                final TableInfo _existingFitcareTrackerDetailSteps = TableInfo.read(db, "fitcare_tracker_detail_steps");
                if (! _infoFitcareTrackerDetailSteps.equals(_existingFitcareTrackerDetailSteps)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_tracker_detail_steps(com.jalvetix.balance.tracker.data.FitcareTrackerStepDetailsData).\n"
                            + " Expected:\n" + _infoFitcareTrackerDetailSteps + "\n"
                            + " Found:\n" + _existingFitcareTrackerDetailSteps);
                }
                // Validates the seven required columns of hc, with id as the key.
                final HashMap<String, TableInfo.Column> _columnsHc = new HashMap<String, TableInfo.Column>(7);
                _columnsHc.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsHc.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsHc.put("secondsPerDay", new TableInfo.Column("secondsPerDay", "INTEGER", true, 0, null, 1));
                _columnsHc.put("remainingSeconds", new TableInfo.Column("remainingSeconds", "INTEGER", true, 0, null, 1));
                _columnsHc.put("isModerator", new TableInfo.Column("isModerator", "INTEGER", true, 0, null, 1));
                _columnsHc.put("moderatorId", new TableInfo.Column("moderatorId", "INTEGER", true, 0, null, 1));
                _columnsHc.put("moderatorNick", new TableInfo.Column("moderatorNick", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHc = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHc = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHc = new TableInfo("hc", _columnsHc, _foreignKeysHc, _indicesHc);
                final TableInfo _existingHc = TableInfo.read(db, "hc");
                if (! _infoHc.equals(_existingHc)) {
                    return new RoomOpenHelper.ValidationResult(false, "hc(com.jalvetix.balance.device.data.HcBaseData).\n"
                            + " Expected:\n" + _infoHc + "\n"
                            + " Found:\n" + _existingHc);
                }
                // Validates hc_members with userId and hcId in key positions 1 and 2, and a
                // nullable profileImageUrl.
                final HashMap<String, TableInfo.Column> _columnsHcMembers = new HashMap<String, TableInfo.Column>(5);
                _columnsHcMembers.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1, null, 1));
                _columnsHcMembers.put("hcId", new TableInfo.Column("hcId", "INTEGER", true, 2, null, 1));
                _columnsHcMembers.put("nick", new TableInfo.Column("nick", "TEXT", true, 0, null, 1));
                _columnsHcMembers.put("secondsPerDay", new TableInfo.Column("secondsPerDay", "INTEGER", true, 0, null, 1));
                _columnsHcMembers.put("profileImageUrl", new TableInfo.Column("profileImageUrl", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHcMembers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHcMembers = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHcMembers = new TableInfo("hc_members", _columnsHcMembers, _foreignKeysHcMembers, _indicesHcMembers);
                final TableInfo _existingHcMembers = TableInfo.read(db, "hc_members");
                if (! _infoHcMembers.equals(_existingHcMembers)) {
                    return new RoomOpenHelper.ValidationResult(false, "hc_members(com.jalvetix.balance.device.data.HcMemberData).\n"
                            + " Expected:\n" + _infoHcMembers + "\n"
                            + " Found:\n" + _existingHcMembers);
                }
                // Validates the five columns of hc_devices, keyed by deviceId then hcId.
                final HashMap<String, TableInfo.Column> _columnsHcDevices = new HashMap<String, TableInfo.Column>(5);
                _columnsHcDevices.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 1, null, 1));
                _columnsHcDevices.put("hcId", new TableInfo.Column("hcId", "INTEGER", true, 2, null, 1));
                _columnsHcDevices.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsHcDevices.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
                // NOT NULL false matches the CREATE statement, where shutdownAt is the only column
                // without that constraint.
                _columnsHcDevices.put("shutdownAt", new TableInfo.Column("shutdownAt", "INTEGER", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHcDevices = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHcDevices = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHcDevices = new TableInfo("hc_devices", _columnsHcDevices, _foreignKeysHcDevices, _indicesHcDevices);
                final TableInfo _existingHcDevices = TableInfo.read(db, "hc_devices");
                if (! _infoHcDevices.equals(_existingHcDevices)) {
                    return new RoomOpenHelper.ValidationResult(false, "hc_devices(com.jalvetix.balance.device.data.HcDeviceData).\n"
                            + " Expected:\n" + _infoHcDevices + "\n"
                            + " Found:\n" + _existingHcDevices);
                }
                // Validates experiments, keyed on a TEXT id, with its two dates stored as INTEGER.
                final HashMap<String, TableInfo.Column> _columnsExperiments = new HashMap<String, TableInfo.Column>(6);
                _columnsExperiments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsExperiments.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsExperiments.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
                _columnsExperiments.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0, null, 1));
                _columnsExperiments.put("endDate", new TableInfo.Column("endDate", "INTEGER", true, 0, null, 1));
                _columnsExperiments.put("infoUri", new TableInfo.Column("infoUri", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysExperiments = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesExperiments = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoExperiments = new TableInfo("experiments", _columnsExperiments, _foreignKeysExperiments, _indicesExperiments);
                final TableInfo _existingExperiments = TableInfo.read(db, "experiments");
                if (! _infoExperiments.equals(_existingExperiments)) {
                    return new RoomOpenHelper.ValidationResult(false, "experiments(com.jalvetix.balance.experiment.data.ExperimentData).\n"
                            + " Expected:\n" + _infoExperiments + "\n"
                            + " Found:\n" + _existingExperiments);
                }
                // Validates fitcare_tracker_battery_history, whose key has three columns.
                final HashMap<String, TableInfo.Column> _columnsFitcareTrackerBatteryHistory = new HashMap<String, TableInfo.Column>(4);
                _columnsFitcareTrackerBatteryHistory.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                _columnsFitcareTrackerBatteryHistory.put("tracker", new TableInfo.Column("tracker", "TEXT", true, 2, null, 1));
                // level takes key position 3, after date and tracker, which lets several levels be
                // stored for one date and tracker.
                _columnsFitcareTrackerBatteryHistory.put("level", new TableInfo.Column("level", "INTEGER", true, 3, null, 1));
                _columnsFitcareTrackerBatteryHistory.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareTrackerBatteryHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitcareTrackerBatteryHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFitcareTrackerBatteryHistory = new TableInfo("fitcare_tracker_battery_history", _columnsFitcareTrackerBatteryHistory, _foreignKeysFitcareTrackerBatteryHistory, _indicesFitcareTrackerBatteryHistory);
                final TableInfo _existingFitcareTrackerBatteryHistory = TableInfo.read(db, "fitcare_tracker_battery_history");
                if (! _infoFitcareTrackerBatteryHistory.equals(_existingFitcareTrackerBatteryHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_tracker_battery_history(com.jalvetix.balance.tracker.data.TrackerBatteryHistoryData).\n"
                            + " Expected:\n" + _infoFitcareTrackerBatteryHistory + "\n"
                            + " Found:\n" + _existingFitcareTrackerBatteryHistory);
                }
                // Validates the twelve required columns of fitcare_tracker, with name and address
                // in key positions 1 and 2.
                final HashMap<String, TableInfo.Column> _columnsFitcareTracker = new HashMap<String, TableInfo.Column>(12);
                _columnsFitcareTracker.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
                _columnsFitcareTracker.put("address", new TableInfo.Column("address", "TEXT", true, 2, null, 1));
                _columnsFitcareTracker.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("ledDailyMinuteTarget", new TableInfo.Column("ledDailyMinuteTarget", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("dailySteps", new TableInfo.Column("dailySteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("activeMinutes", new TableInfo.Column("activeMinutes", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("nonSedentaryMinutes", new TableInfo.Column("nonSedentaryMinutes", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("activeSteps", new TableInfo.Column("activeSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("failureCount", new TableInfo.Column("failureCount", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
                _columnsFitcareTracker.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareTracker = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitcareTracker = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFitcareTracker = new TableInfo("fitcare_tracker", _columnsFitcareTracker, _foreignKeysFitcareTracker, _indicesFitcareTracker);
                final TableInfo _existingFitcareTracker = TableInfo.read(db, "fitcare_tracker");
                if (! _infoFitcareTracker.equals(_existingFitcareTracker)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_tracker(com.jalvetix.balance.tracker.data.FitcareTracker).\n"
                            + " Expected:\n" + _infoFitcareTracker + "\n"
                            + " Found:\n" + _existingFitcareTracker);
                }
                // Validates fit_steps with id as the key and eight required columns in total.
                final HashMap<String, TableInfo.Column> _columnsFitSteps = new HashMap<String, TableInfo.Column>(8);
                _columnsFitSteps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFitSteps.put("dateString", new TableInfo.Column("dateString", "TEXT", true, 0, null, 1));
                _columnsFitSteps.put("allSeconds", new TableInfo.Column("allSeconds", "INTEGER", true, 0, null, 1));
                _columnsFitSteps.put("allSteps", new TableInfo.Column("allSteps", "INTEGER", true, 0, null, 1));
                _columnsFitSteps.put("activeSeconds", new TableInfo.Column("activeSeconds", "INTEGER", true, 0, null, 1));
                _columnsFitSteps.put("activeSteps", new TableInfo.Column("activeSteps", "INTEGER", true, 0, null, 1));
                _columnsFitSteps.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsFitSteps.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitSteps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitSteps = new HashSet<TableInfo.Index>(1);
                // Expects the single-column unique index on dateString that keeps one row per day.
                _indicesFitSteps.add(new TableInfo.Index("index_fit_steps_dateString", true, Arrays.asList("dateString")));
                final TableInfo _infoFitSteps = new TableInfo("fit_steps", _columnsFitSteps, _foreignKeysFitSteps, _indicesFitSteps);
                final TableInfo _existingFitSteps = TableInfo.read(db, "fit_steps");
                if (! _infoFitSteps.equals(_existingFitSteps)) {
                    return new RoomOpenHelper.ValidationResult(false, "fit_steps(com.jalvetix.balance.data.FitStepsData).\n"
                            + " Expected:\n" + _infoFitSteps + "\n"
                            + " Found:\n" + _existingFitSteps);
                }
                // Validates fit_step_details and its seven required columns.
                final HashMap<String, TableInfo.Column> _columnsFitStepDetails = new HashMap<String, TableInfo.Column>(7);
                _columnsFitStepDetails.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFitStepDetails.put("dateString", new TableInfo.Column("dateString", "TEXT", true, 0, null, 1));
                _columnsFitStepDetails.put("dayMinute", new TableInfo.Column("dayMinute", "INTEGER", true, 0, null, 1));
                _columnsFitStepDetails.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsFitStepDetails.put("seconds", new TableInfo.Column("seconds", "INTEGER", true, 0, null, 1));
                _columnsFitStepDetails.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsFitStepDetails.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitStepDetails = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitStepDetails = new HashSet<TableInfo.Index>(1);
                // The unique index must cover dateString then dayMinute, in that order.
                _indicesFitStepDetails.add(new TableInfo.Index("index_fit_step_details_dateString_dayMinute", true, Arrays.asList("dateString","dayMinute")));
                final TableInfo _infoFitStepDetails = new TableInfo("fit_step_details", _columnsFitStepDetails, _foreignKeysFitStepDetails, _indicesFitStepDetails);
                final TableInfo _existingFitStepDetails = TableInfo.read(db, "fit_step_details");
                if (! _infoFitStepDetails.equals(_existingFitStepDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "fit_step_details(com.jalvetix.balance.data.FitStepDetailsData).\n"
                            + " Expected:\n" + _infoFitStepDetails + "\n"
                            + " Found:\n" + _existingFitStepDetails);
                }
                // Validates fitcare_steps, which adds a TEXT deviceId to the fit_steps layout.
                final HashMap<String, TableInfo.Column> _columnsFitcareSteps = new HashMap<String, TableInfo.Column>(9);
                _columnsFitcareSteps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFitcareSteps.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
                _columnsFitcareSteps.put("dateString", new TableInfo.Column("dateString", "TEXT", true, 0, null, 1));
                _columnsFitcareSteps.put("allSeconds", new TableInfo.Column("allSeconds", "INTEGER", true, 0, null, 1));
                _columnsFitcareSteps.put("allSteps", new TableInfo.Column("allSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareSteps.put("activeSeconds", new TableInfo.Column("activeSeconds", "INTEGER", true, 0, null, 1));
                _columnsFitcareSteps.put("activeSteps", new TableInfo.Column("activeSteps", "INTEGER", true, 0, null, 1));
                _columnsFitcareSteps.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsFitcareSteps.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareSteps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitcareSteps = new HashSet<TableInfo.Index>(1);
                // The unique index must list deviceId before dateString.
                _indicesFitcareSteps.add(new TableInfo.Index("index_fitcare_steps_deviceId_dateString", true, Arrays.asList("deviceId","dateString")));
                final TableInfo _infoFitcareSteps = new TableInfo("fitcare_steps", _columnsFitcareSteps, _foreignKeysFitcareSteps, _indicesFitcareSteps);
                final TableInfo _existingFitcareSteps = TableInfo.read(db, "fitcare_steps");
                if (! _infoFitcareSteps.equals(_existingFitcareSteps)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_steps(com.jalvetix.balance.data.FitcareStepsData).\n"
                            + " Expected:\n" + _infoFitcareSteps + "\n"
                            + " Found:\n" + _existingFitcareSteps);
                }
                // Validates fitcare_step_details, with eight required columns.
                final HashMap<String, TableInfo.Column> _columnsFitcareStepDetails = new HashMap<String, TableInfo.Column>(8);
                _columnsFitcareStepDetails.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFitcareStepDetails.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
                _columnsFitcareStepDetails.put("dateString", new TableInfo.Column("dateString", "TEXT", true, 0, null, 1));
                _columnsFitcareStepDetails.put("dayMinute", new TableInfo.Column("dayMinute", "INTEGER", true, 0, null, 1));
                _columnsFitcareStepDetails.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsFitcareStepDetails.put("seconds", new TableInfo.Column("seconds", "INTEGER", true, 0, null, 1));
                _columnsFitcareStepDetails.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsFitcareStepDetails.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFitcareStepDetails = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFitcareStepDetails = new HashSet<TableInfo.Index>(1);
                // Expects the three-column unique index over deviceId, dateString and dayMinute,
                // in that order.
                _indicesFitcareStepDetails.add(new TableInfo.Index("index_fitcare_step_details_deviceId_dateString_dayMinute", true, Arrays.asList("deviceId","dateString","dayMinute")));
                final TableInfo _infoFitcareStepDetails = new TableInfo("fitcare_step_details", _columnsFitcareStepDetails, _foreignKeysFitcareStepDetails, _indicesFitcareStepDetails);
                final TableInfo _existingFitcareStepDetails = TableInfo.read(db, "fitcare_step_details");
                if (! _infoFitcareStepDetails.equals(_existingFitcareStepDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "fitcare_step_details(com.jalvetix.balance.data.FitcareStepDetailsData).\n"
                            + " Expected:\n" + _infoFitcareStepDetails + "\n"
                            + " Found:\n" + _existingFitcareStepDetails);
                }
                // Validates phone_steps against the same columns as fit_steps.
                final HashMap<String, TableInfo.Column> _columnsPhoneSteps = new HashMap<String, TableInfo.Column>(8);
                _columnsPhoneSteps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPhoneSteps.put("dateString", new TableInfo.Column("dateString", "TEXT", true, 0, null, 1));
                _columnsPhoneSteps.put("allSeconds", new TableInfo.Column("allSeconds", "INTEGER", true, 0, null, 1));
                _columnsPhoneSteps.put("allSteps", new TableInfo.Column("allSteps", "INTEGER", true, 0, null, 1));
                _columnsPhoneSteps.put("activeSeconds", new TableInfo.Column("activeSeconds", "INTEGER", true, 0, null, 1));
                _columnsPhoneSteps.put("activeSteps", new TableInfo.Column("activeSteps", "INTEGER", true, 0, null, 1));
                _columnsPhoneSteps.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsPhoneSteps.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPhoneSteps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPhoneSteps = new HashSet<TableInfo.Index>(1);
                // Expects the unique index on dateString under the name it has in the CREATE INDEX
                // statement.
                _indicesPhoneSteps.add(new TableInfo.Index("index_phone_steps_dateString", true, Arrays.asList("dateString")));
                final TableInfo _infoPhoneSteps = new TableInfo("phone_steps", _columnsPhoneSteps, _foreignKeysPhoneSteps, _indicesPhoneSteps);
                final TableInfo _existingPhoneSteps = TableInfo.read(db, "phone_steps");
                if (! _infoPhoneSteps.equals(_existingPhoneSteps)) {
                    return new RoomOpenHelper.ValidationResult(false, "phone_steps(com.jalvetix.balance.data.PhoneStepsData).\n"
                            + " Expected:\n" + _infoPhoneSteps + "\n"
                            + " Found:\n" + _existingPhoneSteps);
                }
                // Validates phone_step_details against the same columns as fit_step_details.
                final HashMap<String, TableInfo.Column> _columnsPhoneStepDetails = new HashMap<String, TableInfo.Column>(7);
                _columnsPhoneStepDetails.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPhoneStepDetails.put("dateString", new TableInfo.Column("dateString", "TEXT", true, 0, null, 1));
                _columnsPhoneStepDetails.put("dayMinute", new TableInfo.Column("dayMinute", "INTEGER", true, 0, null, 1));
                _columnsPhoneStepDetails.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                _columnsPhoneStepDetails.put("seconds", new TableInfo.Column("seconds", "INTEGER", true, 0, null, 1));
                _columnsPhoneStepDetails.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsPhoneStepDetails.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPhoneStepDetails = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPhoneStepDetails = new HashSet<TableInfo.Index>(1);
                // Expects the unique index over dateString and dayMinute.
                _indicesPhoneStepDetails.add(new TableInfo.Index("index_phone_step_details_dateString_dayMinute", true, Arrays.asList("dateString","dayMinute")));
                final TableInfo _infoPhoneStepDetails = new TableInfo("phone_step_details", _columnsPhoneStepDetails, _foreignKeysPhoneStepDetails, _indicesPhoneStepDetails);
                final TableInfo _existingPhoneStepDetails = TableInfo.read(db, "phone_step_details");
                if (! _infoPhoneStepDetails.equals(_existingPhoneStepDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "phone_step_details(com.jalvetix.balance.data.PhoneStepDetailsData).\n"
                            + " Expected:\n" + _infoPhoneStepDetails + "\n"
                            + " Found:\n" + _existingPhoneStepDetails);
                }
                // Validates the eleven required INTEGER columns of app_config, keyed on id.
                final HashMap<String, TableInfo.Column> _columnsAppConfig = new HashMap<String, TableInfo.Column>(11);
                _columnsAppConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsAppConfig.put("defaultScreenMinutesGoal", new TableInfo.Column("defaultScreenMinutesGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("defaultPickupsGoal", new TableInfo.Column("defaultPickupsGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("defaultMovementMinutesGoal", new TableInfo.Column("defaultMovementMinutesGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("defaultActiveMinutesGoal", new TableInfo.Column("defaultActiveMinutesGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("defaultMovementStepGoal", new TableInfo.Column("defaultMovementStepGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("defaultActiveStepGoal", new TableInfo.Column("defaultActiveStepGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("defaultGoalStepsSpinnerStep", new TableInfo.Column("defaultGoalStepsSpinnerStep", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("maxScreenMinutesGoal", new TableInfo.Column("maxScreenMinutesGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("maxMovmentMinutesGoal", new TableInfo.Column("maxMovmentMinutesGoal", "INTEGER", true, 0, null, 1));
                _columnsAppConfig.put("maxActiveMinutesGoal", new TableInfo.Column("maxActiveMinutesGoal", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAppConfig = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAppConfig = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAppConfig = new TableInfo("app_config", _columnsAppConfig, _foreignKeysAppConfig, _indicesAppConfig);
                final TableInfo _existingAppConfig = TableInfo.read(db, "app_config");
                if (! _infoAppConfig.equals(_existingAppConfig)) {
                    return new RoomOpenHelper.ValidationResult(false, "app_config(com.jalvetix.balance.configuration.data.ConfigData).\n"
                            + " Expected:\n" + _infoAppConfig + "\n"
                            + " Found:\n" + _existingAppConfig);
                }
                // Validates app_urls: three required TEXT columns, with lang and type in key
                // positions 1 and 2.
                final HashMap<String, TableInfo.Column> _columnsAppUrls = new HashMap<String, TableInfo.Column>(3);
                _columnsAppUrls.put("lang", new TableInfo.Column("lang", "TEXT", true, 1, null, 1));
                _columnsAppUrls.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, 1));
                _columnsAppUrls.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAppUrls = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAppUrls = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAppUrls = new TableInfo("app_urls", _columnsAppUrls, _foreignKeysAppUrls, _indicesAppUrls);
                final TableInfo _existingAppUrls = TableInfo.read(db, "app_urls");
                if (! _infoAppUrls.equals(_existingAppUrls)) {
                    return new RoomOpenHelper.ValidationResult(false, "app_urls(com.jalvetix.balance.configuration.data.ConfigAppUrlData).\n"
                            + " Expected:\n" + _infoAppUrls + "\n"
                            + " Found:\n" + _existingAppUrls);
                }
                // Validates modal_messages, keyed on id then version. Its other eight columns are
                // all required.
                final HashMap<String, TableInfo.Column> _columnsModalMessages = new HashMap<String, TableInfo.Column>(10);
                _columnsModalMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsModalMessages.put("version", new TableInfo.Column("version", "INTEGER", true, 2, null, 1));
                _columnsModalMessages.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
                _columnsModalMessages.put("minVersion", new TableInfo.Column("minVersion", "TEXT", true, 0, null, 1));
                _columnsModalMessages.put("maxVersion", new TableInfo.Column("maxVersion", "TEXT", true, 0, null, 1));
                _columnsModalMessages.put("permanent", new TableInfo.Column("permanent", "INTEGER", true, 0, null, 1));
                _columnsModalMessages.put("show", new TableInfo.Column("show", "INTEGER", true, 0, null, 1));
                _columnsModalMessages.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0, null, 1));
                _columnsModalMessages.put("messageTitle", new TableInfo.Column("messageTitle", "TEXT", true, 0, null, 1));
                _columnsModalMessages.put("contentUrl", new TableInfo.Column("contentUrl", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysModalMessages = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesModalMessages = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoModalMessages = new TableInfo("modal_messages", _columnsModalMessages, _foreignKeysModalMessages, _indicesModalMessages);
                final TableInfo _existingModalMessages = TableInfo.read(db, "modal_messages");
                if (! _infoModalMessages.equals(_existingModalMessages)) {
                    return new RoomOpenHelper.ValidationResult(false, "modal_messages(com.jalvetix.balance.configuration.data.ModalMessageData).\n"
                            + " Expected:\n" + _infoModalMessages + "\n"
                            + " Found:\n" + _existingModalMessages);
                }
                // Validates seen_messages, whose two columns make up its whole key.
                final HashMap<String, TableInfo.Column> _columnsSeenMessages = new HashMap<String, TableInfo.Column>(2);
                _columnsSeenMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsSeenMessages.put("version", new TableInfo.Column("version", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSeenMessages = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSeenMessages = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSeenMessages = new TableInfo("seen_messages", _columnsSeenMessages, _foreignKeysSeenMessages, _indicesSeenMessages);
                final TableInfo _existingSeenMessages = TableInfo.read(db, "seen_messages");
                if (! _infoSeenMessages.equals(_existingSeenMessages)) {
                    return new RoomOpenHelper.ValidationResult(false, "seen_messages(com.jalvetix.balance.configuration.data.SeenMessageData).\n"
                            + " Expected:\n" + _infoSeenMessages + "\n"
                            + " Found:\n" + _existingSeenMessages);
                }
                // Validates challenge_history, a single TEXT column that is also the key.
                final HashMap<String, TableInfo.Column> _columnsChallengeHistory = new HashMap<String, TableInfo.Column>(1);
                _columnsChallengeHistory.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChallengeHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChallengeHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChallengeHistory = new TableInfo("challenge_history", _columnsChallengeHistory, _foreignKeysChallengeHistory, _indicesChallengeHistory);
                final TableInfo _existingChallengeHistory = TableInfo.read(db, "challenge_history");
                if (! _infoChallengeHistory.equals(_existingChallengeHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "challenge_history(com.jalvetix.balance.challenge.data.ChallengeHistoryData).\n"
                            + " Expected:\n" + _infoChallengeHistory + "\n"
                            + " Found:\n" + _existingChallengeHistory);
                }
                // Reached only when all 34 comparisons matched. The null message means there is
                // nothing to report.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            // Does nothing after a migration completes.
            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
            }
        }, "f747ffde51fdbe8ea6d6f16984cc4a9b", "e7768442bf0b341048f580ecbcf12872");
        // Builds the SQLite helper's configuration from the same Android context that the database
        // builder was given.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
        // The file name is passed through unchanged from the database builder's configuration.
        _sqliteConfigBuilder.name(config.name);
        // Sets the RoomOpenHelper as the callback, so the helper's create, upgrade and open events
        // run through the delegate above.
        _sqliteConfigBuilder.callback(_openCallback);
        // Freezes the name, context and callback into a single configuration value.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The factory carried in the builder's configuration decides which SQLite helper
        // implementation is used. This code only hands it the configuration.
        final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    // Empties every table in one transaction, then reclaims the file's free space.
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed, because
        // the deletes and VACUUM below block the caller.
        super.assertNotMainThread();
        // Getting the writable handle opens the file if needed, which runs the delegate's create
        // or validate path before any delete.
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Using the database's own transaction methods, not the handle's, lets the
            // invalidation tracker see these deletes. Observers of the cleared tables can then be
            // notified when the transaction ends.
            super.beginTransaction();
            // The order of the names does not matter here, because no table declares a foreign
            // key. room_master_table is not in the list, so the stored identity hash survives.
            for (String _table : new String[] {"log_items","activity_items","daily_step_data","fit_daily_step_items","phone_daily_step_data","fitcare_daily_step_data","activity_daily_duration","history_stats","activity_duration_history_stats","screen_duration_history_stats","bt_tracker_daily_step_items","bt_tracker_sync_attempt_items","groups","group_members","fitcare_tracker_date_step_details","fitcare_tracker_period_step_details","fitcare_tracker_detail_steps","hc","hc_members","hc_devices","experiments","fitcare_tracker_battery_history","fitcare_tracker","fit_steps","fit_step_details","fitcare_steps","fitcare_step_details","phone_steps","phone_step_details","app_config","app_urls","modal_messages","seen_messages","challenge_history"}) {
                // A DELETE without WHERE removes rows but keeps tables and indices. For
                // AUTOINCREMENT tables, new ids continue past the old maximum because the sequence
                // counter is not reset.
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            // Without this mark, endTransaction rolls back every delete in the loop.
            super.setTransactionSuccessful();
        } finally {
            // Sits in finally, so the transaction is closed even when a DELETE throws. The
            // checkpoint and VACUUM run after it in both cases.
            super.endTransaction();
            // A FULL checkpoint moves write-ahead log content into the main file so VACUUM can
            // shrink it. The returned cursor carries nothing needed and is closed at once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. It is skipped when the caller had opened
            // an outer transaction that is still active after the inner one ends.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Returns the same ActivityDaoImpl on every call made on this database object, creating it on
     * the first call.
     */
    @Override
    public ActivityDao activityDailyDurationDao() {
        // This unlocked read of the volatile field covers every call after the first, with no
        // synchronization cost.
        if (_activityDailyDurationDao != null) {
            return _activityDailyDurationDao;
        } else {
            // Locks on this database object, the monitor shared by every DAO getter, so first
            // calls from different threads cannot each build an instance.
            synchronized(this) {
                // Checks again under the lock, because another thread may have created the DAO
                // between the first check and acquiring the monitor.
                if(_activityDailyDurationDao == null) {
                    // The DAO receives this database and runs its statements through it. Building
                    // it before assigning means other threads never see a partly built value
                    // through the volatile field.
                    _activityDailyDurationDao = new ActivityDaoImpl(this);
                }
                // Returns from inside the lock, so the caller gets whichever instance won, whether
                // built here or by another thread.
                return _activityDailyDurationDao;
            }
        }
    }

    /**
     * Hands out a single ActivityLogDaoImpl per database object, using the same double-checked
     * lazy creation as the other getters.
     */
    @Override
    public ActivityLogDao activityLogItemDao() {
        // Lock-free path, taken once the field has been published.
        if (_activityLogItemDao != null) {
            return _activityLogItemDao;
        } else {
            synchronized(this) {
                // Only the first thread to enter the lock with a null field constructs the DAO.
                // Later entrants reuse it.
                if(_activityLogItemDao == null) {
                    _activityLogItemDao = new ActivityLogDaoImpl(this);
                }
                return _activityLogItemDao;
            }
        }
    }

    /**
     * Returns the BtSyncDao view of one BtTrackerDaoImpl, built lazily on this database object.
     */
    @Override
    public BtSyncDao btDailyStepLogItemDao() {
        if (_btDailyStepLogItemDao != null) {
            return _btDailyStepLogItemDao;
        } else {
            // Entering the lock happens only while the field is still null, so contention is
            // limited to the earliest calls.
            synchronized(this) {
                if(_btDailyStepLogItemDao == null) {
                    // The implementation type here differs from the field's interface type.
                    // Callers depend only on BtSyncDao.
                    _btDailyStepLogItemDao = new BtTrackerDaoImpl(this);
                }
                return _btDailyStepLogItemDao;
            }
        }
    }

    /**
     * Returns one ChallengeHistoryDaoImpl, typed as UuidScanCallback, built when first requested.
     */
    @Override
    public UuidScanCallback challengeHistoryDao() {
        if (_challengeHistoryDao != null) {
            return _challengeHistoryDao;
        } else {
            // Synchronizes on the database object, the same monitor used by the other getters.
            synchronized(this) {
                if(_challengeHistoryDao == null) {
                    // Built once and then shared by every caller of this database object.
                    _challengeHistoryDao = new ChallengeHistoryDaoImpl(this);
                }
                return _challengeHistoryDao;
            }
        }
    }

    /**
     * Returns one AppConfigDaoImpl under the FitStepDao type, created on first request.
     */
    @Override
    public FitStepDao configDao() {
        if (_configDao != null) {
            return _configDao;
        } else {
            // Uses the shared monitor here as well. Creating two different DAOs at the same moment
            // still serializes briefly.
            synchronized(this) {
                if(_configDao == null) {
                    // The assignment publishes through the volatile field, so the unlocked check
                    // above sees a complete object.
                    _configDao = new AppConfigDaoImpl(this);
                }
                return _configDao;
            }
        }
    }

    /**
     * Returns one DailyStepDaoImpl per database object, created lazily.
     */
    @Override
    public DailyStepDao dailyStepDao() {
        if (_dailyStepDao != null) {
            return _dailyStepDao;
        } else {
            // The lock is reached only while _dailyStepDao is still null.
            synchronized(this) {
                if(_dailyStepDao == null) {
                    // All callers share this instance, so the DAO must tolerate use from several
                    // threads.
                    _dailyStepDao = new DailyStepDaoImpl(this);
                }
                return _dailyStepDao;
            }
        }
    }

    /**
     * Returns the HcDaoImpl under the DeviceDao type, created on first use.
     */
    @Override
    public DeviceDao deviceDao() {
        if (_deviceDao != null) {
            return _deviceDao;
        } else {
            // Guards creation with the database's monitor, like every other getter here.
            synchronized(this) {
                if(_deviceDao == null) {
                    // Constructed with this database, the same object whose tables it reads and
                    // writes.
                    _deviceDao = new HcDaoImpl(this);
                }
                return _deviceDao;
            }
        }
    }

    /**
     * Returns one ExperimentDaoImpl, built lazily against this database.
     */
    @Override
    public ExperimentDao experimentDao() {
        if (_experimentDao != null) {
            return _experimentDao;
        } else {
            // A second thread arriving during construction waits here and then sees the finished
            // field.
            synchronized(this) {
                if(_experimentDao == null) {
                    // Instantiated at most once per database object, because the null check sits
                    // inside the lock.
                    _experimentDao = new ExperimentDaoImpl(this);
                }
                return _experimentDao;
            }
        }
    }

    /**
     * Returns the FitDailyStepDao instance under the FitDailyDao type, created on the first call.
     */
    @Override
    public FitDailyDao fitDailyStepDao() {
        if (_fitDailyStepDao != null) {
            return _fitDailyStepDao;
        } else {
            // Follows the same check, lock, check order as the other getters.
            synchronized(this) {
                if(_fitDailyStepDao == null) {
                    // The object built here is the class named FitDailyStepDao, stored in a field
                    // of type FitDailyDao.
                    _fitDailyStepDao = new FitDailyStepDao(this);
                }
                return _fitDailyStepDao;
            }
        }
    }

    /**
     * Returns one FitStepDaoImpl under the FitDetailsDao type, created lazily.
     */
    @Override
    public FitDetailsDao fitStepDao() {
        if (_fitStepDao != null) {
            return _fitStepDao;
        } else {
            // Synchronizes only on the slow path, while the field is still unset.
            synchronized(this) {
                if(_fitStepDao == null) {
                    // The single instance is stored before the return below, so later calls take
                    // the unlocked path.
                    _fitStepDao = new FitStepDaoImpl(this);
                }
                return _fitStepDao;
            }
        }
    }

    /**
     * Returns one FitcareDailyStepDaoImpl per database object, built on first request.
     */
    @Override
    public FitcareDailyStepDao fitcareDailyStepDao() {
        if (_fitcareDailyStepDao != null) {
            return _fitcareDailyStepDao;
        } else {
            // Shares the database monitor with every other DAO getter.
            synchronized(this) {
                if(_fitcareDailyStepDao == null) {
                    // Bound to this database, and kept until the database object is discarded.
                    _fitcareDailyStepDao = new FitcareDailyStepDaoImpl(this);
                }
                return _fitcareDailyStepDao;
            }
        }
    }

    /**
     * Returns one FitcareStepsDaoImpl under the FitcareStepDao type.
     */
    @Override
    public FitcareStepDao fitcareStepDao() {
        if (_fitcareStepDao != null) {
            return _fitcareStepDao;
        } else {
            // Re-checks under the lock, so concurrent first calls still produce one object.
            synchronized(this) {
                if(_fitcareStepDao == null) {
                    // Created once, and then returned to every later caller.
                    _fitcareStepDao = new FitcareStepsDaoImpl(this);
                }
                return _fitcareStepDao;
            }
        }
    }

    /**
     * Returns the FitcareTrackerDaoImpl under the TrackerDao type, created lazily.
     */
    @Override
    public TrackerDao fitcareTrackerDao() {
        if (_fitcareTrackerDao != null) {
            return _fitcareTrackerDao;
        } else {
            // Only entered while the field is null, typically on the earliest calls.
            synchronized(this) {
                if(_fitcareTrackerDao == null) {
                    // This DAO and the one returned by fitcareTrackerDetailsDao() are separate
                    // objects with separate cached fields.
                    _fitcareTrackerDao = new FitcareTrackerDaoImpl(this);
                }
                return _fitcareTrackerDao;
            }
        }
    }

    /**
     * Returns one FitcareTrackerDaoImpl2 under the StepDao type, created on first use.
     */
    @Override
    public StepDao fitcareTrackerDetailsDao() {
        if (_fitcareTrackerDetailsDao != null) {
            return _fitcareTrackerDetailsDao;
        } else {
            // Uses the same monitor and double check as the tracker DAO getter above.
            synchronized(this) {
                if(_fitcareTrackerDetailsDao == null) {
                    // Stored in _fitcareTrackerDetailsDao, distinct from the field used by
                    // fitcareTrackerDao().
                    _fitcareTrackerDetailsDao = new FitcareTrackerDaoImpl2(this);
                }
                return _fitcareTrackerDetailsDao;
            }
        }
    }

    /**
     * Returns one GroupDaoImpl per database object, built lazily.
     */
    @Override
    public GroupDao groupDataItemDao() {
        if (_groupDataItemDao != null) {
            return _groupDataItemDao;
        } else {
            // Waits on the shared monitor while another getter may be constructing its own DAO.
            synchronized(this) {
                if(_groupDataItemDao == null) {
                    // Receives this database, and is reused by every later call.
                    _groupDataItemDao = new GroupDaoImpl(this);
                }
                return _groupDataItemDao;
            }
        }
    }

    /**
     * Returns one PhoneDailyStepDataDaoImpl under the PhoneDailyStepDao type.
     */
    @Override
    public PhoneDailyStepDao phoneDailyStepDao() {
        if (_phoneDailyStepDao != null) {
            return _phoneDailyStepDao;
        } else {
            // The second null check below makes creation happen once, even when calls race.
            synchronized(this) {
                if(_phoneDailyStepDao == null) {
                    // The constructed object is kept in the volatile field for the unlocked fast
                    // path.
                    _phoneDailyStepDao = new PhoneDailyStepDataDaoImpl(this);
                }
                return _phoneDailyStepDao;
            }
        }
    }

    /**
     * Returns one PhoneStepDaoImpl, created on the first call.
     */
    @Override
    public PhoneStepDao phoneStepDao() {
        if (_phoneStepDao != null) {
            return _phoneStepDao;
        } else {
            // Uses the same lock-then-recheck order as its sibling getters.
            synchronized(this) {
                if(_phoneStepDao == null) {
                    // Bound to this database object, and shared by all callers.
                    _phoneStepDao = new PhoneStepDaoImpl(this);
                }
                return _phoneStepDao;
            }
        }
    }

    /**
     * Returns one LogItemDao under the ScreenEventDao type, created lazily.
     */
    @Override
    public ScreenEventDao screenEventDao() {
        if (_screenEventDao != null) {
            return _screenEventDao;
        } else {
            // Contention is confined to the window before the field is first set.
            synchronized(this) {
                if(_screenEventDao == null) {
                    // The class built here is LogItemDao, while the field and the return type are
                    // ScreenEventDao.
                    _screenEventDao = new LogItemDao(this);
                }
                return _screenEventDao;
            }
        }
    }

    /**
     * Returns one StatHistoryDao under the ActivityLogDao2 type, built on first request.
     */
    @Override
    public ActivityLogDao2 statHistoryItemDao() {
        if (_statHistoryItemDao != null) {
            return _statHistoryItemDao;
        } else {
            // Synchronizes on the database object, the monitor shared by all the DAO getters.
            synchronized(this) {
                if(_statHistoryItemDao == null) {
                    // Constructed at most once per database object, and stored before being
                    // returned.
                    _statHistoryItemDao = new StatHistoryDao(this);
                }
                return _statHistoryItemDao;
            }
        }
    }

    /**
     * Returns one TrackerBatteryHistoryDaoImpl under the PeriodDao type, created lazily.
     */
    @Override
    public PeriodDao fitcareTrackerBatteryDao() {
        if (_fitcareTrackerBatteryDao != null) {
            return _fitcareTrackerBatteryDao;
        } else {
            // Re-enters the same double-checked pattern on the shared monitor.
            synchronized(this) {
                if(_fitcareTrackerBatteryDao == null) {
                    // Bound to this database, and returned unchanged to every later caller.
                    _fitcareTrackerBatteryDao = new TrackerBatteryHistoryDaoImpl(this);
                }
                return _fitcareTrackerBatteryDao;
            }
        }
    }
}
