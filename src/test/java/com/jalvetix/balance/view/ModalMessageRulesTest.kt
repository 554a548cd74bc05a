/*
 * Checks hasMatchingVersion on modal messages that differ only in language and version bounds. The
 * cases are an exact version, an empty language, a pre-release lower bound, another language, and
 * ranges entirely above and entirely below.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.ui.hasMatchingVersion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Which of the backend's modal messages apply to this app (version 1.6.0, in English).
 */
@RunWith(RobolectricTestRunner::class)
class ModalMessageRulesTest {
    /**
     * The other fields are fixed, so a result depends only on the language and the two bounds.
     */
    private fun applies(language: String, minVersion: String, maxVersion: String) =
        ModalMessageData(1, 1, language, minVersion, maxVersion, true, true, false, "Message", "").hasMatchingVersion()

    @Test
    fun aMessageAppliesToItsLanguageAndItsVersionRangeBothEndsIncluded() {
        assertEquals(
            listOf(true, true, true, false, false, false),
            listOf(
                applies("en", "1.6.0", "1.6.0"),
                applies("", "1.0", "2.0"),
                applies("en", "1.5.9-beta", "1.6.0"),
                applies("sv", "1.0.0", "9.0.0"),
                applies("en", "1.6.1", "9.0.0"),
                applies("en", "1.0.0", "1.5.9")
            )
        )
    }
}
