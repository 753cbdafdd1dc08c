package my.jalrora.bacakan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import my.jalrora.bacakan.ui.AppState
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity, with the intro hidden as a later start has it (null keeps what is stored); hands back its AppState. */
fun launch(introHidden: Boolean? = true): Pair<ActivityScenario<MainActivity>, AppState> {
    if (introHidden != null) ctx.getSharedPreferences("bacakan", Context.MODE_PRIVATE).edit().putBoolean("intro_hidden", introHidden).commit()
    val sc = ActivityScenario.launch(MainActivity::class.java)
    lateinit var s: AppState
    sc.onActivity { s = it.state }
    return sc to s
}

/** A white page photo. */
fun page(w: Int = 600, h: Int = 900): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

/** Runs [block] with the stand-in stopped and a test's own HTTPS server on its address answering [reply]. */
fun <T> withOwnServer(reply: MockResponse, block: () -> T): T {
    StubServer.stop()
    val server = MockWebServer()
    server.useHttps(StubServer.https)
    server.enqueue(reply)
    server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443)
    try { return block() } finally { server.close(); StubServer.start() }
}

/** Lets the main looper and the loader threads run until [done] or [ms] of fake time pass. */
fun idleUntil(ms: Long = 30_000, done: () -> Boolean) {
    var t = 0L
    while (!done() && t < ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(10); t += 10 }
}
