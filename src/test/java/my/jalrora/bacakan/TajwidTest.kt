/*
 * Walks the Tajwid tab: opening Iqlab shows its formula, its notes and examples loaded from
 * StubServer. It plays the first example and stops it, then switches to Izhar halqi, which has no
 * examples of its own and a plain note. Playback is checked through the AppState that launch()
 * returns.
 */
package my.jalrora.bacakan

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class TajwidTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun server() = StubServer.start()

    @Test fun ruleOpensWithFormulaAndPlayableExamples() {
        val (_, s) = launch()
        rule.onNodeWithText("Tajwid").performClick()
        rule.onNodeWithText("Iqlab").performClick()
        rule.onNodeWithText("ba").assertExists()
        rule.onNodeWithText("Tandanya mim kecil", substring = true).assertExists()
        // Examples arrive asynchronously, so this waits up to 10 s for the first one.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Al-Ikhlas 4").assertExists() }.isSuccess }
        rule.onNodeWithText("Tanwin + ب").assertExists()
        rule.onNodeWithText("110:3").assertExists()
        // Time held still, so that the short clip is still playing when it is tapped again.
        rule.onAllNodesWithContentDescription("Main")[0].performScrollTo()
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        rule.onAllNodesWithContentDescription("Main")[0].performClick()
        // The test expects the first Iqlab example to play under the id ex:iqlab:0.
        assertEquals("ex:iqlab:0", s.reciter.playing.value)
        // One frame lets the screen swap Main for Henti while the clip is still playing.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithContentDescription("Henti").performClick()
        assertNull(s.reciter.playing.value)
        // Restores the normal clock so later clicks wait for the UI to settle.
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("Izhar halqi").performClick()
        // The previous rule's examples leave with it.
        rule.onNodeWithText("Al-Ikhlas 4").assertDoesNotExist()
        rule.onNodeWithText("Tiada warna khas dalam mushaf bertajwid; dibaca seperti biasa.").assertExists()
    }
}
