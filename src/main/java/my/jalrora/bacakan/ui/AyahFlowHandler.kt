/*
 * Adapts the ayah gesture routine to Compose pointer input. Each press-to-release runs ayahGesture
 * with this handler's fixed word order, callbacks, word bounds and shared drag selection.
 */
package my.jalrora.bacakan.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Word

internal class AyahFlowHandler(
    private val words: List<KP>,
    private val onRange: (List<KP>) -> Unit,
    private val onTap: (KP) -> Unit,
    private val bounds: SnapshotStateMap<KP, Rect>,
    private val word: (KP) -> Word,
    private val dragSel: MutableState<List<KP>?>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture starts a fresh gesture after each release, so one handler instance serves
     * repeated taps and drags.
     */
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        ayahGesture(words, onRange, onTap, bounds, word, dragSel)
    }
}
