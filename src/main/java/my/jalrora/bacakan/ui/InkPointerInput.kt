/*
 * Turns touches on the ink view into strokes or view changes. Each gesture starts a new stroke in
 * the shared strokes list, converted through toImg with the fit, offset, pan and zoom values. If a
 * second finger joins, that stroke is withdrawn and the rest of the gesture updates the shared pan
 * and zoom states instead. The phase is read only once, when the handler starts.
 */
package my.jalrora.bacakan.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** One finger draws; two fingers pinch/pan the composition view. Strokes are kept in image
 *  coordinates. */
internal class InkPointerInput(
    private val phase: MutableState<Phase>,
    private val strokes: SnapshotStateList<SnapshotStateList<Offset>>,
    private val w: Float,
    private val h: Float,
    private val fit: Float,
    private val fitOff: Offset,
    private val pan: MutableState<Offset>,
    private val zoom: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (phase.value != Phase.Ink) return
        awaitEachGesture {
            val down = awaitFirstDown()
            val current = mutableStateListOf(
                toImg(fitOff, fit, pan, zoom, down.position),
            )
            // The stroke is added at touch-down, so a tap with no movement leaves a one-point
            // stroke.
            strokes.add(current)
            var multiTouch = false
            var event = awaitPointerEvent()
            // The gesture lasts until every pointer is lifted.
            while (event.changes.any { it.pressed }) {
                val pressed = event.changes.count { it.pressed }
                if (pressed >= 2) {
                    // A second finger means gesture, not ink: withdraw the stroke the first
                    // finger started and join the pan/zoom from this event on.
                    if (!multiTouch) {
                        strokes.remove(current)
                        multiTouch = true
                    }

                    // Pinch scaling is clamped to 1..6, so a zoom of 5 pinched by 1.5 gives 6, not
                    // 7.5.
                    val newZoom = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 6f)
                    val centroid = event.calculateCentroid()
                    val factor = newZoom / zoom.floatValue
                    // Scaling the pan about the centroid keeps the point under the fingers fixed;
                    // e.g. pan (0,0), centroid (100,100) and factor 2 give (-100,-100) before the
                    // finger pan is added.
                    val newPan = (pan.value - centroid) * factor + centroid + event.calculatePan()
                    // Each axis is kept within w - w*zoom .. 0, so zoom 1 forces the pan to zero,
                    // and w 1000 at zoom 2 allows x from -1000 to 0.
                    pan.value = Offset(
                        newPan.x.coerceIn(w - w * newZoom, 0f),
                        newPan.y.coerceIn(h - h * newZoom, 0f),
                    )
                    zoom.floatValue = newZoom
                    event.changes.forEach { it.consume() }
                } else if (!multiTouch) {
                    val change = event.changes.first()
                    val p = toImg(fitOff, fit, pan, zoom, change.position)
                    // Only add a point once it moved more than 2 px on screen.
                    if ((p - current.last()).getDistance() * fit * zoom.floatValue > 2f) {
                        current.add(p)
                    }
                    change.consume()
                }
                event = awaitPointerEvent()
            }
        }
    }
}
