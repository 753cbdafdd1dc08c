/*
 * Serializable record, nested inside each Surah, that carries a list of Word values plus strings
 * and nested integer lists.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class Verse(
    val k: String,
    val n: Int,
    val words: List<Word>,
    val tr: String,
    val au: String,
    val seg: List<List<Int>>
)
