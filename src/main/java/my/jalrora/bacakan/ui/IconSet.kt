/*
 * Builds a set of 24×24 line icons as Compose ImageVectors from SVG path strings. Each property
 * passes its path strings to icon, which parses each one with addPathNodes and adds it to a single
 * builder. Paths are stroked in black with round caps and joins, or filled black with no stroke
 * when fill is true. circle turns a centre and radius into path text so circles can be mixed with
 * other paths, and CAM holds the camera body shared by two icons.
 */
package my.jalrora.bacakan.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Ikon vektor garisan (stroke) 24×24
object Ic {
    /**
     * Draws the circle as two half-circle arcs from its leftmost point, because an SVG arc that
     * ends where it starts draws nothing. For example, circle(12f, 12f, 8.4f) moves to about (3.6,
     * 12), arcs +16.8 across, arcs -16.8 back, then closes.
     */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${r * 2} 0a$r $r 0 1 0 ${-r * 2} 0z"

    const val CAM = "M4 8.5A2.5 2.5 0 0 1 6.5 6h1.6l1.2-1.8c.3-.4.7-.7 1.2-.7h3c.5 0 .9.3 1.2.7L15.9 6h1.6A2.5 2.5 0 0 1 20 8.5v8a2.5 2.5 0 0 1-2.5 2.5h-11A2.5 2.5 0 0 1 4 16.5z"

    private fun icon(
        name: String,
        paths: Array<String>,
        stroke: Float = 1.7f,
        fill: Boolean = false
    ): ImageVector {
        // A 24-unit viewport on a 24dp canvas, so one path unit is one dp.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Every string becomes a separate path with the same paint, so stroke width and fill apply
        // to all parts of an icon.
        paths.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                fill = if (fill) SolidColor(Color.Black) else null,
                stroke = if (!fill) SolidColor(Color.Black) else null,
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        return b.build()
    }

    /** Rumah */
    val home = icon("home", arrayOf("M4 10.5 12 4l8 6.5V19a1 1 0 0 1-1 1h-4.5v-5.5h-5V20H5a1 1 0 0 1-1-1z"))

    /** Sejarah */
    val history = icon("history", arrayOf(circle(12f, 12f, 8.4f), "M12 7.6V12l3 2"))

    /** Kamera */
    val camera = icon("camera", arrayOf(CAM, circle(12f, 12.4f, 3.4f)))

    /** Kamera garisan nipis (1.5) */
    val cameraThin = icon("cameraThin", arrayOf(CAM, circle(12f, 12.4f, 3.4f)), stroke = 1.5f)

    /** Buku */
    val book = icon("book", arrayOf("M12 6.5C10 5 7.2 4.6 4 5v13c3.2-.4 6 0 8 1.5 2-1.5 4.8-1.9 8-1.5V5c-3.2-.4-6 0-8 1.5zM12 6.5v13"))

    /** Penala */
    val sliders = icon(
        "sliders",
        arrayOf("M4 7h9M17 7h3M4 17h3M11 17h9", circle(15f, 7f, 2.2f), circle(9f, 17f, 2.2f))
    )

    /** Main */
    val play = icon("play", arrayOf("M8.5 5.5v13l10.5-6.5z"), fill = true)

    /** Henti */
    val stop = icon("stop", arrayOf("M8.5 7h7a1.5 1.5 0 0 1 1.5 1.5v7a1.5 1.5 0 0 1-1.5 1.5h-7A1.5 1.5 0 0 1 7 15.5v-7A1.5 1.5 0 0 1 8.5 7z"), fill = true)

    /** Kembali */
    val back = icon("back", arrayOf("M14.5 5.5 8 12l6.5 6.5"), stroke = 2f)

    /** Anak panah ke kanan */
    val chevron = icon("chevron", arrayOf("M9.5 6l6 6-6 6"), stroke = 1.8f)

    /** Buat asal */
    val undo = icon("undo", arrayOf("M9 7 5 11l4 4", "M5 11h9a5 5 0 0 1 0 10h-2"), stroke = 1.8f)

    /** Tutup */
    val close = icon("close", arrayOf("M6 6l12 12M18 6 6 18"), stroke = 2f)

    /** Pensel */
    val pen = icon("pen", arrayOf("M15.3 3.2l5.5 5.5-7.3 7.3-5.5-5.5z", "M8 10.5l-2.2 2.2 5.5 5.5 2.2-2.2", "M5.8 12.7 3.5 17l3.5 3.5 4.3-2.3"), stroke = 1.6f)
}
