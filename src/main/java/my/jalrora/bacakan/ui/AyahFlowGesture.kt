package my.jalrora.bacakan.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.max
import kotlin.math.min
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Word

/**
 * One pointer gesture over the ayah: releasing without reaching another word = single tap;
 * dragging onto other words selects the consecutive slice between the first hit and the
 * current one, reported through onRange on release.
 */
internal suspend fun AwaitPointerEventScope.ayahGesture(
    words: List<KP>, onRange: (List<KP>) -> Unit, onTap: (KP) -> Unit,
    bounds: SnapshotStateMap<KP, Rect>, word: (KP) -> Word,
    dragSel: MutableState<List<KP>?>,
) {
    val down = awaitFirstDown()
    // A press that misses every word ends the gesture with no callback.
    val start = hitKey(bounds, word, down.position) ?: return
    var current = start
    var dragged = false
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.first()
        if (!ch.pressed) break
        hitKey(bounds, word, ch.position)?.let { k ->
            if (k != current) {
                // The slice spans both ends whichever way the drag goes: start index 5, hit index
                // 2 gives subList(2, 6), indices 2–5.
                val a = words.indexOf(start); val b = words.indexOf(k)
                dragSel.value = words.subList(min(a, b), max(a, b) + 1)
                current = k
                dragged = true
            }
        }
        // Consumed only once dragging starts, so a plain tap stays unconsumed.
        if (dragged) ch.consume()
    }
    val pending = dragSel.value
    // Cleared before either callback, so dragSel is null after every gesture.
    dragSel.value = null
    if (dragged && pending != null) onRange(pending) else onTap(start)
}

private fun hitKey(bounds: SnapshotStateMap<KP, Rect>, word: (KP) -> Word, pos: Offset): KP? =
    bounds.entries.firstOrNull { (k, r) ->
        word(k).isWord && r.inflate(4f).contains(pos)
    }?.key
