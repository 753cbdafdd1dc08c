/*
 * Drives the result screen and the Reciter player against StubServer, and checks the pure helpers
 * behind them: Reciter.clipsFor, keyOrder and Loaded.ref. The UI test starts MainActivity through
 * launch(), then steers it through the returned AppState by setting routes and reading reciter,
 * repeat and route. It also reads the Reciter flows directly. The Reciter test builds its own Repo
 * and Reciter from the application context and steps them with idleUntil, so it needs no activity.
 */
package my.jalrora.bacakan

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import my.jalrora.bacakan.audio.Clip
import my.jalrora.bacakan.audio.Reciter
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Repo
import my.jalrora.bacakan.data.Verse
import my.jalrora.bacakan.data.keyOrder
import my.jalrora.bacakan.ui.Loaded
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
class ResultTest {
    /**
     * The rule is empty because launch() starts the activity itself; the rule only finds and
     * drives the Compose nodes that are on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * start() returns at once if the server is already running, so calling it before every test is
     * harmless.
     */
    @Before fun server() = StubServer.start()

    @Test fun resultShowsTheVersesAndPlaysWhatIsTappedOrDragged() {
        val (sc, s) = launch()
        // The page font first, so that the glyphs do not change size under the finger.
        runBlocking { s.repo.pageFont(604) }
        // Opens a result for word 1 of 112:1 and of 112:2, with the photo and guessed flags set;
        // the page label and the "Tak pasti" text checked below depend on them.
        sc.onActivity { s.go(Route.Result(listOf(KP("112:1", 1), KP("112:2", 1)), fromPhoto = true, guessed = true)) }
        // Verses load over the network, so this waits up to 10 s; runCatching turns the failed
        // assertion into false until the title appears.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Al-Ikhlas · 112:1–2").assertExists() }.isSuccess }
        rule.onNodeWithText("Halaman 604 · Dari gambar anda").assertExists()
        rule.onNodeWithText("Tak pasti", substring = true).assertExists()
        rule.onNodeWithText("Katakanlah: Dialah Allah", substring = true).assertExists()
        val heard = mutableListOf<String?>()
        // Unconfined starts collecting on this thread before the taps below, so every id the
        // reciter reports is recorded, including null on stop.
        GlobalScope.launch(Dispatchers.Unconfined) { s.reciter.playing.collect { heard += it } }
        rule.onNodeWithText("أَحَدٌ").performClick()
        rule.onNodeWithText("Qalqalah").assertExists()
        assertTrue("word" in heard)
        // Dragging from the centre of one word to another selects that stretch; the test expects
        // it to play as "main" and offer to replay the selection.
        val from = rule.onNodeWithText("قُلْ").fetchSemanticsNode().boundsInRoot.center
        val to = rule.onNodeWithText("هُوَ").fetchSemanticsNode().boundsInRoot.center
        rule.onRoot().performTouchInput { swipe(from, to, 400) }
        rule.onNodeWithText("Mainkan lorekan").assertExists()
        assertTrue("main" in heard)
        // stop() runs on the activity's thread, like the screen's own calls.
        sc.onActivity { s.reciter.stop() }
        rule.onNodeWithText("50%").performClick()
        assertEquals(0.5f, s.reciter.speed)
        rule.onNodeWithText("Ulang 3×").performClick()
        assertTrue(s.repeat)
        rule.onAllNodesWithContentDescription("Main")[0].performClick()
        assertEquals("main", s.reciter.playing.value)
        rule.onNodeWithContentDescription("Henti").performClick()
        assertNull(s.reciter.playing.value)
        rule.onNodeWithText("Utama").performClick()
        assertEquals(Route.Tabs(Tab.Home), s.route)
    }

    @Test fun reciterFollowsTheWordsAndClearsAtTheEnd() {
        val repo = Repo(ctx)
        val r = Reciter(ctx, repo.http)
        val v = runBlocking { repo.verse("112:1") }
        r.play("main", Reciter.clipsFor((1..4).map { KP("112:1", it) }) { repo.audioUrl(v.au) to v.seg })
        assertEquals("main", r.playing.value)
        val seen = mutableListOf<KP>()
        // Notes each new current word once and ends when playback clears; each idleUntil step is
        // 10 ms of fake and real time, capped at 30 s.
        idleUntil { r.now.value?.let { if (seen.lastOrNull() != it) seen += it }; r.playing.value == null }
        assertEquals((1..4).map { KP("112:1", it) }, seen)
        assertNull(r.now.value)
        assertTrue(File(ctx.cacheDir, "audio").walk().any { it.name.endsWith(".exo") })
        // Half speed takes about twice as long from one word to the next; an error clears as the end does.
        val v2 = runBlocking { repo.verse("112:2") }
        // Counts idleUntil steps from first seeing word 1 to first seeing word 2 of 112:2; the
        // speed it sets stays in effect for later plays.
        fun steps(speed: Float): Int {
            r.speed = speed
            r.play("v", Reciter.clipsFor((1..2).map { KP("112:2", it) }) { repo.audioUrl(v2.au) to v2.seg })
            var n = 0; var first = -1; var second = -1
            idleUntil {
                n++; val p = r.now.value?.p
                if (p == 1 && first < 0) first = n; if (p == 2 && second < 0) second = n
                r.playing.value == null
            }
            return second - first
        }
        // Integer arithmetic: if normal speed takes 20 steps, 20 * 3 / 2 = 30, so half speed must
        // take at least 31.
        assertTrue(steps(0.5f) > steps(1f) * 3 / 2)
        // StubServer answers 404 for a file it lacks, so this play fails, and playing is expected
        // to return to null.
        r.playWord("w", repo.audioUrl("none.mp3"))
        idleUntil { r.playing.value == null }
        assertNull(r.playing.value)
    }

    @Test fun clipsForRules() {
        // Each segment is [position, start ms, end ms], as the expected clips below bear out.
        val seg = listOf(listOf(1, 20, 500), listOf(2, 500, 1000), listOf(3, 1000, 1500))
        val audio = { k: String -> "$k.mp3" to seg }
        // For 1:1, word 1 starts at 20, and 20 − 50 clamps to 0; word 2 ends at 1000. For 1:2,
        // word 1 gives 0 to 500.
        val clips = Reciter.clipsFor(listOf(KP("1:1", 2), KP("1:2", 1), KP("1:1", 1))) { audio(it) }
        // Grouped by key; 50 ms lead clamped at 0; ends where the last selected word ends.
        assertEquals(listOf(Clip("1:1", "1:1.mp3", 0, 1000, seg), Clip("1:2", "1:2.mp3", 0, 500, seg)), clips)
        // The last word runs to the end of the file.
        assertEquals(Clip("1:1", "1:1.mp3", 450, Long.MIN_VALUE, seg), Reciter.clipsFor(listOf(KP("1:1", 3), KP("1:1", 2)), audio).single())
        // Nothing of the file selected plays the whole file.
        assertEquals(Clip("1:1", "1:1.mp3", 0, Long.MIN_VALUE, seg), Reciter.clipsFor(listOf(KP("1:1", 9)), audio).single())
    }

    @Test fun referenceLabelsInQuranOrder() {
        // Only the key matters to ref here; the other Verse fields are left empty.
        val v = { k: String -> Verse(k, 1, emptyList(), "", "", emptyList()) }
        val l = Loaded(listOf("2:255", "2:9", "10:1").associateWith(v), mapOf(2 to "Al-Baqarah", 10 to "Yunus"))
        // The comparison is by number, so 2:9 sorts before 2:255, although as plain strings
        // "2:255" sorts first.
        assertTrue(keyOrder("2:9", "2:255") < 0 && keyOrder("10:1", "2:255") > 0 && keyOrder("2:9", "2:9") == 0)
        assertEquals("Al-Baqarah · 2:255", l.ref(listOf(KP("2:255", 3), KP("2:255", 1))))
        // Two verses of one surah give a range from the lower to the higher verse, whatever order
        // the words come in.
        assertEquals("Al-Baqarah · 2:9–255", l.ref(listOf(KP("2:255", 1), KP("2:9", 2))))
        assertFalse(l.ref(listOf(KP("2:9", 1))).contains("–"))
    }
}
