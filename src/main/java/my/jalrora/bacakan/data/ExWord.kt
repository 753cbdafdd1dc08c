/*
 * Holds the two strings u and tj that ExVerse.words stores under each Int key.
 */
package my.jalrora.bacakan.data

data class ExWord(val u: String, val tj: String)
