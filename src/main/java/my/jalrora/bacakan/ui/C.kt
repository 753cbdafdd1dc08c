/*
 * One object holds the fixed Compose colors, so every screen that reads them shares the same
 * shades.
 */
package my.jalrora.bacakan.ui

import androidx.compose.ui.graphics.Color

object C {
    val paper  = Color(0xFFF6F1E6); val paper2 = Color(0xFFEFE7D6); val card  = Color(0xFFEDE5D6)
    val ink    = Color(0xFF1D1B16); val ink2   = Color(0xFF5D574B); val ink3  = Color(0xFF8F887A)
    val line   = Color(0xFFE2D9C6)
    val green  = Color(0xFF0D5C48); val green2 = Color(0xFFE3EEE9); val gold  = Color(0xFFB8913A)
    /**
     * band is hl's color at alpha 0x8C, and now is green's at 0x33, so both let what lies beneath
     * show through.
     */
    val hl     = Color(0xFFF5D33F); val band   = Color(0x8CF5D33F); val now   = Color(0x330D5C48)
    val camera = Color(0xFF0C0C0B); val bg = Color(0xFFE9E4DA)
    val danger = Color(0xFFB3261E)
}
