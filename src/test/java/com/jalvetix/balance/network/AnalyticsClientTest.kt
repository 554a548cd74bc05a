/*
 * Uploads activity and screen figures for one UTC day through AnalyticsClient and reads the day
 * back through HistoryService. It checks that sending the same item again is refused with 409. It
 * also checks that the day's history holds the figures of the latest activity report rather than
 * the first.
 */
package com.jalvetix.balance.network

import android.app.Application
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.history.api.HistoryService
import com.jalvetix.balance.history2.QueryHistoricalDataRequest
import com.jalvetix.balance.history2.UploadActivityTimeDataRequest
import com.jalvetix.balance.history2.UploadScreenTimeDataRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsClientTest {
    init {
        BackendStandIn.start()
    }

    @Test
    fun theStatisticsOfADayAreItsLastReportedFigures() {
        BackendStandIn.signIn("0706000001", "reporter")
        val analytics = AnalyticsClient.getInstance()
        val morning = ZonedDateTime.of(2024, 3, 5, 9, 0, 0, 0, ZoneOffset.UTC)
        val morningItems = listOf(UploadActivityTimeDataRequest(600, 1200, 4000, 1000, morning))

        assertEquals(200, analytics.sendActivity("phone", morningItems).execute().code())
        // The identical item sent a second time is a conflict.
        assertEquals(409, analytics.sendActivity("phone", morningItems).execute().code())
        // Same day eight hours later (17:00 UTC) with higher figures; its response is not checked.
        analytics.sendActivity("phone", listOf(UploadActivityTimeDataRequest(900, 1500, 6000, 1500, morning.plusHours(8)))).execute()
        analytics.sendScreen("phone", listOf(UploadScreenTimeDataRequest("SCREEN_ON", 3600, 25, morning.plusHours(2)))).execute()

        val day = HistoryService.getInstance().api().getHistory(QueryHistoricalDataRequest(listOf("2024-03-05"))).blockingFirst().dates!!.single()
        // Screen 3600 s and 25 pickups come from the screen report, then the activity figures of
        // the 17:00 report, not the 9:00 one.
        assertEquals(listOf(3600, 25, 900, 1500, 6000, 1500),
            listOf(day.screenDuration, day.pickups, day.activityDuration, day.movementDuration, day.movementSteps, day.activtySteps))
    }
}
