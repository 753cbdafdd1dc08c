/*
 * Composites the drawn strokes onto the photo off the main thread, searches with the composed
 * image, then opens the result or shows not found. A thrown failure becomes reason "network" for
 * IOException and "error" for anything else.
 */
package my.jalrora.bacakan.ui

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import my.jalrora.bacakan.data.FindResult

internal suspend fun saveInk(
    s: AppState,
    photo: Bitmap,
    strokes: SnapshotStateList<SnapshotStateList<Offset>>,
    sw: Float,
    lastThumb: MutableState<Bitmap?>,
    reason: MutableState<String?>,
    phase: MutableState<Phase>,
) {
    val result = try {
        // Composite off the main thread.
        val (composed, thumb) = withContext(Dispatchers.Default) {
            // toList copies each stroke, so the background work reads fixed lists rather than live
            // snapshot state.
            compose(photo, strokes.map { it.toList() }, sw)
        }
        // The thumbnail is published only after find returns without throwing.
        s.repo.find(composed, s.store.device).also { lastThumb.value = thumb }
    } catch (t: Throwable) {
        // A cancelled search (the user left the screen) stops here rather than reporting not found.
        if (t is CancellationException) throw t
        Log.w("bacakan", "find failed", t)
        FindResult(false, if (t is IOException) "network" else "error")
    }
    // An ok result with an empty focus still falls through to not found with its reason.
    if (result.ok && result.focus.isNotEmpty()) {
        s.store.add(result.focus, lastThumb.value)
        s.go(Route.Result(result.focus, true, result.guessed))
    } else {
        reason.value = result.reason
        phase.value = Phase.NotFound
    }
}
