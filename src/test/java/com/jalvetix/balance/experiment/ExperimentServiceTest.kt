/*
 * Checks that the experiments endpoint returns only the experiments aimed at the signed-in user,
 * and that it answers 401 once the bearer token is cleared.
 */
package com.jalvetix.balance.experiment

import android.app.Application
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.util.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExperimentServiceTest {
    private val server = BackendStandIn.start()

    @Test
    fun aUserGetsTheExperimentsTheyTakePartIn() {
        BackendStandIn.signIn("0705000001", "tester")
        val userId = AccountService.get().getUser().blockingGet().body()!!.id
        val now = Instant.now()
        // Open from now for seven days and aimed at the signed-in user.
        server.config.addExperiment("dark-1", "darkmode", "Dark mode", now, now.plus(Duration.ofDays(7)), "${server.url}help/dark", userId)
        // Aimed at userId + 1000, an id other than the signed-in user's, so it must not come back.
        server.config.addExperiment("led-1", "led", "Tracker LED", now, now.plus(Duration.ofDays(7)), "${server.url}help/led", userId + 1000)
        val experiments = ExperimentService.getInstance().api()

        assertEquals(listOf("dark-1"), experiments.fetchExperiments().blockingFirst().map { it.id })
        ApiConfig.bearerToken = null
        // With no token the call fails; first() rethrows its HttpException, and runCatching
        // captures it so its status code can be read.
        assertEquals(401, (experiments.fetchExperiments().blockingIterable().runCatching { first() }.exceptionOrNull() as HttpException).code())
    }
}
