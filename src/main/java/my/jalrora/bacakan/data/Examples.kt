/*
 * Bundles the lists of Example keyed by rule string with the ExVerse entries keyed by string.
 */
package my.jalrora.bacakan.data

data class Examples(val rules: Map<String, List<Example>>, val verses: Map<String, ExVerse>)
