package com.jalvetix.balance

import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.backend.BackendServer
import com.jalvetix.balance.util.ApiConfig

/**
 * The backend stand-in (stubs/backend) for the tests: one server on a free port for the run, and the app pointed
 * at it. Its state lives on between tests, so each test uses its own phone numbers.
 */
object BackendStandIn {
    /**
     * Lazy, so one server serves the whole run, on the listener's port, or port 0 when that
     * property is not set.
     */
    private val server by lazy { BackendServer(System.getProperty("balance.backendPort")?.toInt() ?: 0).start() }

    fun start(): BackendServer {
        // Set on every start so the base URL matches the port the server really got, even when the
        // listener did not run.
        System.setProperty("balance.baseUrl", server.url)
        return server
    }

    /** The code in the last SMS the stand-in sent to this number. */
    fun smsCode(mobile: String): Int = server.accounts.smsTo("SE", mobile)!!.split(' ').last().toInt()

    /** Registers an adult through the app's account client and signs the client in as them. */
    fun signIn(mobile: String, nick: String): String {
        val accounts = AccountService.get()
        accounts.createUser(mobile, "SE", nick, "1990-05-01").blockingGet()
        val token = accounts.verifyCode(smsCode(mobile), mobile, "SE").blockingGet().body()!!.accessToken!!
        // Later calls of the client carry this token.
        ApiConfig.bearerToken = token
        return token
    }
}
