/*
 * Immutable value that pairs a Compose Color with a name and a text string.
 */
package my.jalrora.bacakan.tajwid

import androidx.compose.ui.graphics.Color

data class RuleNote(val color: Color, val name: String, val text: String)
