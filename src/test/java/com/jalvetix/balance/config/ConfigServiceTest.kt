/*
 * Sets values in BackendStandIn's configuration, then reads them back through a ConfigService
 * created afterwards: the pickups goal, the newest modal message, the app URLs for one language
 * and the release version.
 */
package com.jalvetix.balance.config

import android.app.Application
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.config.api.ConfigService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigServiceTest {
    /**
     * A property initializer, so each test instance starts the backend and gets its state object.
     */
    private val server = BackendStandIn.start()

    @Test
    fun theConfigurationAppUrlsAndVersionComeFromTheBackendsState() {
        server.config.set("defaultPickupsGoal", 40)
        server.config.addModalMessage("en", "Please update", "${server.url}help/update", permanent = true)
        val config = ConfigService.create()

        val configuration = config.getConfiguration().blockingGet()
        assertEquals(40, configuration.defaultPickupsGoal)
        assertEquals("Please update", configuration.modalMessages.last().messageTitle)
        // Asking for the "sv" URLs returns only entries in that language.
        assertEquals(setOf("sv"), config.getAppUrls(listOf("sv")).blockingGet().map { it.lang }.toSet())
        assertEquals(server.config.releaseVersion, config.getBackendVersion().blockingGet().releaseVersion)
    }
}
