/*
 * Holds a serializable lookup outcome; every field except ok has a default, so decoding tolerates
 * those fields being absent.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class FindResult(
    val ok: Boolean,
    val reason: String? = null,
    val page: Int? = null,
    val score: Double = 0.0,
    val ayahs: List<String> = emptyList(),
    val focus: List<KP> = emptyList(),
    val guessed: Boolean = false,
    val id: String? = null
)
