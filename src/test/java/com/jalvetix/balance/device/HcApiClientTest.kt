package com.jalvetix.balance.device

import android.app.Application
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.device.remote.DeviceService
import com.jalvetix.balance.util.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Clock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HcApiClientTest {
    private val server = BackendStandIn.start()
    private val moderator = BackendStandIn.signIn("0704000001", "parent")
    private val member = BackendStandIn.signIn("0704000002", "child")
    private val hcs = DeviceService.of()

    @Test
    fun aMembersDeviceTimeRunsWhileTheirDeviceIsOn() {
        ApiConfig.bearerToken = moderator
        val moderatorId = server.accounts.byPhone("SE", "0704000001")!!.id
        assertEquals(201, hcs.registerDevice("AA:BB:CC:00:11:22", "Living room", moderatorId).blockingGet().code())
        val hcId = hcs.api().listHcs().blockingGet().single { it.name == "Living room" }.id
        val deviceId = server.hcs.addDevice(hcId, "TV")
        // A number with no account is not found; a member added again is refused as the app reads it ("Already a member")
        assertEquals(404, hcs.inviteMember(hcId, "0704999999", 30).blockingGet().code())
        val memberId = hcs.inviteMember(hcId, "0704000002", 30).blockingGet().body()!!.toInt()
        assertEquals(400, hcs.inviteMember(hcId, "0704000002", 30).blockingGet().code())
        assertEquals(200, hcs.updateMemberSession(hcId, memberId, 45).blockingGet().code())

        ApiConfig.bearerToken = member
        assertEquals("activated", hcs.updateDeviceState(hcId, deviceId, "activated").blockingGet().body()!!.state)
        val clock = server.clock
        try {
            server.clock = Clock.offset(clock, Duration.ofMinutes(10))
            // Ten minutes into the 45-minute session, 2700 − 600 = 2100 seconds remain.
            assertEquals(45 * 60 - 600, hcs.getHc(hcId).blockingGet().body()!!.remainingSeconds)
            server.clock = Clock.offset(clock, Duration.ofMinutes(50))
            // Fifty minutes is past the 45-minute session, so the device reads as deactivated.
            assertEquals("deactivated", hcs.getHc(hcId).blockingGet().body()!!.devices!!.single().state)
        } finally {
            server.clock = clock
        }
    }
}
