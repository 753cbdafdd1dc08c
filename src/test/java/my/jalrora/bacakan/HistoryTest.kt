/*
 * UI and helper tests of the history tab: two stored snapshots are listed under a day heading,
 * filtered by rule chips, opened, and deleted by swipe with an undo. dayGroup and whenLabel are
 * checked against clock times built relative to now.
 */
package my.jalrora.bacakan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.ui.AppState
import my.jalrora.bacakan.ui.Route
import my.jalrora.bacakan.ui.Tab
import my.jalrora.bacakan.ui.dayGroup
import my.jalrora.bacakan.ui.whenLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun server() = StubServer.start()

    /**
     * Stores one snapshot with a small photo and one without, opens Sejarah, and waits until the
     * text " Iqlab" is present before returning.
     */
    private fun history(): AppState {
        val (_, s) = launch()
        runBlocking {
            s.store.add(listOf(KP("112:4", 5)), page(64, 48))
            s.store.add(listOf(KP("113:2", 1)), null)
        }
        rule.onNodeWithText("Sejarah").performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText(" Iqlab").assertExists() }.isSuccess }
        return s
    }

    /**
     * Swipes the full width, right to left, at the vertical centre of the row holding the text.
     */
    private fun swipeLeft(text: String) {
        val y = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        rule.onRoot().performTouchInput { swipe(Offset(right - 10f, y), Offset(10f, y), 300) }
    }

    @Test fun snapsAreListedFilteredAndOpened() {
        val s = history()
        rule.onNodeWithText("Hari ini", substring = true, ignoreCase = true).assertExists()
        rule.onNodeWithText(" Qalqalah").assertExists()
        rule.onNodeWithText("Al-Falaq · 113:2").assertExists()
        // Choosing a chip keeps only snapshots matching it; a chip with no match shows the empty
        // message.
        rule.onNodeWithText("Iqlab").performClick()
        rule.onNodeWithText("Al-Falaq · 113:2").assertDoesNotExist()
        rule.onNodeWithText("Al-Ikhlas · 112:4").assertExists()
        rule.onNodeWithText("Ta marbutah").performClick()
        rule.onNodeWithText("Tiada imbasan untuk hukum ini.").assertExists()
        // Scrolled into view first, because that chip can lie outside the visible row.
        rule.onNodeWithText("Ikhfa'").performScrollTo().performClick()
        rule.onNodeWithText("Al-Falaq · 113:2").performClick()
        // Opening a snapshot from history routes to Result with false as its second argument.
        assertEquals(Route.Result(listOf(KP("113:2", 1)), false), s.route)
        rule.onNodeWithText("Sejarah").performClick()
        assertEquals(Route.Tabs(Tab.History), s.route)
    }

    @Test fun swipeDeletesAndBatalRestoresElseThePhotoGoes() {
        val s = history()
        val photo = s.store.snaps.value.last().photo!!
        // "PADAM" sets no size of its own: it takes the theme's body text size.
        val padam = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the label's layout, whose style gives
        // the font size actually used.
        rule.onAllNodesWithText("PADAM")[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(padam)
        assertEquals(16.sp, padam.single().layoutInput.style.fontSize)
        swipeLeft("Al-Ikhlas · 112:4")
        rule.waitUntil { runCatching { rule.onNodeWithText("Imbasan dipadam").assertExists() }.isSuccess }
        assertEquals(1, s.store.snaps.value.size)
        rule.onNodeWithText("Batal").performClick()
        idleUntil { s.store.snaps.value.size == 2 }
        rule.waitForIdle()
        // After undo, the row must be back at its resting left edge of 20 px, not left
        // part-swiped.
        assertEquals(20f, rule.onNodeWithText("Al-Ikhlas · 112:4").fetchSemanticsNode().boundsInRoot.left)
        swipeLeft("Al-Ikhlas · 112:4")
        rule.waitUntil { runCatching { rule.onNodeWithText("Imbasan dipadam").assertExists() }.isSuccess }
        // Advancing the clock past the undo window makes the delete final, which removes the photo
        // file.
        rule.mainClock.advanceTimeBy(6_000)
        idleUntil { !File(photo).exists() }
        assertEquals(listOf(KP("113:2", 1)), s.store.snaps.value.single().sel)
    }

    @Test fun dayGroupsAndTimeLabels() {
        // Builds a local time a number of days back at h:m. midnight, today at 00:10, serves as
        // "now".
        fun at(daysAgo: Int, h: Int, m: Int) = Calendar.getInstance().apply {
            add(Calendar.DATE, -daysAgo); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
        }.timeInMillis
        val midnight = at(0, 0, 10)
        // Yesterday at 23:50 and today at 00:01 fall on either side of the day boundary. Six days
        // back is the last counted day, and seven days back goes to the earlier group.
        assertEquals("Semalam", dayGroup(at(1, 23, 50), midnight))
        assertEquals("Hari ini", dayGroup(at(0, 0, 1), midnight))
        assertEquals("7 hari lepas", dayGroup(at(6, 12, 0), midnight))
        assertEquals("Lebih awal", dayGroup(at(7, 12, 0), midnight))
        assertEquals("12:05 pagi", whenLabel(at(0, 0, 5)))
        assertEquals("1:07 tengah hari", whenLabel(at(0, 13, 7)))
        assertEquals("7:30 malam", whenLabel(at(1, 19, 30)))
        val week = Calendar.getInstance().apply { timeInMillis = at(3, 12, 0) }.get(Calendar.DAY_OF_WEEK)
        // Three days back is labelled by weekday abbreviation, indexed by DAY_OF_WEEK with Sunday
        // as 1.
        assertEquals(listOf("Ahd", "Isn", "Sel", "Rab", "Kha", "Jum", "Sab")[week - 1], whenLabel(at(3, 12, 0)))
        val old = Calendar.getInstance().apply { timeInMillis = at(40, 12, 0) }
        // Forty days back, the label starts with the day of the month.
        assertTrue(whenLabel(old.timeInMillis).startsWith("${old.get(Calendar.DATE)} "))
    }
}
