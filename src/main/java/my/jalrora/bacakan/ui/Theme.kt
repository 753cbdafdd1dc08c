/*
 * Declares the app's bundled font families and the Material 3 theme that puts one of them to use.
 * BacakanTheme wraps its content in MaterialTheme with a fixed light color scheme and a type scale
 * built from Manrope, so composables inside it that read MaterialTheme.colorScheme or
 * MaterialTheme.typography get these values.
 */
package my.jalrora.bacakan.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import my.jalrora.bacakan.R

/** Manrope — the main UI font family. */
val Manrope = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
    Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
)

/**
 * Built from one font file with no weight given, so it registers only the Normal weight; a bolder
 * request falls back to this file, possibly with synthetic emboldening.
 */
val Hafs = FontFamily(Font(R.font.hafs))

/** Reem Kufi (Bold) — the logo font. */
val ReemKufi = FontFamily(Font(R.font.reemkufi_logo, FontWeight.Bold))

/**
 * Takes no parameters for dark mode or dynamic color, so the same light scheme applies whatever
 * the system setting.
 */
@Composable
fun BacakanTheme(content: @Composable () -> Unit) {
    // Material's default type scale. Copying from it keeps each style's size, line height, weight
    // and letter spacing while only the font family and color change.
    val stock = Typography()
    // Color roles not set below, such as secondary or error, keep the defaults of
    // lightColorScheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.green,
            onPrimary = Color.White,
            secondaryContainer = C.green2,
            background = C.paper,
            onBackground = C.ink,
            surface = C.paper,
            onSurface = C.ink,
            outline = C.line,
        ),
        typography = Typography(
            // Headline, title, body and label styles keep their stock sizes but use Manrope instead
            // of the system-default font; display styles keep their defaults.
            headlineLarge = stock.headlineLarge.copy(fontFamily = Manrope, color = C.ink),
            headlineMedium = stock.headlineMedium.copy(fontFamily = Manrope, color = C.ink),
            headlineSmall = stock.headlineSmall.copy(fontFamily = Manrope, color = C.ink),
            titleLarge = stock.titleLarge.copy(fontFamily = Manrope, color = C.ink),
            titleMedium = stock.titleMedium.copy(fontFamily = Manrope, color = C.ink),
            titleSmall = stock.titleSmall.copy(fontFamily = Manrope, color = C.ink),
            bodyLarge = stock.bodyLarge.copy(fontFamily = Manrope, color = C.ink),
            bodyMedium = stock.bodyMedium.copy(fontFamily = Manrope, color = C.ink),
            bodySmall = stock.bodySmall.copy(fontFamily = Manrope, color = C.ink),
            labelLarge = stock.labelLarge.copy(fontFamily = Manrope, color = C.ink),
            labelMedium = stock.labelMedium.copy(fontFamily = Manrope, color = C.ink),
            labelSmall = stock.labelSmall.copy(fontFamily = Manrope, color = C.ink),
        ),
        content = content,
    )
}
