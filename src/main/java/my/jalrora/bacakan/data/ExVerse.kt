/*
 * Groups a verse's strings, its nested Int lists in seg, and its ExWord entries keyed by Int.
 */
package my.jalrora.bacakan.data

data class ExVerse(
    val name: String,
    val au: String,
    val seg: List<List<Int>>,
    val end: String,
    val words: Map<Int, ExWord>,
)
