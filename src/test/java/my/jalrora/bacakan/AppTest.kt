/*
 * UI tests of the intro, tab navigation, camera entry, settings and the back rules, with the stub
 * server started before each test. A test that checks stored choices closes its first scenario and
 * launches again with introHidden = null to see what was kept.
 */
package my.jalrora.bacakan

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Store
import my.jalrora.bacakan.ui.AppState
import my.jalrora.bacakan.ui.Route
import my.jalrora.bacakan.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * An empty rule launches no activity, so each test starts, closes and relaunches its own
     * scenarios.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun server() = StubServer.start()

    @Test fun introShowsOnFirstStartAndATickedBoxKeepsItHidden() {
        val (first, _) = launch(introHidden = false)
        rule.onNodeWithText("Seterusnya").performClick()
        rule.onNodeWithText("Cara guna").assertExists()
        rule.onNodeWithText("Halakan kamera", substring = true).assertExists()
        // Advances the test clock six seconds, then checks that the next text of the intro has
        // appeared without any real waiting.
        rule.mainClock.advanceTimeBy(6_000)
        rule.onNodeWithText("Dengar bacaannya", substring = true).assertExists()
        rule.onNodeWithText("Iqlab").assertExists()
        rule.onNodeWithText("Jangan papar lagi").performClick()
        rule.onNodeWithText("Mula").performClick()
        rule.onNodeWithText("Cara guna").assertDoesNotExist()
        rule.onNodeWithText("Ambil gambar").assertExists()
        // After the intro is ticked and started, the relaunch must open straight on the home card.
        first.close()
        launch(introHidden = null)
        rule.onNodeWithText("Ambil gambar").assertExists()
        rule.onNodeWithText("Seterusnya").assertDoesNotExist()
    }

    /**
     * Leaving the intro with back does not store the hidden choice, so it shows again on the next
     * start.
     */
    @Test fun backClosesTheIntroWhichShowsAgainNextStart() {
        val (first, _) = launch(introHidden = false)
        pressBack()
        rule.onNodeWithText("Seterusnya").assertDoesNotExist()
        first.close()
        launch(introHidden = null)
        rule.onNodeWithText("Seterusnya").assertExists()
    }

    @Test fun tabsCameraAndBack() {
        val (sc, _) = launch()
        rule.onNodeWithText("Sejarah").performClick()
        rule.onNodeWithText("Imbasan anda tersimpan dalam telefon ini sahaja.").assertExists()
        pressBack()
        rule.onNodeWithText("Ambil gambar").performClick()
        // With no camera permission granted, the camera route shows the permission button.
        rule.onNodeWithText("Benarkan kamera").assertExists()
        pressBack()
        rule.onNodeWithText("Tajwid").performClick()
        // The Tajwid tab has its own camera button, found by content description; Tutup then
        // returns to that tab.
        rule.onNodeWithContentDescription("Ambil gambar").performClick()
        rule.onNodeWithText("Benarkan kamera").assertExists()
        rule.onNodeWithContentDescription("Tutup").performClick()
        rule.onNodeWithText("Rujukan hukum", substring = true).assertExists()
        rule.onNodeWithText("Tetapan").performClick()
        rule.onNodeWithText("Tentang BACAKAN").performClick()
        rule.onNodeWithText("Versi 0.1.3 (ujian)").assertExists()
        pressBack()
        rule.onNodeWithText("Kelajuan").assertExists()
        pressBack()
        rule.onNodeWithText("Ambil gambar").assertExists()
        // On Utama the app takes no back: the system's back leaves it.
        sc.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
    }

    /**
     * The speed choice is checked in the live state, in a fresh Store and in a fresh AppState, so
     * it must be saved, not only held in memory.
     */
    @Test fun settingsKeepSpeedAndIntroAndOpenTheHowToAndAbout() {
        val (_, s) = launch()
        rule.onNodeWithText("Tetapan").performClick()
        rule.onNodeWithText("75%").performClick()
        assertEquals(0.75f, s.speed)
        assertEquals(0.75f, Store(ctx).speed)
        assertEquals(0.75f, AppState(ctx).speed)
        // The toggle is on when the intro is shown, so it reads the opposite of Store.introHidden.
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText("Pengenalan semasa buka").performClick()
        rule.onNode(isToggleable()).assertIsOn()
        assertFalse(Store(ctx).introHidden)
        rule.onNode(isToggleable()).performClick()
        rule.onNode(isToggleable()).assertIsOff()
        assertTrue(Store(ctx).introHidden)
        // Opening the intro from settings and pressing Mula must leave the stored choice as it
        // was.
        rule.onNodeWithText("Cara guna").performClick()
        rule.onNodeWithText("Jangan papar lagi").assertExists()
        rule.onNodeWithText("Mula").performClick()
        rule.onNode(isToggleable()).assertIsOff()
        assertTrue(Store(ctx).introHidden)
        rule.onNodeWithText("Tentang BACAKAN").performClick()
        rule.onNodeWithText("Tetapan").performClick()
        rule.onNodeWithText("Kelajuan").assertExists()
    }

    /**
     * Tests AppState alone, without UI. go to Result keeps the word playing, and back to the
     * Tajwid tab stops it; go to About stops it directly. Back then steps About → Tajwid tab →
     * Home, and on Home back returns false.
     */
    @Test fun goAndBackRules() {
        val s = AppState(ctx)
        s.go(Route.Tabs(Tab.Tajwid))
        s.reciter.playWord("w", "${BuildConfig.ASSET_BASE}/audio/word.mp3")
        s.go(Route.Result(listOf(KP("112:1", 1)), false))
        assertEquals("w", s.reciter.playing.value)
        assertTrue(s.back())
        assertEquals(Route.Tabs(Tab.Tajwid), s.route)
        assertNull(s.reciter.playing.value)
        s.reciter.playWord("w", "${BuildConfig.ASSET_BASE}/audio/word.mp3")
        s.go(Route.About)
        assertNull(s.reciter.playing.value)
        assertTrue(s.back())
        assertEquals(Tab.Tajwid, s.tab)
        assertTrue(s.back())
        assertEquals(Route.Tabs(Tab.Home), s.route)
        assertFalse(s.back())
    }
}
