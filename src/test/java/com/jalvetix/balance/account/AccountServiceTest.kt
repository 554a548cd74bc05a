package com.jalvetix.balance.account

import android.app.Application
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.util.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountServiceTest {
    private val server = BackendStandIn.start()
    private val accounts = AccountService.get()

    @Test
    fun aChildRegistersWithAGuardiansApprovalAndSignsIn() {
        val mobile = "0701000001"
        accounts.validatePhoneNumber(mobile, "SE").blockingGet()
        assertEquals(200, accounts.createUser(mobile, "SE", "kid", LocalDate.now().minusYears(8).toString()).blockingGet().code())
        val code = BackendStandIn.smsCode(mobile)

        // xor 1 flips the lowest bit, so the code always differs from the real one: 4321 becomes
        // 4320.
        assertEquals(401, accounts.verifyCode(code xor 1, mobile, "SE").blockingGet().code())
        val awaitingApproval = accounts.verifyCode(code, mobile, "SE").blockingGet()
        assertEquals(202, awaitingApproval.code())
        assertEquals("kid", accounts.getAwaitingApprovalUser(mobile, "SE").blockingGet().body()!!.nickname)
        assertTrue(accounts.requestGuardianApproval("kid", "SE", mobile, "SE", "0701000002").blockingGet().isSuccessful)
        assertTrue(server.accounts.guardianApproves("SE", mobile))

        accounts.requestCode(mobile, "SE").blockingGet()
        val signedIn = accounts.verifyCode(BackendStandIn.smsCode(mobile), mobile, "SE").blockingGet()
        assertEquals(200, signedIn.code())
        // Setting the bearer token makes the following getUser call act as the signed-in child.
        ApiConfig.bearerToken = signedIn.body()!!.accessToken
        assertEquals("kid", accounts.getUser().blockingGet().body()!!.nickname)
    }
}
