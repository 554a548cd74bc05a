package com.jalvetix.balance

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.net.ServerSocket

/**
 * Before the first test (and so before Robolectric makes the first application, whose REST clients keep the
 * address they are made with) picks the loopback port the backend stand-in listens on and points the app at it.
 * Surefire runs it (app/pom.xml); BackendStandIn starts the server on that port.
 */
class BackendPortListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        // Port 0 lets the system pick a free port; closing the socket at once leaves that port for
        // BackendServer to bind.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("balance.backendPort", "$port")
        System.setProperty("balance.baseUrl", "http://127.0.0.1:$port/")
    }
}
