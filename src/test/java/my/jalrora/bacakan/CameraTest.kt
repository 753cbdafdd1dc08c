/*
 * Tests the marking view and saveInk against the stub server. markingView shows InkView alone on
 * page(), taken here as 600 by 900, so touch points are placed with the same fit and centring
 * InkView computes.
 */
package my.jalrora.bacakan

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.ui.AppState
import my.jalrora.bacakan.ui.BacakanTheme
import my.jalrora.bacakan.ui.InkView
import my.jalrora.bacakan.ui.Phase
import my.jalrora.bacakan.ui.Route
import my.jalrora.bacakan.ui.saveInk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import kotlin.math.min

@RunWith(AndroidJUnit4::class)
class CameraTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun server() = StubServer.start()

    /** The marking view on a photo from a file, as CameraScreen shows it after the shutter. */
    private fun markingView(): AppState {
        val (sc, s) = launch()
        // Replaces the app's content with InkView alone, skipping the live camera.
        sc.onActivity { it.setContent { BacakanTheme { InkView(s, page()) {} } } }
        return s
    }

    @Test fun oneFingerMarksAWordAndSendFindsItsVerse() {
        val s = markingView()
        val size = rule.onRoot().fetchSemanticsNode().size
        // Recomputes InkView's fit and fitOff, so that an image point p lands on screen at off + p
        // × fit.
        val fit = min(size.width / 600f, size.height / 900f)
        val off = Offset((size.width - 600 * fit) / 2, (size.height - 900 * fit) / 2)
        rule.onNodeWithText("Cari ayat").assertIsNotEnabled()
        // Over the rightmost word of line 3 of the page: 112:1's first word.
        rule.onRoot().performTouchInput { swipe(off + Offset(590f, 150f) * fit, off + Offset(565f, 150f) * fit, 300) }
        rule.onNodeWithText("Cari ayat").assertIsEnabled().performClick()
        // Polls for up to ten seconds while the save and lookup run.
        rule.waitUntil(10_000) { s.route is Route.Result }
        // single fails unless exactly one snapshot was stored, and it must keep its photo file.
        val snap = s.store.snaps.value.single()
        assertEquals(KP("112:1", 1), snap.sel.first())
        assertEquals(Route.Result(snap.sel, fromPhoto = true, guessed = false), s.route)
        assertTrue(File(snap.photo!!).exists())
    }

    @Test fun twoFingersAddNoStroke() {
        markingView()
        rule.onRoot().performTouchInput {
            // Two fingers moving apart form a pinch, which must add no stroke, so send stays
            // disabled.
            down(0, center - Offset(60f, 0f)); down(1, center + Offset(60f, 0f))
            moveBy(0, Offset(-40f, 0f)); moveBy(1, Offset(40f, 0f))
            up(0); up(1)
        }
        rule.onNodeWithText("Cari ayat").assertIsNotEnabled()
    }

    @Test fun saveInkReportsEachFailure() {
        val s = AppState(ctx)
        val strokes = mutableStateListOf(mutableStateListOf(Offset(590f, 150f), Offset(565f, 150f)))
        fun send(): Pair<Phase, String?> {
            // reason starts as "-", so a reset to null is visible in the result.
            val reason = mutableStateOf<String?>("-"); val phase = mutableStateOf(Phase.Reading)
            runBlocking { saveInk(s, page(), strokes, 20f, mutableStateOf(null), reason, phase) }
            return phase.value to reason.value
        }
        // A 429 response gives rate_limited, and a body that is not JSON gives error.
        assertEquals(Phase.NotFound to "rate_limited", withOwnServer(MockResponse.Builder().code(429).build()) { send() })
        assertEquals(Phase.NotFound to "error", withOwnServer(MockResponse.Builder().body("<html>").build()) { send() })
        // An ok reply with no focused words gives NotFound with no reason, which shows the general
        // message.
        assertEquals(Phase.NotFound to null, withOwnServer(MockResponse.Builder().body("{\"ok\":true,\"focus\":[]}").build()) { send() })
        StubServer.stop()
        // The server is restarted in finally, so the following steps and tests still have it.
        try { assertEquals(Phase.NotFound to "network", send()) } finally { StubServer.start() }
        // With no strokes, the reason is no_mark.
        assertEquals(Phase.NotFound to "no_mark", run { strokes.clear(); send() })
        // None of these failures may store a snapshot.
        assertTrue(s.store.snaps.value.isEmpty())
    }

    /**
     * With permission granted and no camera device, the camera screen opens without the prompt and
     * still offers Tutup.
     */
    @Test fun cameraOpensWithPermissionAndNoDevice() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        launch()
        rule.onNodeWithText("Ambil gambar").performClick()
        rule.onNodeWithContentDescription("Tutup").assertExists()
        rule.onNodeWithText("Benarkan kamera").assertDoesNotExist()
    }
}
