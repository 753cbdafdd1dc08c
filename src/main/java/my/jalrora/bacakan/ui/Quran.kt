package my.jalrora.bacakan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import java.util.Calendar
import my.jalrora.bacakan.audio.Clip
import my.jalrora.bacakan.audio.Reciter
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Repo

/** Data aya' untuk setiap kunci dalam [sel]; bagi surah hanya NAMA dimuatkan. */
suspend fun load(repo: Repo, sel: List<KP>): Loaded {
    // distinct fetches each verse only once.
    val keys = sel.map { it.k }.distinct()
    val verses = keys.associateWith { repo.verse(it) }
    // toInt throws on a key without a numeric surah prefix; rememberLoaded then yields null.
    val names = keys.map { it.substringBefore(':').toInt() }.distinct()
        .associateWith { repo.surah(it).name }
    return Loaded(verses, names)
}

/** Bungkus [load] sebagai `State`: null semasa memuat atau bila gagal,
 *  diisi bila ia selesai. */
@Composable
fun rememberLoaded(repo: Repo, sel: List<KP>): State<Loaded?> =
    produceState<Loaded?>(initialValue = null, sel) { value = runCatching { load(repo, sel) }.getOrNull() }

/** Fon tiap-tiap muka yang dimuatkan; muka yang gagal dimuat dilangkau. */
@Composable
fun rememberPageFonts(repo: Repo, pages: Set<Int>): State<Map<Int, FontFamily>> =
    produceState(initialValue = emptyMap<Int, FontFamily>(), pages) {
        value = pages.mapNotNull { p -> runCatching { p to repo.pageFont(p) }.getOrNull() }.toMap()
    }

/** Klip audio bagi [words]; aya'nya dicari dari [l]. */
fun clipsOf(repo: Repo, l: Loaded, words: List<KP>): List<Clip> =
    Reciter.clipsFor(words) { key -> l.verses.getValue(key).let { repo.audioUrl(it.au) to it.seg } }

/** Teks dengan bahagian Arab dalam fon hafs (saiz [scale] em), dikurung
 *  isyarat RLI..PDI supaya susunannya tak diterbalik oleh latar bidi. */
fun arText(s: String, scale: Float = 1.2f): AnnotatedString = buildAnnotatedString {
    var i = 0
    ARABIC.findAll(s).forEach { m ->
        append(s.substring(i, m.range.first))
        withStyle(SpanStyle(fontFamily = Hafs, fontSize = scale.em)) { append("\u2067${m.value}\u2069") }
        i = m.range.last + 1
    }
    append(s.substring(i))
}

/** Kelompok hari: "Hari ini" / "Semalam" / "7 hari lepas" / "Lebih awal". */
fun dayGroup(ts: Long, now: Long = System.currentTimeMillis()): String {
    val cal = Calendar.getInstance()
    // nombor hari tempatan sejak epoch, supaya beza hari betul merentas tahun
    fun day(t: Long) = cal.apply { timeInMillis = t }
        .let {
            // floorDiv rounds down for times before the epoch. Adding the zone and DST offsets
            // puts day boundaries at local midnight.
            Math.floorDiv(
                t + it.get(Calendar.ZONE_OFFSET) + it.get(Calendar.DST_OFFSET),
                86_400_000L
            )
        }
    val days = (day(now) - day(ts)).toInt()
    return when {
        // A future ts gives negative days and counts as today.
        days <= 0 -> "Hari ini"
        days == 1 -> "Semalam"
        days < 7 -> "7 hari lepas"
        else -> "Lebih awal"
    }
}

private val BULAN = listOf("Jan", "Feb", "Mac", "Apr", "Mei", "Jun", "Jul", "Ogo", "Sep", "Okt", "Nov", "Dis")
private val HARI = listOf("Ahd", "Isn", "Sel", "Rab", "Kha", "Jum", "Sab")

/** Tanda masa: jam 12j dengan waktu bagi hari ini/semalam, NAMA HARI utk
 *  7 hari, TARIKH utk lebih awal. */
fun whenLabel(ts: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ts }
    // Matches the exact label strings returned by dayGroup. Renaming one there sends it to the
    // date branch.
    return when (dayGroup(ts)) {
        "Hari ini", "Semalam" -> {
            val h = cal.get(Calendar.HOUR_OF_DAY)
            val m = cal.get(Calendar.MINUTE)
            // Maps hour 0 and 12 to 12, e.g. 13 -> 1 and 0 -> 12.
            val h12 = ((h % 12).let { if (it == 0) 12 else it })
            val wak = when (h) {
                in 0..11 -> "pagi"; in 12..13 -> "tengah hari"; in 14..18 -> "petang"; else -> "malam"
            }
            "$h12:${"%02d".format(m)} $wak"
        }
        "7 hari lepas" -> HARI[cal.get(Calendar.DAY_OF_WEEK) - 1]
        else -> "${cal.get(Calendar.DATE)} ${BULAN[cal.get(Calendar.MONTH)]}"
    }
}

/**
 * Each match starts and ends on an Arabic letter, so spaces at the edges stay outside the styled
 * span. A lone letter still matches.
 */
private val ARABIC = Regex("[\u0600-\u06FF](?:[\u0600-\u06FF\\s]*[\u0600-\u06FF])?")
