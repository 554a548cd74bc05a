/*
 * Upgrades the app's Room/SQLite schema one version step at a time, from version 2 up to 40. Each
 * Migration object carries its start and end version and changes the schema by running raw SQL
 * through execSQL. The steps add tables, add columns with defaults, create or swap unique indexes,
 * or drop and rebuild tables whose keys or column types change, which discards those tables' rows.
 * The migrations property gathers every step into one array; Room then picks the steps that lead
 * from the stored version to the current one. Room checks the resulting schema against the entity
 * definitions, so every column type, nullability, index and primary key written here must match
 * the entities exactly.
 */
package com.jalvetix.balance.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Each migration is a val created once, when the object is first used. An exception thrown by any
 * execSQL call propagates out of migrate and stops the upgrade at that step.
 */
object DatabaseMigrations {

    /**
     * Creates fit_activity_items. MIGRATION_31_32 drops this table again, so a database upgraded
     * from version 2 creates it only to remove it later in the chain.
     */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // trimIndent leaves these statements unchanged: the first line starts flush left, so
            // the smallest common indent is zero. SQLite ignores the extra whitespace either way.
            database.execSQL(
                """CREATE TABLE `fit_activity_items` (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `type` INTEGER NOT NULL,
    `seconds` INTEGER NOT NULL,
    `steps` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    /**
     * The TEXT primary key on date allows one row per date string. Inserting the same date a
     * second time conflicts unless the insert replaces the existing row.
     */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `fit_daily_step_items` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `steps` INTEGER NOT NULL,
    `changeTime` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    /**
     * Adds a daily-total table, then widens log_items. The two steps are independent and could run
     * in either order.
     */
    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `activity_daily_duration` (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `dailyTotal` INTEGER NOT NULL,
    `uploaded` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // SQLite rejects ADD COLUMN with NOT NULL unless the column has a non-null default.
            // The default 0 is what lets this column be added to a table that already holds rows,
            // and every existing row reads 0.
            database.execSQL(
                """ALTER TABLE `log_items` ADD COLUMN dailyTotal INTEGER default 0 NOT NULL;""".trimIndent()
            )

            database.execSQL(
                """ALTER TABLE `log_items` ADD COLUMN uploaded INTEGER default 0 NOT NULL;""".trimIndent()
            )
        }
    }

    /**
     * Adds three unrelated tables. history_stats keeps one row per date, while the other two use
     * generated uid keys and so allow any number of rows per timestamp.
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `history_stats` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `activityDuration` INTEGER NOT NULL,
    `screenDuration` INTEGER NOT NULL
);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `activity_duration_history_stats` (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `duration` INTEGER NOT NULL,
    `uploaded` INTEGER NOT NULL
);""".trimIndent()
            )

            // The uid surrogate key is the only key, so the schema itself allows several rows for
            // the same deviceId and date.
            database.execSQL(
                """CREATE TABLE `bt_tracker_daily_step_items` (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `deviceId` TEXT NOT NULL,
    `date` TEXT NOT NULL,
    `brandAndType` TEXT NOT NULL,
    `steps` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    /**
     * Uses the same four columns as activity_duration_history_stats from the previous step, this
     * time for screen time.
     */
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `screen_duration_history_stats` (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `duration` INTEGER NOT NULL,
    `uploaded` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    /**
     * SQLite has no boolean type; Room stores a Boolean field such as isSucceed as an INTEGER
     * holding 0 or 1.
     */
    val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `bt_tracker_sync_attempt_items` (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `brandAndType` TEXT NOT NULL,
    `isSucceed` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    /**
     * Adds group tables. Their keys are reshaped by MIGRATION_9_10 and again by MIGRATION_37_38.
     */
    val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // INTEGER PRIMARY KEY without AUTOINCREMENT aliases the rowid. Ids are stored as
            // inserted, and a freed id may be reused, unlike in the AUTOINCREMENT tables.
            database.execSQL(
                """CREATE TABLE `groups` (
    `id` INTEGER PRIMARY KEY NOT NULL,
    `name` TEXT NOT NULL,
    `joinCode` TEXT NOT NULL,
    `activeTimeAverage` INTEGER NOT NULL,
    `screenTimeAverage` INTEGER NOT NULL,
    `isAdmin` INTEGER NOT NULL,
    `isOpen` INTEGER NOT NULL,
    `visibility` TEXT NOT NULL
);""".trimIndent()
            )

            // SQLite reads INTEGER KEY as a type name with integer affinity and adds no key
            // constraint. Here only id is the primary key.
            database.execSQL(
                """CREATE TABLE `group_members` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `userId` INTEGER KEY NOT NULL,
    `groupId` INTEGER KEY NOT NULL,
    `name` TEXT NOT NULL,
    `isAdmin` INTEGER NOT NULL,
    `activity` INTEGER NOT NULL,
    `screen` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    /**
     * SQLite's ALTER TABLE cannot change a primary key, so group_members is dropped and rebuilt,
     * and all its existing rows are lost.
     */
    val MIGRATION_9_10 = object : Migration(9, 10) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""DROP TABLE `group_members`;""".trimIndent())
            // The composite key lets user 5 appear in both group 1 and group 2 as two rows.
            // Inserting (5, 1) a second time conflicts.
            database.execSQL(
                """CREATE TABLE `group_members` (
    `userId` INTEGER NOT NULL,
    `groupId` INTEGER NOT NULL,
    `name` TEXT NOT NULL,
    `isAdmin` INTEGER NOT NULL,
    `activity` INTEGER NOT NULL,
    `screen` INTEGER NOT NULL,
    PRIMARY KEY (userId, groupId)
);""".trimIndent()
            )
        }
    }

    /**
     * Adds three fitcare tables keyed by explicit ids or dates. periodId in
     * fitcare_tracker_detail_steps has no FOREIGN KEY clause, so SQLite does not check that it
     * refers to an existing period row.
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `fitcare_tracker_date_step_details` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `dateMinutes` INTEGER NOT NULL,
    `dateSteps` INTEGER NOT NULL
);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `fitcare_tracker_period_step_details` (
    `id` INTEGER PRIMARY KEY NOT NULL,
    `date` TEXT NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `periodMinutes` INTEGER NOT NULL,
    `periodSteps` INTEGER NOT NULL
);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `fitcare_tracker_detail_steps` (
    `id` INTEGER PRIMARY KEY NOT NULL,
    `steps` INTEGER NOT NULL,
    `periodId` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Empties the table first because CREATE UNIQUE INDEX fails if any two existing rows
            // share a timestamp. The stored period rows are discarded to make the index possible.
            database.execSQL("""DELETE FROM fitcare_tracker_period_step_details;""".trimIndent())

            // The name follows Room's index_<table>_<column> pattern, which must match the index
            // declared on the entity for Room's schema check to pass.
            database.execSQL(
                """CREATE UNIQUE INDEX `index_fitcare_tracker_period_step_details_timestamp` ON fitcare_tracker_period_step_details(timestamp);""".trimIndent()
            )
        }
    }

    val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The hc table keeps its moderator as an id and a nick. MIGRATION_19_20 rebuilds it
            // with an extra isModerator column.
            database.execSQL(
                """CREATE TABLE `hc` (
    `id` INTEGER PRIMARY KEY NOT NULL,
    `name` TEXT NOT NULL,
    `secondsPerDay` INTEGER NOT NULL,
    `remainingSeconds` INTEGER NOT NULL,
    `moderatorId` INTEGER NOT NULL,
    `moderatorNick` TEXT NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_13_14 = object : Migration(13, 14) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The new column is nullable and has no default, so every existing member row reads
            // NULL for profileImageUrl.
            database.execSQL("""ALTER TABLE `group_members` ADD COLUMN `profileImageUrl` TEXT;""".trimIndent())
        }
    }

    val MIGRATION_14_15 = object : Migration(14, 15) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Uses composite keys, so a user can belong to several hc entries, each stored as a
            // separate row.
            database.execSQL(
                """CREATE TABLE `hc_members` (
    `userId` INTEGER NOT NULL,
    `hcId` INTEGER NOT NULL,
    `name` TEXT NOT NULL,
    `secondsPerDay` INTEGER NOT NULL,
    `profileImageUrl` TEXT,
    PRIMARY KEY (`userId`, `hcId`)
);""".trimIndent()
            )
            // Rebuilt by MIGRATION_22_23, which changes shutdownAt from TEXT NOT NULL to a
            // nullable INTEGER.
            database.execSQL(
                """CREATE TABLE `hc_devices` (
    `deviceId` INTEGER NOT NULL,
    `hcId` INTEGER NOT NULL,
    `name` TEXT NOT NULL,
    `state` TEXT NOT NULL,
    `shutdownAt` TEXT NOT NULL,
    PRIMARY KEY (`deviceId`, `hcId`)
    );""".trimIndent()
            )
        }
    }

    val MIGRATION_15_16 = object : Migration(15, 16) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The NOT NULL column needs DEFAULT 0 to be added to existing rows, which all read 0
            // afterward.
            database.execSQL(
                """ALTER TABLE `group_members` ADD COLUMN `isSleeping` INTEGER NOT NULL DEFAULT 0;""".trimIndent()
            )
        }
    }

    val MIGRATION_16_17 = object : Migration(16, 17) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The shape of experiments is replaced twice in the next two steps. A database at
            // version 16 runs all three in order and ends with the MIGRATION_18_19 layout.
            database.execSQL(
                """CREATE TABLE `experiments` (
    `id` TEXT PRIMARY KEY NOT NULL,
    `name` TEXT NOT NULL,
    `description` TEXT NOT NULL,
    `startDate` INTEGER NOT NULL,
    `endDate` INTEGER NOT NULL,
    `infoUri` TEXT NOT NULL,
    `activeStepsPerMinute` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The table is dropped and rebuilt without activeStepsPerMinute, which discards any
            // stored experiments.
            database.execSQL("""DROP TABLE `experiments`;""".trimIndent())

            database.execSQL(
                """CREATE TABLE `experiments` (
    `id` TEXT PRIMARY KEY NOT NULL,
    `name` TEXT NOT NULL,
    `description` TEXT NOT NULL,
    `startDate` INTEGER NOT NULL,
    `endDate` INTEGER NOT NULL,
    `infoUri` TEXT NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_18_19 = object : Migration(18, 19) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The table is rebuilt again, with type in place of name. Any rows are discarded once
            // more.
            database.execSQL("""DROP TABLE `experiments`;""".trimIndent())

            database.execSQL(
                """CREATE TABLE `experiments` (
    `id` TEXT PRIMARY KEY NOT NULL,
    `type` TEXT NOT NULL,
    `description` TEXT NOT NULL,
    `startDate` INTEGER NOT NULL,
    `endDate` INTEGER NOT NULL,
    `infoUri` TEXT NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_19_20 = object : Migration(19, 20) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // ALTER TABLE cannot rename the name column here, so hc_members is rebuilt with nick
            // in its place. No foreign keys link these tables, so the order of the two rebuilds
            // does not matter.
            database.execSQL("""DROP TABLE `hc_members`;""".trimIndent())

            database.execSQL(
                """CREATE TABLE `hc_members` (
    `userId` INTEGER NOT NULL,
    `hcId` INTEGER NOT NULL,
    `nick` TEXT NOT NULL,
    `secondsPerDay` INTEGER NOT NULL,
    `profileImageUrl` TEXT,
    PRIMARY KEY (`userId`, `hcId`)
);""".trimIndent()
            )

            database.execSQL("""DROP TABLE `hc`;""".trimIndent())

            // hc is rebuilt with isModerator added as NOT NULL without a default, which the
            // drop-and-create approach allows, at the cost of its rows.
            database.execSQL(
                """CREATE TABLE `hc` (
    `id` INTEGER PRIMARY KEY NOT NULL,
    `name` TEXT NOT NULL,
    `secondsPerDay` INTEGER NOT NULL,
    `remainingSeconds` INTEGER NOT NULL,
    `isModerator` INTEGER NOT NULL,
    `moderatorId` INTEGER NOT NULL,
    `moderatorNick` TEXT NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_20_21 = object : Migration(20, 21) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // With date as the only key, this layout holds one battery reading per date across all
            // trackers.
            database.execSQL(
                """CREATE TABLE `fitcare_tracker_battery_history` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `tracker` TEXT NOT NULL,
    `level` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_21_22 = object : Migration(21, 22) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The table is rebuilt because SQLite cannot change a primary key in place.
            database.execSQL("""DROP TABLE `fitcare_tracker_battery_history`;""".trimIndent())

            // With the key (date, tracker, level), tracker A's readings of 80 and 75 on the same
            // date are both kept. Only an identical triple collides.
            database.execSQL(
                """CREATE TABLE `fitcare_tracker_battery_history` (
    `date` TEXT NOT NULL,
    `tracker` TEXT NOT NULL,
    `level` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL,
    PRIMARY KEY (date, tracker, level)

);""".trimIndent()
            )
        }
    }

    val MIGRATION_22_23 = object : Migration(22, 23) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The table is rebuilt because ALTER TABLE cannot change the type or nullability of
            // shutdownAt.
            database.execSQL("""DROP TABLE `hc_devices`;""".trimIndent())

            database.execSQL(
                """CREATE TABLE `hc_devices` (
    `deviceId` INTEGER NOT NULL,
    `hcId` INTEGER NOT NULL,
    `name` TEXT NOT NULL,
    `state` TEXT NOT NULL,
    `shutdownAt` INTEGER NULL,
    PRIMARY KEY (`deviceId`, `hcId`)
    );""".trimIndent()
            )
        }
    }

    /**
     * This step goes straight from 23 to 25, and Room uses it as a single hop. No migration in the
     * array starts at version 24, so a database stored at 24 has no path here.
     */
    val MIGRATION_23_25 = object : Migration(23, 25) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `fitcare_tracker` (
    `name` TEXT NOT NULL,
    `address` TEXT NOT NULL,
    `active` INTEGER NOT NULL,
    `ledDailyMinuteTarget` INTEGER NOT NULL,
    `batteryLevel` INTEGER NOT NULL,
    `dailySteps` INTEGER NOT NULL,
    `activeMinutes` INTEGER NOT NULL,
    `updatedAt` INTEGER NOT NULL,
    `createdAt` INTEGER NOT NULL,
    PRIMARY KEY (`name`, `address`)
    );""".trimIndent()
            )
        }
    }

    val MIGRATION_25_26 = object : Migration(25, 26) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Adds a per-tracker counter. Existing trackers start at 0.
            database.execSQL("""ALTER TABLE `fitcare_tracker` ADD COLUMN failureCount INTEGER default 0 NOT NULL;""".trimIndent())
        }
    }

    val MIGRATION_26_27 = object : Migration(26, 27) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing period rows get 0 for allSteps.
            database.execSQL("""ALTER TABLE `fitcare_tracker_period_step_details` ADD COLUMN allSteps INTEGER default 0 NOT NULL;""".trimIndent())
        }
    }

    val MIGRATION_27_28 = object : Migration(27, 28) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // trackerName is added to both detail tables as NOT NULL, so it needs a default. All
            // existing rows receive that same default value.
            database.execSQL("""ALTER TABLE `fitcare_tracker_period_step_details` ADD COLUMN `trackerName` TEXT DEFAULT '' NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `fitcare_tracker_date_step_details` ADD COLUMN `trackerName` TEXT DEFAULT '' NOT NULL;""".trimIndent())
        }
    }

    val MIGRATION_28_29 = object : Migration(28, 29) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The timestamp-only index must be dropped before the replacement is created, or rows
            // from different trackers that share a timestamp could not coexist.
            database.execSQL("""DROP INDEX index_fitcare_tracker_period_step_details_timestamp;""".trimIndent())
            // Existing rows were already unique on timestamp, so adding trackerName keeps every
            // pair distinct and this CREATE cannot fail on existing data. Afterward, timestamp t
            // can hold one row for tracker A and one for tracker B.
            database.execSQL(
                """CREATE UNIQUE INDEX index_fitcare_tracker_period_step_details_timestamp_trackerName 
ON fitcare_tracker_period_step_details(timestamp, trackerName);""".trimIndent()
            )
        }
    }

    val MIGRATION_29_30 = object : Migration(29, 30) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // fit_steps and phone_steps share the same column layout, each holding one summary row
            // per dateString through its unique index.
            database.execSQL(
                """CREATE TABLE `fit_steps` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `dateString` TEXT NOT NULL,
    `allSeconds` INTEGER NOT NULL, 
    `allSteps` INTEGER NOT NULL,
    `activeSeconds` INTEGER NOT NULL,
    `activeSteps` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // Without this unique index, the AUTOINCREMENT id alone would allow several rows for
            // the same date.
            database.execSQL(
                """CREATE UNIQUE INDEX `index_fit_steps_dateString` ON fit_steps(dateString);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `fit_step_details` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `dateString` TEXT NOT NULL,
    `dayMinute` INTEGER NOT NULL, 
    `steps` INTEGER NOT NULL, 
    `seconds` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // Allows one row per minute of a date. A second row for the same dateString and
            // dayMinute conflicts.
            database.execSQL(
                """CREATE UNIQUE INDEX `index_fit_step_details_dateString` 
ON fit_step_details(dateString, dayMinute);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `phone_steps` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `dateString` TEXT NOT NULL,
    `allSeconds` INTEGER NOT NULL, 
    `allSteps` INTEGER NOT NULL,
    `activeSeconds` INTEGER NOT NULL,
    `activeSteps` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            database.execSQL(
                """CREATE UNIQUE INDEX `index_phone_steps_dateString` ON phone_steps(dateString);""".trimIndent()
            )

            // phone_step_details starts with no dayMinute column and no unique index;
            // MIGRATION_33_34 and MIGRATION_34_35 add them.
            database.execSQL(
                """CREATE TABLE `phone_step_details` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `dateString` TEXT NOT NULL,
    `steps` INTEGER NOT NULL, 
    `seconds` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // The nonSedentary and step columns below are all added as NOT NULL with default 0, so
            // rows already stored read zero rather than failing the constraint.
            database.execSQL("""ALTER TABLE `fitcare_tracker` ADD COLUMN nonSedentaryMinutes INTEGER default 0 NOT NULL;""".trimIndent())

            database.execSQL("""ALTER TABLE `fitcare_tracker_period_step_details` ADD COLUMN `nonSedentaryMinutes` INTEGER default 0 NOT NULL;""".trimIndent())

            database.execSQL("""ALTER TABLE `fitcare_tracker_date_step_details` ADD COLUMN nonSedentaryMinutes INTEGER default 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `fitcare_tracker_date_step_details` ADD COLUMN allSteps INTEGER default 0 NOT NULL;""".trimIndent())

            database.execSQL("""ALTER TABLE `activity_daily_duration` ADD COLUMN nonSedentarySeconds INTEGER default 0 NOT NULL;""".trimIndent())

            database.execSQL("""ALTER TABLE `activity_daily_duration` ADD COLUMN allSteps INTEGER default 0 NOT NULL;""".trimIndent())

            database.execSQL("""ALTER TABLE `activity_daily_duration` ADD COLUMN activeSteps INTEGER default 0 NOT NULL;""".trimIndent())
        }
    }

    val MIGRATION_30_31 = object : Migration(30, 31) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""ALTER TABLE `log_items` ADD COLUMN dailyPickups INTEGER default 0 NOT NULL;""".trimIndent())

            // These one-line statements skip trimIndent, which makes no difference because they
            // have no leading indentation.
            database.execSQL("""ALTER TABLE `history_stats` ADD COLUMN pickups INTEGER default 0 NOT NULL;""")

            database.execSQL("""ALTER TABLE `history_stats` ADD COLUMN movementDuration INTEGER default 0 NOT NULL;""")
            // Room's schema check compares column names exactly, so activtySteps must keep this
            // spelling for as long as the entity uses it.
            database.execSQL("""ALTER TABLE `history_stats` ADD COLUMN activtySteps INTEGER default 0 NOT NULL;""")
            database.execSQL("""ALTER TABLE `history_stats` ADD COLUMN movementSteps INTEGER default 0 NOT NULL;""")

            database.execSQL("""ALTER TABLE `fitcare_tracker` ADD COLUMN activeSteps INTEGER default 0 NOT NULL;""".trimIndent())
        }
    }

    val MIGRATION_31_32 = object : Migration(31, 32) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // DROP TABLE without IF EXISTS throws if the table is missing. The upgrade relies on
            // MIGRATION_2_3 having created it and nothing having removed it in between.
            database.execSQL("""DROP TABLE fit_activity_items;""".trimIndent())
        }
    }

    val MIGRATION_32_33 = object : Migration(32, 33) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """CREATE TABLE `phone_daily_step_data` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `steps` INTEGER NOT NULL,
    `changeTime` INTEGER NOT NULL
);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `fitcare_daily_step_data` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `steps` INTEGER NOT NULL,
    `changeTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // The per-source step columns are nullable, so a date row can exist while one or more
            // sources have no value.
            database.execSQL(
                """CREATE TABLE `daily_step_data` (
    `date` TEXT PRIMARY KEY NOT NULL,
    `phoneSteps` INTEGER NULL,
    `fitSteps` INTEGER NULL,
    `fitcareSteps` INTEGER NULL,
    `changeTime` INTEGER NOT NULL
);""".trimIndent()
            )
        }
    }

    val MIGRATION_33_34 = object : Migration(33, 34) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Every existing detail row receives dayMinute 0. This is why MIGRATION_34_35 has to
            // clear the table before adding a unique index on (dateString, dayMinute).
            database.execSQL("""ALTER TABLE `phone_step_details` ADD COLUMN dayMinute INTEGER default 0 NOT NULL;""".trimIndent())

            database.execSQL(
                """CREATE UNIQUE INDEX `index_phone_step_details_dateString` 
ON fit_step_details(dateString, dayMinute);""".trimIndent()
            )
        }
    }

    val MIGRATION_34_35 = object : Migration(34, 35) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Adds deviceId so daily rows can carry their device. Existing rows receive the column
            // default.
            database.execSQL("""ALTER TABLE `fitcare_daily_step_data` ADD COLUMN deviceId TEXT DEFAULT "" NOT NULL;""".trimIndent())

            // After MIGRATION_33_34, two old rows for the same date both hold ("date", 0). Either
            // pair would make the unique index below fail, so all rows are deleted first.
            database.execSQL("""DELETE FROM `phone_step_details` ;""".trimIndent())
            // DROP INDEX IF EXISTS succeeds whether or not an index of this name is present, so
            // the CREATE below never collides with an earlier index of the same name.
            database.execSQL("""DROP INDEX IF EXISTS `index_phone_step_details_dateString` ;""".trimIndent())
            database.execSQL(
                """CREATE UNIQUE INDEX `index_phone_step_details_dateString` 
ON phone_step_details(dateString, dayMinute);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `fitcare_steps` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `deviceId` TEXT NOT NULL,
    `dateString` TEXT NOT NULL,
    `allSeconds` INTEGER NOT NULL,
    `allSteps` INTEGER NOT NULL,
    `activeSeconds` INTEGER NOT NULL,
    `activeSteps` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // Allows one summary row per device per date. Two devices can each store a row for the
            // same date.
            database.execSQL(
                """CREATE UNIQUE INDEX `index_fitcare_steps_deviceDateString`
ON fitcare_steps(deviceId, dateString);""".trimIndent()
            )

            database.execSQL(
                """CREATE TABLE `fitcare_step_details` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `deviceId` TEXT NOT NULL,
    `dateString` TEXT NOT NULL,
    `dayMinute` INTEGER NOT NULL,
    `steps` INTEGER NOT NULL,
    `seconds` INTEGER NOT NULL,
    `timestamp` INTEGER NOT NULL,
    `insertTime` INTEGER NOT NULL
);""".trimIndent()
            )

            // Allows one detail row per device, date and minute of the day.
            database.execSQL(
                """CREATE UNIQUE INDEX `index_fitcare_step_details_deviceDateStringDayMinute`
ON fitcare_step_details(deviceId, dateString, dayMinute);""".trimIndent()
            )
        }
    }

    val MIGRATION_35_36 = object : Migration(35, 36) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // date is already the primary key of this table, so every (deviceId, date) pair is
            // distinct and the index builds on any existing data.
            database.execSQL(
                """CREATE UNIQUE INDEX `index_fitcare_daily_step_data_deviceDateString`
ON fitcare_daily_step_data(deviceId, date);""".trimIndent()
            )
        }
    }

    val MIGRATION_36_37 = object : Migration(36, 37) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Adds the movement and step statistics to members and groups. Every column defaults
            // to 0 so rows already stored satisfy NOT NULL.
            database.execSQL("""ALTER TABLE `group_members` ADD COLUMN `movementSeconds` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `group_members` ADD COLUMN `pickups` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `group_members` ADD COLUMN `activeSteps` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `group_members` ADD COLUMN `movementSteps` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())

            database.execSQL("""ALTER TABLE `groups` ADD COLUMN `isOwner` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `groups` ADD COLUMN `ownerId` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `groups` ADD COLUMN `movementTimeAverage` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `groups` ADD COLUMN `pickupsAverage` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `groups` ADD COLUMN `activeStepsAverage` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
            database.execSQL("""ALTER TABLE `groups` ADD COLUMN `movementStepsAverage` INTEGER DEFAULT 0 NOT NULL;""".trimIndent())
        }
    }

    val MIGRATION_37_38 = object : Migration(37, 38) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Both group tables are dropped and rebuilt with date in their keys, so all stored
            // group data is gone after this step.
            database.execSQL("""DROP TABLE `group_members`;""".trimIndent())
            database.execSQL("""DROP TABLE `groups`;""".trimIndent())

            // With the key (id, date), group 7 can hold one row per date, for example one row each
            // for two different days.
            database.execSQL(
                """CREATE TABLE `groups` (
    `id` INTEGER NOT NULL,
    `date` TEXT NOT NULL,
    `name` TEXT NOT NULL,
    `joinCode` TEXT NOT NULL,
    `visibility` TEXT NOT NULL,
    `ownerId` INTEGER NOT NULL,
    `isOwner` INTEGER NOT NULL,
    `isAdmin` INTEGER NOT NULL,
    `isOpen` INTEGER NOT NULL,
    `screenTimeAverage` INTEGER NOT NULL,
    `pickupsAverage` INTEGER NOT NULL,
    `movementTimeAverage` INTEGER NOT NULL,
    `activeTimeAverage` INTEGER NOT NULL,
    `movementStepsAverage` INTEGER NOT NULL,
    `activeStepsAverage` INTEGER NOT NULL,
    PRIMARY KEY (`id`, `date`)
);""".trimIndent()
            )

            // The composite primary key (userId, groupId, date) is what enforces uniqueness;
            // INTEGER KEY only sets the column type.
            database.execSQL(
                """CREATE TABLE `group_members` (
    `userId` INTEGER KEY NOT NULL,
    `groupId` INTEGER KEY NOT NULL,
    `date` TEXT NOT NULL,
    `name` TEXT NOT NULL,
    `isAdmin` INTEGER NOT NULL,
    `isSleeping` INTEGER NOT NULL,
    `profileImageUrl` TEXT,
    `screenTime` INTEGER NOT NULL,
    `pickups` INTEGER NOT NULL,
    `movementTime` INTEGER NOT NULL,
    `activeTime` INTEGER NOT NULL,
    `movementSteps` INTEGER NOT NULL,
    `activeSteps` INTEGER NOT NULL,
    PRIMARY KEY (`userId`, `groupId`, `date`)
);""".trimIndent()
            )
        }
    }

    /**
     * The getter builds a new array each time it is read. It runs only after the object has
     * initialised every migration val, including the two declared below it. Room matches steps by
     * their start and end versions, not by their position in the array. A migration left out of
     * this list is never applied through it.
     */
    val migrations: Array<Migration>
        get() = arrayOf(
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9,
            MIGRATION_9_10,
            MIGRATION_10_11,
            MIGRATION_11_12,
            MIGRATION_12_13,
            MIGRATION_13_14,
            MIGRATION_14_15,
            MIGRATION_15_16,
            MIGRATION_16_17,
            MIGRATION_17_18,
            MIGRATION_18_19,
            MIGRATION_19_20,
            MIGRATION_20_21,
            MIGRATION_21_22,
            MIGRATION_22_23,
            MIGRATION_23_25,
            MIGRATION_25_26,
            MIGRATION_26_27,
            MIGRATION_27_28,
            MIGRATION_28_29,
            MIGRATION_29_30,
            MIGRATION_30_31,
            MIGRATION_31_32,
            MIGRATION_32_33,
            MIGRATION_33_34,
            MIGRATION_34_35,
            MIGRATION_35_36,
            MIGRATION_36_37,
            MIGRATION_37_38,
            MIGRATION_38_39,
            MIGRATION_39_40)

    val MIGRATION_38_39 = object : Migration(38, 39) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Adds four configuration and messaging tables. None of them references another
            // through a constraint.
            database.execSQL(
                """CREATE TABLE `app_config` (
    `id` INTEGER PRIMARY KEY NOT NULL,
    `defaultScreenMinutesGoal` INTEGER NOT NULL,
    `defaultPickupsGoal` INTEGER NOT NULL,
    `defaultMovementMinutesGoal` INTEGER NOT NULL,
    `defaultActiveMinutesGoal` INTEGER NOT NULL,
    `defaultMovementStepGoal` INTEGER NOT NULL,
    `defaultActiveStepGoal` INTEGER NOT NULL,
    `defaultGoalStepsSpinnerStep` INTEGER NOT NULL,
    `maxScreenMinutesGoal` INTEGER NOT NULL,
    `maxMovmentMinutesGoal` INTEGER NOT NULL,
    `maxActiveMinutesGoal` INTEGER NOT NULL
);""".trimIndent()
            )

            // With the key (id, version), message 3 can be stored as version 1 and version 2 at
            // the same time.
            database.execSQL(
                """CREATE TABLE `modal_messages` (
    `id` INTEGER NOT NULL,
    `version` INTEGER NOT NULL,
    `language` TEXT NOT NULL,
    `minVersion` TEXT NOT NULL,
    `maxVersion` TEXT NOT NULL,
    `permanent` INTEGER NOT NULL,
    `show` INTEGER NOT NULL,
    `seen` INTEGER NOT NULL,
    `messageTitle` TEXT NOT NULL,
    `contentUrl` TEXT NOT NULL,
    PRIMARY KEY(id, version)
);""".trimIndent()
            )

            // Uses the same (id, version) key shape as modal_messages, holding one row per message
            // version.
            database.execSQL(
                """CREATE TABLE `seen_messages` (
    `id` INTEGER NOT NULL,
    `version` INTEGER NOT NULL,
    PRIMARY KEY(id, version)
);""".trimIndent()
            )

            // Allows one URL per (lang, type) pair.
            database.execSQL(
                """CREATE TABLE `app_urls` (
    `lang` TEXT NOT NULL,
    `type` TEXT NOT NULL,
    `url` TEXT NOT NULL,
    PRIMARY KEY(lang, type)
);""".trimIndent()
            )
        }
    }

    val MIGRATION_39_40 = object : Migration(39, 40) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The only column is the primary key, so the table holds a set of distinct uuids.
            // Inserting the same uuid twice conflicts.
            database.execSQL(
                """CREATE TABLE `challenge_history` (
    `uuid` TEXT NOT NULL,
    PRIMARY KEY(uuid)
);""".trimIndent()
            )
        }
    }
}
