/*
 * Serializable record pairing an id and timestamp with a list and an optional photo.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class Snap(
    val id: String,
    val ts: Long,
    val sel: List<KP>,
    val photo: String? = null,
)
