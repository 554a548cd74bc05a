/*
 * Checks AppPreferences against the raw SharedPreferences file named com.jalvetix.balance that it
 * writes to.
 */
package com.jalvetix.balance.ui

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = context.getSharedPreferences("com.jalvetix.balance", Context.MODE_PRIVATE)

    @Test
    fun widgetMapsAreStoredAsKeyValuePairsAndReadBack() {
        val preferences = AppPreferences(context)
        preferences.widgetLayoutMap.set(mapOf(3 to 7, 5 to 2))
        // A map is stored as one string of space-separated key:value pairs.
        assertEquals("3:7 5:2", file.getString("widget_layout_map", null))
        // Read through a new AppPreferences, so the map comes back from the file, not from the
        // instance that wrote it.
        assertEquals(mapOf(3 to 7, 5 to 2), AppPreferences(context).widgetLayoutMap.get())

        preferences.widgetLayoutMap.set(emptyMap())
        assertEquals(emptyMap<Int, Int>(), preferences.widgetLayoutMap.get())
    }

    @Test
    fun valuesSavedUnderOlderKeysAreStillRead() {
        // Values written under the older keys, before AppPreferences is built, must still be
        // found.
        file.edit().putInt("user_goal_steps", 8000).putString("account_BIRTHDATE", "2012-03-04").commit()
        val preferences = AppPreferences(context)
        assertEquals(8000, preferences.userGoalMovementSteps.get())
        assertEquals("2012-03-04", preferences.accountBirthdate.get())
        // Reading the birthdate also writes it under the newer key account_birthdate.
        assertEquals("2012-03-04", file.getString("account_birthdate", null))
    }
}
