package my.jalrora.bacakan.ui

import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Verse
import my.jalrora.bacakan.data.Word
import my.jalrora.bacakan.data.keyOrder

/** Quran index + word lookup. Pure data helpers. */
data class Loaded(val verses: Map<String, Verse>, val names: Map<Int, String>) {
    /**
     * Throws when the key is absent or no word has this p.
     */
    fun word(kp: KP) = verses.getValue(kp.k).words.first { it.p == kp.p }

    /** Reference label for the selection, e.g. "Al-Iklas · 112:1–2", built from the first and last keys in Quran order. */
    fun ref(sel: List<KP>): String {
        // Empty sel throws; sorting makes the label independent of selection order.
        val ks = sel.map { it.k }.distinct().sortedWith { a, b -> keyOrder(a, b) }
        val a = KP(ks.first(), 0); val b = KP(ks.last(), 0)
        return "${names[a.surah]} · ${a.k}" + if (ks.size > 1) "–${b.ayah}" else ""
    }
}
