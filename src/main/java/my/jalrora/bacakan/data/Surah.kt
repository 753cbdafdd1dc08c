/*
 * Serializable record pairing an integer s and a name with its ordered list of Verse entries.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class Surah(
    val s: Int,
    val name: String,
    val verses: List<Verse>
)
