/*
 * Serializable record in which a may be left out of the input and then defaults to null.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class Word(
    val p: Int,
    val t: String,
    val g: String,
    val pg: Int,
    val ln: Int,
    val u: String,
    val tj: String,
    val a: String? = null
) {
    /**
     * True only when t is exactly "word", and the match is case-sensitive.
     */
    val isWord: Boolean
        get() = t == "word"
}
