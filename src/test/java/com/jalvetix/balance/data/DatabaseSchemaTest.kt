package com.jalvetix.balance.data

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DatabaseSchemaTest {
    private lateinit var db: Database

    @After
    fun close() = db.close()

    /**
     * Reopens the database file after an outside change, so that Room opens it again.
     */
    private fun reopen(change: (SQLiteDatabase) -> Unit): Database {
        db.close()
        val file = org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("balance.db")
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use(change)
        db = openDatabase()
        return db
    }

    @Test
    fun newDatabaseOpensAtVersion40AndPassesTheSchemaCheck() {
        db = openDatabase()
        assertEquals(40, offMain { db.openHelper.writableDatabase.version })
        // Without its identity row Room validates every table against the schema on open.
        reopen { it.execSQL("DROP TABLE room_master_table") }
        assertEquals(40, offMain { db.openHelper.writableDatabase.version })
    }

    @Test
    fun version38MigratesTo40AndPassesTheSchemaCheck() {
        db = openDatabase()
        offMain { db.openHelper.writableDatabase }
        // The schema of version 38: what 38->39 and 39->40 add is taken away.
        reopen { old ->
            listOf("app_config", "modal_messages", "seen_messages", "app_urls", "challenge_history")
                .forEach { old.execSQL("DROP TABLE `$it`") }
            old.version = 38
        }
        assertEquals(40, offMain { db.openHelper.writableDatabase.version })
        offMain { db.configDao().insert(com.jalvetix.balance.config.model.SeenMessageData(1, 2)) }
        assertEquals(listOf(com.jalvetix.balance.config.model.SeenMessageData(1, 2)), offMain { db.configDao().seenMessages() })
    }
}
