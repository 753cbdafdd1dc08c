/*
 * Ties a ref string and a label, which may be null, to an ordered list of KP items.
 */
package my.jalrora.bacakan.data

data class Example(val ref: String, val label: String?, val items: List<KP>)
