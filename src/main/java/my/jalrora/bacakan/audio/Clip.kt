/*
 * One keyed audio span in milliseconds, plus its word timing rows.
 */
package my.jalrora.bacakan.audio

data class Clip(val key: String, val url: String, val from: Long, val to: Long, val seg: List<List<Int>>)
