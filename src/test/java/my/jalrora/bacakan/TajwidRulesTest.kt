/*
 * Checks the tajwid helpers on hand-made words. wordRules turns one word's tagged text and plain
 * text into rule notes. rulesOf merges and orders the notes of several words. tajweed strips the
 * rule tags and colours the text as spans. No Android runner is used.
 */
package my.jalrora.bacakan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import my.jalrora.bacakan.data.Word
import my.jalrora.bacakan.tajwid.COLOR
import my.jalrora.bacakan.tajwid.rulesOf
import my.jalrora.bacakan.tajwid.tajweed
import my.jalrora.bacakan.tajwid.wordRules
import org.junit.Assert.assertEquals
import org.junit.Test

class TajwidRulesTest {
    /**
     * The tagged text doubles as the plain text with its tags stripped, unless plain text is
     * given; the other Word arguments are fixed.
     */
    private fun w(tj: String, u: String = tj.replace(Regex("<[^>]*>"), "")) = Word(1, "word", u, 604, 1, u, tj)
    private fun names(tj: String, u: String? = null) = wordRules(if (u == null) w(tj) else w(tj, u)).map { it.name }
    /**
     * Takes the last span covering index i, so a nested rule's span wins over the rule around it.
     */
    private fun AnnotatedString.colorAt(i: Int): Color? = spanStyles.lastOrNull { i >= it.start && i < it.end }?.item?.color

    @Test fun wordRulesRules() {
        // First appearance orders the notes, one note a class, and classes with no entry are skipped.
        assertEquals(listOf("Qalqalah", "Mad asli"),
            names("<rule class=qalaqah>د</rule>x<rule class=izhar>ن</rule><rule class=madda_normal>ا</rule><rule class=qalaqah>ب</rule>"))
        // A two-word rule tagged once at the start bridges to the word before; tagged twice it does not.
        assertEquals(listOf("Ikhfa' haqiqi (dengan perkataan sebelum)"), names("<rule class=ikhafa>ش</rule>َرِّ"))
        assertEquals(listOf("Ikhfa' haqiqi"), names("<rule class=ikhafa>ش</rule>َ<rule class=ikhafa>ن</rule>"))
        // Ta marbutah is found from the plain letter alone, with no tag.
        assertEquals(listOf("Ta marbutah (ة)"), names("حَمَّالَةَ"))
        assertEquals(listOf("Saktah (س)"), names("عِوَجَاۜ"))
        // The same mark placed before the letters gives no note.
        assertEquals(emptyList<String>(), names("ۜعِوَجَا"))
        // Waqaf marks come from the plain text; the expected notes list sala before jim.
        assertEquals(listOf("Waqaf: sala (صلى)", "Waqaf: jim (ج)"), names("x", "أَۚ بۖ"))
    }

    @Test fun rulesOfMergesAndRanks() {
        val words = listOf(
            w("<rule class=madda_normal>ا</rule><rule class=ikhafa>ن</rule>"),
            w("<rule class=ikhafa>ش</rule>َرِّ"),
            w("قَالَةَ"),
            w("x", "كَۚ"),
        )
        // Ikhfa' from two words collapses into one plain note, with no bridging variant, and the
        // order is not the order of first appearance.
        assertEquals(listOf("Waqaf: jim (ج)", "Ta marbutah (ة)", "Ikhfa' haqiqi", "Mad asli"), rulesOf(words).map { it.name })
    }

    @Test fun tajweedColours() {
        // Tags are removed, leaving "abcd"; b takes the inner iqlab colour, c inside izhar keeps
        // ghunnah's, and d has none.
        val t = tajweed("<rule class=ghunnah>a<rule class=iqlab>b</rule><rule class=izhar>c</rule></rule></rule>d")
        assertEquals("abcd", t.text)
        assertEquals(listOf(COLOR["ghunnah"], COLOR["iqlab"], COLOR["ghunnah"], null), (0..3).map { t.colorAt(it) })
        // With only set, spans are kept for that one class.
        val only = tajweed("<rule class=ghunnah>a</rule><rule class=iqlab>b</rule>", only = "iqlab")
        assertEquals(listOf(null, COLOR["iqlab"]), (0..1).map { only.colorAt(it) })
        // In "لَةَ ب", index 2 is the letter and index 3 its vowel mark; both take the ta marbutah
        // colour, found with no tag.
        val ta = tajweed("لَةَ ب", only = "ta_marbutah")
        assertEquals(listOf(null, null, COLOR["ta_marbutah"], COLOR["ta_marbutah"], null), (0..4).map { ta.colorAt(it) })
    }
}
