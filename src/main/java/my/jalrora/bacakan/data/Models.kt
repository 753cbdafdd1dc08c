package my.jalrora.bacakan.data

/** Orders two two-part numeric keys by their first part, then by their second. */
fun keyOrder(a: String, b: String): Int {
    val (a1, a2) = a.split(':').map(String::toInt)
    val (b1, b2) = b.split(':').map(String::toInt)
    return if (a1 != b1) a1 - b1 else a2 - b2
}
