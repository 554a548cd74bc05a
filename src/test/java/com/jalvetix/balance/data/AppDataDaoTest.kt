/*
 * Writes rows through the Room DAOs of a Database from openDatabase and reads them back: one test
 * covers configuration, history and experiments, the other seen challenges, hc boxes and groups.
 * Writes and plain reads run through offMain, and reads returning LiveData are awaited on the main
 * looper. Where no read method is used, SQL checks the table directly.
 */
package com.jalvetix.balance.data

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.dto.ChallengeHistoryData
import com.jalvetix.balance.config.model.ConfigAppUrlData
import com.jalvetix.balance.config.model.ConfigData
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.SeenMessageData
import com.jalvetix.balance.device.dto.HcBaseData
import com.jalvetix.balance.device.dto.HcDeviceData
import com.jalvetix.balance.device.dto.HcMemberData
import com.jalvetix.balance.experiment2.ExperimentData
import com.jalvetix.balance.social.dto.GroupData
import com.jalvetix.balance.social.dto.GroupMemberData
import com.jalvetix.balance.social.dto.Visibility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDateTime
import java.sql.Timestamp
import java.util.UUID

/**
 * What the backend hands the app and the app keeps: configuration, help links and modal messages,
 * history statistics, experiments, seen challenges, hc boxes and groups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDataDaoTest {
    private lateinit var db: Database

    /**
     * Each test gets a Database from openDatabase, which first drops the instance the class holds,
     * and closes it afterwards.
     */
    @Before
    fun open() { db = openDatabase() }

    @After
    fun close() = db.close()

    @Test
    fun configurationHistoryAndExperimentsRoundTrip() {
        val config = ConfigData(1, 120, 50, 60, 30, 6000, 3000, 500, 600, 300, 240)
        val url = ConfigAppUrlData("en", "faq", "https://example.org/faq")
        // Two messages that differ in their first field, title and link.
        val messages = listOf(1, 2).map { ModalMessageData(it, 1, "en", "1.0", "9.0", false, true, false, "title $it", "https://example.org/$it") }
        offMain {
            db.configDao().insertConfig(config)
            db.configDao().insertAppUrls(listOf(url))
            db.configDao().insertModalMessages(messages)
        }
        // With no message seen yet each stored message comes back, once.
        assertEquals(messages, offMain { db.configDao().getModalMessages() })
        // Once SeenMessageData(1, 1) is stored, message 1 drops out of getModalMessages while
        // message 2 stays, and getSeenModalMessages lists the seen row.
        offMain { db.messageDao().insert(SeenMessageData(1, 1)) }
        assertEquals(config, offMain { db.configDao().getConfig() })
        assertEquals(listOf(url), offMain { db.configDao().getAppUrls("en") })
        assertEquals(messages.drop(1), offMain { db.configDao().getModalMessages() })
        assertEquals(listOf(SeenMessageData(1, 1)), offMain { db.configDao().getSeenModalMessages() })

        // Three days with the same counts; two go in through insertLogs and one through insert.
        val days = listOf("2024-03-01", "2024-03-02", "2024-03-03").map { StatHistoryLogItem(it, 30, 120, 40, 60, 900, 3000) }
        offMain {
            db.statHistoryDao().insertLogs(days.take(2))
            db.statHistoryDao().insert(days[2])
        }
        // getHistory(2) returns the two most recent of the three days, newest first, so the
        // earliest day is left out.
        assertEquals(days.reversed().take(2), db.statHistoryLogDao().getHistory(2).await())

        val experiment = ExperimentData("darkmode", "feature", "Dark mode", Timestamp(1_000), Timestamp(2_000), "https://example.org/x")
        offMain {
            // deleteAll removes both the row with the old description and the one with id
            // challenge, so only the experiment inserted after it remains.
            db.experimentDao().insertAll(listOf(experiment.copy(description = "old"), experiment.copy(id = "challenge")))
            db.experimentDao().deleteAll()
            db.experimentDao().insertAll(listOf(experiment))
        }
        assertEquals(listOf(experiment), db.experimentDao().getAll().await())
    }

    @Test
    fun challengesHcsAndGroupsRoundTrip() {
        val seen = ParcelUuid(UUID.randomUUID())
        // The same uuid twice in one call does not fail; matchesUuid is true for it and false for
        // a new random one, until clearAll empties the table.
        offMain { db.challengeDao.onUuidsFound(listOf(ChallengeHistoryData(seen), ChallengeHistoryData(seen))) }
        assertTrue(offMain { db.challengeDao.matchesUuid(seen) })
        assertFalse(offMain { db.challengeDao.matchesUuid(ParcelUuid(UUID.randomUUID())) })
        offMain { db.challengeDao.clearAll() }
        assertFalse(offMain { db.challengeDao.matchesUuid(seen) })

        val hcs = db.hcDao()
        val members = listOf(HcMemberData(7, 1, "Ann", 3600, null), HcMemberData(8, 1, "Bo", 1800, "https://example.org/bo"))
        offMain {
            hcs.insertHcs(listOf(HcBaseData(1, "Home", 7200, 3600, true, 7, "Ann")))
            hcs.insertMembers(members)
            hcs.insertDevices(listOf(HcDeviceData(3, 1, "TV", "on", LocalDateTime.of(2024, 3, 1, 20, 0))))
        }
        // updateMemberSeconds reports one changed row, for member 7 in box 1.
        assertEquals(1, offMain { hcs.updateMemberSeconds(7, 1, 900) })
        // The expected order puts member 8 before member 7, whose seconds are now 900.
        assertEquals(listOf(members[1], members[0].copy(secondsPerDay = 900)), hcs.getMembers(1).await())
        offMain { hcs.deleteDevices(1) }
        // Only box 1 had devices, so after deleteDevices(1) the raw count of hc_devices is 0.
        assertEquals(0, offMain { db.query("SELECT * FROM hc_devices", null).use { it.count } })

        val group = GroupData(5, "2024-03-01", "Class", "JOIN", Visibility.VISIBILITY_INCOGNITO, 7, true, true, false, 1, 2, 3, 4, 5, 6)
        val member = GroupMemberData(7, 5, "2024-03-01", "Ann", true, false, null, 1, 2, 3, 4, 5, 6)
        offMain {
            db.socialDao.insertGroups(listOf(group))
            db.socialDao.insertMembers(listOf(member))
        }
        // single() fails unless getGroups holds exactly one group; the group and its members are
        // compared as one pair.
        val stored = db.socialDao.getGroups().await().single()
        assertEquals(group to listOf(member), stored.group to stored.members)
    }
}
