/*
 * Holds the lookup tables for tajweed rules, all keyed by the same class strings: titles and
 * explanations, colours, waqf marks, conditions and groupings. It also turns one `Word` into rule
 * notes and coloured text. `wordRules` scans `w.tj` for class names and `w.u` for marks to build
 * `RuleNote`s. `rulesOf` merges those notes across many words by title and orders them with
 * `rank`. `tajweed` walks the `<rule class=...>` tags with a stack and hands each text run to
 * `appendRun` for colouring. `wordRules` requires every key it finds in `RULES` to also exist in
 * `COLOR`.
 */
package my.jalrora.bacakan.tajwid

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import my.jalrora.bacakan.data.Word

/** Tanda saktah. */
const val SAKTAH = "\u06dc"

/** Saktah di hujung perkataan, diikuti hanya ruang atau tanda baris. */
private val SAKTAH_END = Regex("\u06dc[\\s\\u064B-\\u0652\\u06D6-\\u06ED]*$")

/**
 * Maps a class string to a pair of (display title, explanation). "madda_obligatory" and
 * "madda_obligatory_mottasel" share one title, so `rulesOf`, which keys on the title, shows them
 * as a single note. The izhar classes live only in `IZHAR`, so `wordRules` skips them.
 */
val RULES: Map<String, Pair<String, String>> = mapOf(
    "iqlab" to ("Iqlab" to
        "Nun mati atau tanwin bertemu ب. Mim kecil di atasnya bermaksud: tukar bunyi nun kepada mim, dengan dengung 2 harakat."),
    "ikhafa" to ("Ikhfa' haqiqi" to
        "Nun mati atau tanwin bertemu salah satu daripada 15 huruf. Samarkan bunyi nun dengan dengung 2 harakat, mulut sudah bersedia untuk huruf seterusnya."),
    "ikhafa_shafawi" to ("Ikhfa' syafawi" to
        "Mim mati bertemu ب. Rapatkan bibir dengan ringan dan dengungkan 2 harakat."),
    "idgham_ghunnah" to ("Idgham ma'al ghunnah" to
        "Nun mati atau tanwin bertemu ي ن م و. Masukkan ke dalam huruf seterusnya dengan dengung 2 harakat."),
    "idgham_wo_ghunnah" to ("Idgham bila ghunnah" to
        "Nun mati atau tanwin bertemu ل atau ر. Masukkan terus ke dalam huruf seterusnya, tanpa dengung."),
    "idgham_shafawi" to ("Idgham mithlain" to
        "Mim mati bertemu mim. Kedua-duanya bercantum menjadi satu mim bersabdu, dengung 2 harakat."),
    "idgham_mutajanisayn" to ("Idgham mutajanisain" to
        "Dua huruf yang sama makhrajnya bertemu. Huruf pertama dimasukkan ke dalam huruf kedua."),
    "idgham_mutaqaribayn" to ("Idgham mutaqaribain" to
        "Dua huruf yang hampir makhrajnya bertemu. Huruf pertama dimasukkan ke dalam huruf kedua."),
    "ghunnah" to ("Ghunnah musyaddadah" to
        "Nun atau mim bersabdu. Dengungkan 2 harakat."),
    "qalaqah" to ("Qalqalah" to
        "ق ط ب ج د yang berbaris mati. Lantunkan bunyi huruf itu sedikit."),

    // — Mad (bacaan panjang) —
    "madda_normal" to ("Mad asli" to
        "Huruf mad (ا و ي) yang tidak diikuti hamzah atau sukun. Panjang biasa, 2 harakat."),
    "madda_permissible" to ("Mad 'aridh lissukun" to
        "Huruf mad sebelum huruf terakhir yang dimatikan kerana berhenti. Jika berhenti pada perkataan ini, panjangkan 2, 4 atau 6 harakat. Jika terus membaca, 2 harakat."),
    "madda_necessary" to ("Mad lazim" to
        "Huruf mad bertemu sabdu atau sukun asli dalam satu perkataan. Sentiasa dipanjangkan 6 harakat."),
    "madda_obligatory" to ("Mad wajib muttasil" to
        "Huruf mad bertemu hamzah dalam satu perkataan. Panjangkan 4 atau 5 harakat."),
    "madda_obligatory_mottasel" to ("Mad wajib muttasil" to
        "Huruf mad bertemu hamzah dalam satu perkataan. Panjangkan 4 atau 5 harakat."),
    "madda_obligatory_monfasel" to ("Mad jaiz munfasil" to
        "Huruf mad di hujung perkataan, hamzah di awal perkataan seterusnya. Panjangkan 4 atau 5 harakat."),

    // — Bacaan khas —
    "ham_wasl" to ("Hamzah wasal" to
        "Alif bertanda wasal (ٱ) di awal perkataan. Tidak dibaca jika bersambung dari perkataan sebelumnya. Hanya dibaca jika anda mula pada perkataan ini."),
    "laam_shamsiyah" to ("Lam syamsiah" to
        "Alif lam bertemu huruf syamsiah. Lam tidak dibaca. Terus ke huruf seterusnya yang bersabdu."),
    "slnt" to ("Huruf tidak dibaca" to
        "Huruf bertanda bulatan kecil (\u0627\u06e1). Ditulis, tetapi tidak dibaca."),

    // — Ta Marbutah —
    "ta_marbutah" to ("Ta marbutah (ة)" to
        "\"Ha bertitik dua\". Baca sebagai t jika bersambung, dan sebagai h jika berhenti padanya."),
)

/** Peraturan izhar, berasingan daripada RULES. */
val IZHAR: Map<String, Pair<String, String>> = mapOf(
    "izhar" to ("Izhar halqi" to
        "Nun mati atau tanwin bertemu huruf halqum: ء ه ع ح غ خ. Baca nun dengan jelas, tanpa dengung."),
    "izhar_syafawi" to ("Izhar syafawi" to
        "Mim mati bertemu huruf selain ب dan م. Baca mim dengan jelas, bibir dirapatkan tanpa dengung."),
)

/**
 * Tanda waqaf (berhenti). Kunci = watak yang muncul dalam teks.
 */
val WAQF: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
    "ۖ" to ("Waqaf: sala (صلى)" to
        "Boleh berhenti di sini, tetapi terus membaca lebih baik."),
    "ۗ" to ("Waqaf: qala (قلى)" to
        "Boleh terus membaca, tetapi berhenti di sini lebih baik."),
    "ۚ" to ("Waqaf: jim (ج)" to
        "Berhenti atau terus membaca, kedua-duanya sama baik."),
    "ۛ" to ("Waqaf mu'anaqah (∴ ∴)" to
        "Tanda ini datang berpasangan. Berhenti pada salah satu sahaja, bukan kedua-duanya."),
    "ۘ" to ("Waqaf lazim (م)" to
        "Mesti berhenti di sini."),
    "ۙ" to ("Waqaf: la (لا)" to
        "Jangan berhenti di sini."),
    "ۜ" to ("Saktah (س)" to
        "Berhenti seketika tanpa mengambil nafas, kemudian teruskan."),
)

/** Warna bagi setiap class tajwid. */
val COLOR: Map<String, Color> = mapOf(
    "iqlab" to Color(0xFF26BFFD),
    "ikhafa" to Color(0xFF9400A8),
    "ikhafa_shafawi" to Color(0xFFD500B7),
    "idgham_ghunnah" to Color(0xFF169777),
    "idgham_wo_ghunnah" to Color(0xFF169200),
    "idgham_shafawi" to Color(0xFF58B800),
    "idgham_mutajanisayn" to Color(0xFFA1A1A1),
    "idgham_mutaqaribayn" to Color(0xFFA1A1A1),
    "ghunnah" to Color(0xFFFF7E1E),
    "qalaqah" to Color(0xFFDD0008),
    "madda_normal" to Color(0xFF537FFF),
    "madda_permissible" to Color(0xFF4050FF),
    "madda_necessary" to Color(0xFF000EBC),
    "madda_obligatory" to Color(0xFF2144C1),
    "madda_obligatory_mottasel" to Color(0xFF2144C1),
    "madda_obligatory_monfasel" to Color(0xFF2144C1),
    "ham_wasl" to Color(0xFFAAAAAA),
    "laam_shamsiyah" to Color(0xFFAAAAAA),
    "slnt" to Color(0xFFAAAAAA),
    "ta_marbutah" to Color(0xFFB8913A),
)

/** Warna nota tanda waqaf. */
val WAQF_COLOR = Color(0xFF1D1B16)

/** Pasangan (huruf, penerangan) yang dikongsi dalam COND. */
private val NT = "نْ ـــً ـــٍ ـــٌ" to "nun mati / tanwin"
/**
 * `NT` and `MAD` are reused as the first condition pair in several `COND` entries, so those
 * entries show identical first rows.
 */
private val MAD = "ا و ي" to "huruf mad"

/** Syarat setiap peraturan: pasangan (huruf, penerangan) dan nota tambahan. */
val COND: Map<String, Cond> = mapOf(
    "izhar" to Cond(listOf(
        NT,
        "ء ه ع ح غ خ" to "6 huruf halqum",
    )),
    "ikhafa" to Cond(listOf(
        NT,
        "ت ث ج د ذ ز س ش ص ض ط ظ ف ق ك" to "15 huruf ikhfa'",
    )),
    "idgham_ghunnah" to Cond(listOf(
        NT,
        "ي ن م و" to "di awal perkataan seterusnya",
    ), "Jika dalam satu perkataan, seperti \u062f\u064f\u0646\u06e1\u064a\u064e\u0627, nun dibaca jelas."),
    "idgham_wo_ghunnah" to Cond(listOf(
        NT,
        "ل ر" to "lam, ra",
    )),
    "iqlab" to Cond(listOf(
        NT,
        "ب" to "ba",
    ), "Tandanya mim kecil (\u06e2) di atas nun atau tanwin."),
    "izhar_syafawi" to Cond(listOf(
        "مْ" to "mim mati",
        "ء ت ث … و ف ي" to "semua huruf kecuali ب م",
    ), "Lebih berhati-hati sebelum و dan ف."),
    "ikhafa_shafawi" to Cond(listOf(
        "مْ" to "mim mati",
        "ب" to "ba",
    )),
    "idgham_shafawi" to Cond(listOf(
        "مْ" to "mim mati",
        "م" to "mim",
    )),
    "ghunnah" to Cond(listOf(
        "\u0646\u0651 \u0645\u0651" to "nun atau mim bersabdu",
    )),
    "qalaqah" to Cond(listOf(
        "ق ط ب ج د" to "huruf qalqalah yang mati, atau dimatikan kerana berhenti",
    ), "Lantunan lebih kuat apabila berhenti di hujung ayat."),
    "madda_normal" to Cond(listOf(
        "\u0640\u064e\u0627 \u0640\u064f\u0648 \u0640\u0650\u064a" to "alif selepas fathah, wau selepas dammah, ya selepas kasrah",
    ), "Termasuk alif kecil (\u0640\u0670). Tiada hamzah atau sukun selepasnya."),
    "madda_obligatory_mottasel" to Cond(listOf(
        MAD, "ء" to "hamzah, perkataan sama",
    ), "Contoh: \u062c\u064e\u0622\u0621\u064e, \u0671\u0644\u0633\u064e\u0651\u0645\u064e\u0622\u0621\u0650."),
    "madda_obligatory_monfasel" to Cond(listOf(
        "ا و ي" to "huruf mad, hujung perkataan",
        "أ" to "hamzah, perkataan berikutnya",
    ), "Contoh: \u0628\u0650\u0645\u064e\u0622 \u0623\u064f\u0646\u0632\u0650\u0644\u064e."),
    "madda_permissible" to Cond(listOf(
        MAD, "\u0645\u0652 \u0646\u0652 \u2026" to "huruf akhir, mati kerana berhenti",
    ), "Contoh: \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650 dibaca \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u06e1 apabila berhenti."),
    "madda_necessary" to Cond(listOf(
        MAD, "\u0644\u0651 \u0645\u0652 \u2026" to "sabdu atau sukun, perkataan sama",
    ), "Contoh: \u0671\u0644\u0636\u064e\u0651\u0622\u0644\u0650\u0651\u064a\u0646\u064e. Juga pada huruf pembuka surah seperti \u0627\u0644\u0653\u0645\u0653."),
    "ham_wasl" to Cond(listOf(
        "ٱ" to "alif bertanda wasal, di awal perkataan",
    ), "Jika mula di sini, baca dengan a, i atau u. Contoh: \u0671\u0644\u06e1\u062d\u064e\u0645\u06e1\u062f\u064f."),
    "laam_shamsiyah" to Cond(listOf(
        "\u0671\u0644\u0652" to "alif lam",
        "ت ث د ذ ر ز س ش ص ض ط ظ ل ن" to "14 huruf syamsiah",
    ), "Huruf selepasnya bersabdu. Sebelum huruf lain (qamariah), lam dibaca."),
    "slnt" to Cond(listOf(
        "\u0627\u06e1 \u0648\u06e1 \u064a\u06e1" to "bulatan kecil di atas huruf",
    ), "Contoh: alif selepas wau jamak, \u0621\u064e\u0627\u0645\u0650\u0646\u064f\u0648\u0627\u06e1."),
    "ta_marbutah" to Cond(listOf(
        "\u0640\u064e\u0629 \u0629" to "di hujung perkataan",
    )),
    "idgham_mutajanisayn" to Cond(listOf(
        "ت + ط · ط + ت · د + ت · ت + د · ث + ذ · ذ + ظ · ب + م" to "huruf pertama mati + huruf sama makhraj",
    ), "Contoh: \u0642\u064e\u062f \u062a\u064e\u0651\u0628\u064e\u064a\u064e\u0651\u0646\u064e."),
    "idgham_mutaqaribayn" to Cond(listOf(
        "ل + ر · ق + ك" to "huruf pertama mati + huruf hampir makhraj",
    ), "Contoh: \u0642\u064f\u0644 \u0631\u064e\u0651\u0628\u0650\u0651."),
)

/** Kumpulan peraturan: (kategori, senarai (kunci, ringkasan)). */
val TJ_GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
    "Nun mati & tanwin" to listOf(
        "izhar" to "+ ء ه ع ح غ خ · jelas",
        "ikhafa" to "+ 15 huruf · samar, dengung",
        "idgham_ghunnah" to "+ ي ن م و · masuk, dengung",
        "idgham_wo_ghunnah" to "+ ل ر · masuk, tanpa dengung",
        "iqlab" to "+ ب · tukar kepada mim",
    ),
    "Mim mati" to listOf(
        "izhar_syafawi" to "+ huruf lain · jelas",
        "ikhafa_shafawi" to "+ ب · samar, dengung",
        "idgham_shafawi" to "+ م · bercantum, dengung",
    ),
    "Dengung & lantunan" to listOf(
        "ghunnah" to "\u0646\u0651 \u0645\u0651 · dengung 2 harakat",
        "qalaqah" to "ق ط ب ج د mati · melantun",
    ),
    "Mad (bacaan panjang)" to listOf(
        "madda_normal" to "2 harakat",
        "madda_obligatory_mottasel" to "hamzah dalam satu perkataan · 4–5",
        "madda_obligatory_monfasel" to "hamzah pada perkataan seterusnya · 4–5",
        "madda_permissible" to "berhenti di hujung · 2, 4 atau 6",
        "madda_necessary" to "sentiasa 6 harakat",
    ),
    "Bacaan khas" to listOf(
        "ham_wasl" to "ٱ · dibaca hanya di permulaan",
        "laam_shamsiyah" to "ال · lam tidak dibaca",
        "slnt" to "ditulis, tidak dibaca",
        "ta_marbutah" to "ة · t atau h",
        "idgham_mutajanisayn" to "makhraj sama",
        "idgham_mutaqaribayn" to "makhraj hampir",
    ),
)

/** Peraturan yang melibatkan hujung satu perkataan dan awal perkataan seterusnya. */
val TWO_WORD = setOf(
    "iqlab", "ikhafa", "ikhafa_shafawi",
    "idgham_ghunnah", "idgham_wo_ghunnah", "idgham_shafawi",
)

/**
 * Captures the class name after "class=" and does not require the surrounding "<rule", so it
 * matches the name inside each opening tag.
 */
private val CLASS = Regex("class=([\\w-]+)")

/**
 * Nota tajwid, ta marbutah dan waqaf bagi satu perkataan.
 * Rule dua perkataan yang hanya muncul di awal perkataan ini diberi tanda
 * "(dengan perkataan sebelum)" — ia menentukan bacaan HUJUNG perkataan sebelumnya.
 */
fun wordRules(w: Word): List<RuleNote> {
    // Notes are appended in this order: tagged rules first, then ta marbutah, then waqf marks.
    val out = mutableListOf<RuleNote>()
    // Records each class the first time it is accepted, so a class tagged several times in one
    // word yields one note. Classes with no `RULES` entry are dropped before this point and never
    // recorded.
    val seen = HashSet<String>()
    // `findAll` yields matches lazily in text order, so notes follow the order in which the
    // classes first appear.
    for (cls in CLASS.findAll(w.tj).map { it.groupValues[1] }) {
        // A class without a `RULES` entry is ignored, for example "izhar", which exists only in
        // `IZHAR`.
        val info = RULES[cls] ?: continue
        if (!seen.add(cls)) continue
        // Rule dua perkataan yang hanya muncul di awal perkataan ini?
        val bridge = cls in TWO_WORD &&
            w.tj.startsWith("<rule class=$cls>") &&
            w.tj.indexOf("class=$cls", 12) < 0
        // "<rule class=" is 12 characters long, so searching from index 12 skips the "class="
        // inside the leading tag. A result below zero therefore means the class occurs only at the
        // very start. Example: `tj` = "<rule class=ikhafa>ت</rule>..." with no later ikhafa tag is
        // treated as a bridge.
        if (bridge)
            // The bridge note keeps the rule's colour but replaces the explanation with one
            // pointing at the previous word.
            out += RuleNote(
                COLOR[cls]!!,
                "${info.first} (dengan perkataan sebelum)",
                "Huruf pertama di sini yang menyebabkan ${info.first} pada hujung perkataan sebelumnya.",
            )
        else
            out += RuleNote(COLOR[cls]!!, info.first, info.second)
    }
    // Ta Marbutah sering tiada rule tag.
    if (w.u.contains("ة")) {
        // Added whenever the character appears, whether or not it is tagged. It is not recorded in
        // `seen`, so a tagged ta_marbutah class can produce a second note here; `rulesOf` later
        // merges them by title.
        out += RuleNote(COLOR["ta_marbutah"]!!, RULES["ta_marbutah"]!!.first, RULES["ta_marbutah"]!!.second)
    }
    // Tanda waqaf / saktah yang tertera pada perkataan ini.
    for ((mark, info) in WAQF) {
        // For the `SAKTAH` key, a hit counts only when `SAKTAH_END` matches at the end of `w.u`,
        // so a saktah followed by a letter is ignored. Every other mark counts anywhere in the
        // string.
        val hit = if (mark == SAKTAH) SAKTAH_END.containsMatchIn(w.u)
                  else w.u.contains(mark)
        // All waqf notes share `WAQF_COLOR`, which `rank` uses to sort them first.
        if (hit) out += RuleNote(WAQF_COLOR, info.first, info.second)
    }
    // The list may contain notes with the same title; deduplication happens only in `rulesOf`.
    return out
}

/**
 * Teks Arab berwarna ikut tajwid.
 * Penanda <rule class=...> / </rule> diuraikan, kemudian warna tag
 * TERAKHIR yang dibuka dan berwarna dalam tindanan dipakai.
 * [only] = warnai HANYA class tersebut.
 */
private val TAG = Regex("<rule class=([\\w-]+)>|</rule>")
/**
 * Tag text is never appended; only the text between tags is. Example: "a<rule
 * class=ghunnah>b</rule>c" gives "a" plain, "b" in the ghunnah colour and "c" plain. With nested
 * tags, the innermost coloured class wins.
 */
fun tajweed(tj: String, only: String? = null): AnnotatedString = buildAnnotatedString {
    // Holds the currently open class names with the innermost last. A closing tag with nothing
    // open is ignored through `removeLastOrNull`.
    val stack = ArrayDeque<String>()
    // Index in `tj` just past the previous tag, which is where the next text run starts.
    var i = 0
    for (m in TAG.findAll(tj)) {
        // Text before this tag is styled by the classes that were open before it.
        appendRun(tj.substring(i, m.range.first), stack, only)
        if (m.value == "</rule>") stack.removeLastOrNull() else stack.addLast(m.groupValues[1])
        // `range.last` is inclusive, so adding 1 moves past the tag's closing ">".
        i = m.range.last + 1
    }
    // Appends the trailing text after the last tag. When `tj` has no tags at all, the whole string
    // is appended here.
    appendRun(tj.substring(i), stack, only)
    // Ta Marbutah beserta tanda baris selepasnya.
    if (only == "ta_marbutah") {
        // Reads back the text built so far, with the tags already removed, so match offsets line
        // up with the builder's positions.
        val plain = toAnnotatedString().text
        // With `only` set to "ta_marbutah", `appendRun` colours only text inside ta_marbutah tags.
        // This pass colours every occurrence of the character regardless of tags.
        TA_MARBUTAH.findAll(plain).forEach {
            // The end is `last + 1` because `addStyle` takes an exclusive end index.
            addStyle(SpanStyle(color = COLOR["ta_marbutah"]!!), it.range.first, it.range.last + 1)
        }
    }
}
/**
 * Matches the character plus any run of following code points in the listed ranges, so the marks
 * written after it share its colour.
 */
private val TA_MARBUTAH = Regex("ة[\\u064B-\\u0652\\u0670\\u06D6-\\u06ED]*")

/** Warna ikut class paling dalam yang mempunyai warna; tiada → tanpa warna. */
private fun AnnotatedString.Builder.appendRun(
    text: String, open: ArrayDeque<String>, only: String?
) {
    // Skips empty runs, such as the gap between two adjacent tags.
    if (text.isEmpty()) return
    // Searches from the innermost open class outward. When `only` is set, other classes are passed
    // over even if they are innermost. Example: stack [madda_normal, ghunnah] with `only` =
    // "madda_normal" gives the madda_normal colour.
    val cls = open.asReversed().firstOrNull {
        COLOR[it] != null && (only == null || only == it)
    }
    // A non-null `cls` already guarantees a `COLOR` entry, so `c` is null only when no open class
    // qualified.
    val c = cls?.let { COLOR[it] }
    // Uncoloured text is appended with no span at all rather than with a default colour.
    if (c != null) withStyle(SpanStyle(color = c)) { append(text) } else append(text)
}

/** Rule unik bagi senarai perkataan, disusun ikut kedudukan. */
fun rulesOf(words: List<Word>): List<RuleNote> {
    // Keyed by title and kept in first-seen order. `sortedBy` is stable, so notes with equal rank
    // keep this order.
    val map = linkedMapOf<String, RuleNote>()
    for (w in words) for (r in wordRules(w)) {
        // Strips the bridge suffix so a bridge note and a normal note for the same rule merge into
        // one. If the bridge note came first, the stored note keeps its bridge explanation but
        // takes the plain title.
        val base = r.name.replace(" (dengan perkataan sebelum)", "")
        // The first note for a title wins, and later duplicates from other words are dropped.
        if (base !in map) map[base] = r.copy(name = base)
    }
    // Tanda waqaf di hadapan, peraturan tajwid mengikuti.
    return map.values.sortedBy { rank(it) }
}

/**
 * Ranks are waqf 0, ta marbutah 1, other rules 2 and mad 3. Waqf notes are recognised by
 * `WAQF_COLOR`, and the other cases by title prefix; every mad title in `RULES` starts with "Mad".
 */
private fun rank(r: RuleNote) = when {
    r.color == WAQF_COLOR -> 0
    r.name.startsWith("Ta marbutah") -> 1
    r.name.startsWith("Mad") -> 3
    else -> 2
}
