/*
 * Holds an ordered list of string pairs with an optional note, which defaults to null.
 */
package my.jalrora.bacakan.tajwid

data class Cond(val parts: List<Pair<String, String>>, val note: String? = null)
