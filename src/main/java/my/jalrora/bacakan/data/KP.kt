/*
 * Splits key k at its first colon into surah and ayah.
 */
package my.jalrora.bacakan.data

import kotlinx.serialization.Serializable

@Serializable
data class KP(val k: String, val p: Int) {
    val surah: Int get() = k.substringBefore(':').toInt()
    /**
     * With no colon, both getters parse the whole key.
     */
    val ayah: Int get() = k.substringAfter(':').toInt()
}
