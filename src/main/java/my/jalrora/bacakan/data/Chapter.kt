/*
 * Holds one chapter record, and kotlinx.serialization maps each property to a key of the same
 * name.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class Chapter(val s: Int, val name: String, val ar: String, val ayahs: Int, val page: Int)
