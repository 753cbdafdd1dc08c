/*
 * Launches MainActivity with StubServer running and draws its first screen to target/start.png.
 * Unlike launch(), it does not set intro_hidden, so the screen follows the stored preferences.
 */
package my.jalrora.bacakan

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** The start command (`mvn test -Dtest=Start`): MainActivity against the stand-in server, first screen to target/. */
@RunWith(AndroidJUnit4::class)
class Start {
    @Test fun start() {
        StubServer.start()
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            val v = a.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            val f = File("target/start.png")
            // PNG is lossless, so the quality value of 100 has no effect.
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the first screen: ${f.absolutePath}")
        }
    }
}
