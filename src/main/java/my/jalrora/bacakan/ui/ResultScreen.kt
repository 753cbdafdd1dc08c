/*
 * Shows the result of a verse lookup: a header, the verses drawn as tappable page glyphs, playback
 * controls, tajweed notes for each chosen word, and translations. ResultScreen waits for the verse
 * data and then keeps the current word selection in selState. AyahFlow reports taps and drags
 * through onTap and onRange, which replace that selection and start audio on state.reciter. The
 * reciter's playing key and now position flow back as state to mark the active play button and the
 * word being recited. WordRules draws the card for one chosen word, and GlyphLine draws words on
 * one unwrapped line with the same page-font fallback as AyahFlow.
 */
package my.jalrora.bacakan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Word
import my.jalrora.bacakan.data.keyOrder
import my.jalrora.bacakan.tajwid.RuleNote
import my.jalrora.bacakan.tajwid.tajweed
import my.jalrora.bacakan.tajwid.wordRules

// ======================================================================
// Skrin keputusan: ayat dipaparkan penuh.
//    - Ketuk   → pilih perkataan itu dan main audionya.
//    - Seret   → lorek beberapa perkataan dan main sambungannya.
// ======================================================================
@Composable
fun ResultScreen(state: AppState, result: Route.Result) {
    // rememberLoaded yields null until the verses for result.sel are ready. In that case the block
    // below draws only the header and a spinner and returns, so nothing after it runs without l.
    val loaded by rememberLoaded(state.repo, result.sel)
    val l = loaded ?: run {
        Column(
            Modifier.fillMaxSize().background(C.paper),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            SubHeader(if (state.tab == Tab.History) "Sejarah" else "Utama", { state.back() })
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.green)
            }
        }
        return
    }

    // Keyed on result, so a new result resets the selection to the words it arrived with. Taps and
    // drags on this screen replace the selection wholesale rather than adding to it.
    var selState by remember(result) { mutableStateOf(result.sel.toSet()) }
    // Verse keys are put in order with keyOrder, which sets the order of glyphs and translations.
    val ayahs = l.verses.keys.sortedWith(::keyOrder)
    // Every position of every verse in key order, marks included. This one list drives the glyph
    // flow, the glyph size choice and the play-all fallback.
    val all = ayahs.flatMap { a -> l.verses.getValue(a).words.map { KP(a, it.p) } }

    // Fon bagi setiap halaman yang dipakai oleh perkataan ayat.
    val pages = all.map { l.word(it).pg }.toSet()
    // A page can be missing from fonts while it loads; AyahFlow then shows those words as Unicode
    // text instead.
    val fonts by rememberPageFonts(state.repo, pages)

    // playing holds the key given to play or playWord ("main", "word" or "w:<kp>" here), and now
    // holds the word being recited. Both redraw the buttons and the highlight as they change.
    val playing by state.reciter.playing.collectAsState()
    val now by state.reciter.now.collectAsState()

    // Selected positions that are real words, in flow order because they are filtered from all.
    // Marks are left out, so they get no tajweed card and no clip.
    val lorek = all.filter { it in selState && l.word(it).isWord }
    // The page line uses the first word of the original lookup, not the current selection, so
    // tapping other words does not change it.
    val pg = l.word(result.sel.first()).pg

    Column(
        Modifier.fillMaxSize().background(C.paper),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        SubHeader(if (state.tab == Tab.History) "Sejarah" else "Utama", { state.back() })

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text(l.ref(result.sel), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Halaman $pg" + if (result.fromPhoto) " · Dari gambar anda" else "",
                color = C.ink3, fontSize = 13.5.sp,
            )
            if (result.guessed) {
                Text(
                    "Tak pasti perkataan mana yang dilorek. Ketik perkataan dalam ayat.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = C.gold, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                )
            }

            VSpace(14.dp)

            // --- Teks ayat. Ketuk = audio perkataan; seret = lorek dan main. ---
            val onTap = remember(l, selState, state) {
                { kp: KP ->
                    selState = setOf(kp)
                    // Audio plays only if the word has an a value; otherwise the tap only changes
                    // the selection. The key "word" differs from the per-card keys "w:<kp>", so no
                    // card button shows as playing for a tapped word.
                    l.word(kp).a?.let { state.reciter.playWord("word", state.repo.audioUrl(it)) }
                    Unit
                }
            }
            // Both callbacks are keyed on selState, so every selection change makes new lambdas.
            // That in turn rebuilds the AyahFlow handler and restarts its pointer input.
            val onRange = remember(l, selState, state) {
                { range: List<KP> ->
                    selState = range.toSet()
                    // A drag replaces the selection with the dragged range and plays its clips,
                    // three times over when repeat is on.
                    state.reciter.play("main", clipsOf(state.repo, l, range), if (state.repeat) 3 else 1)
                    Unit
                }
            }
            // Saiz glif mengecil ikut bilangan perkataan.
            val glyphSize = when {
                // For example, a passage of 20 positions is past 14 but within 28, so it gets
                // 34.sp. Marks count too, because all is not filtered.
                all.size <= 14 -> 40.sp
                all.size <= 28 -> 34.sp
                all.size <= 48 -> 30.sp
                else -> 26.sp
            }
            AyahFlow(
                all = all,
                word = l::word,
                fonts = fonts,
                sel = selState,
                now = now,
                fontSize = glyphSize,
                onTap = onTap,
                onRange = onRange,
            )

            VSpace(18.dp)

            // --- Butang main ayat atau lorekan ---
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keyed on playing so the lambda sees the current state: a second press while
                // "main" plays stops it instead of restarting it.
                val onPlay = remember(state, l, lorek, playing, all) {
                    {
                        if (playing == "main") state.reciter.stop()
                        else {
                            // With nothing selected, the whole passage without its marks is
                            // played, which matches the "Mainkan ayat" label below.
                            val range = lorek.ifEmpty { all.filter { l.word(it).isWord } }
                            state.reciter.play("main", clipsOf(state.repo, l, range), if (state.repeat) 3 else 1)
                        }
                    }
                }
                PlayButton(playing == "main", 72.dp, onPlay)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        if (lorek.isEmpty()) "Mainkan ayat" else "Mainkan lorekan",
                        fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    Text("Ketik satu perkataan, atau seret untuk beberapa",
                        color = C.ink3, fontSize = 12.5.sp)
                }
            }

            VSpace(12.dp)

            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Speed goes through state.changeSpeed. repeat is only a flag, read when play is
                // called above and passed as a count of 3 or 1.
                Segmented(SPEEDS, state.speed) { state.changeSpeed(it) }
                Box(
                    Modifier.clip(CircleShape)
                        .background(if (state.repeat) C.green else C.paper2)
                        .clickable { state.repeat = !state.repeat }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "Ulang 3×",
                        color = if (state.repeat) Color.White else C.ink2,
                        fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // --- Hukum tajwid ikut PERKATAAN ---
            SectionLabel("Hukum tajwid")
            if (lorek.isEmpty()) {
                Text("Ketik atau lorek perkataan dalam ayat di atas.",
                    color = C.ink3, fontSize = 14.sp)
            }
            // One card per selected word, in flow order. Each card uses its own clip key "w:<kp>",
            // so only the card being heard shows as playing.
            lorek.forEach { kp ->
                val w = l.word(kp)
                // Keyed on playing, like onPlay, so pressing the card that is playing stops it.
                val onPlayWord = remember(kp, state, l, playing) {
                    {
                        if (playing == "w:$kp") state.reciter.stop()
                        else l.word(kp).a?.let { audio ->
                            state.reciter.playWord("w:$kp", state.repo.audioUrl(audio))
                        }
                        Unit
                    }
                }
                WordRules(state, w, playing == "w:$kp", onPlayWord)
            }

            // --- Terjemahan, ayat demi ayat ---
            SectionLabel("Terjemahan")
            // Translations follow the same keyOrder as the glyphs: one paragraph per verse,
            // prefixed with its key.
            ayahs.forEach { a ->
                Text(
                    arText("$a  " + l.verses.getValue(a).tr),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = C.ink2, fontSize = 14.5.sp, lineHeight = 22.sp,
                )
            }
            Text("Terjemahan Abdullah Muhammad Basmeih",
                color = C.ink3, fontSize = 12.sp)

            VSpace(28.dp)
        }
        // Sits outside the scrolling column and takes up the navigation bar's height, keeping the
        // content above it.
        Box(Modifier.navigationBarsPadding())
    }
}

// ======================================================================
// Ayat penuh sebagai glif; ketuk atau seret untuk memilih perkataan.
// ======================================================================
@Composable
fun AyahFlow(
    all: List<KP>,
    word: (KP) -> Word,
    fonts: Map<Int, FontFamily>,
    sel: Set<KP>,
    now: KP?,
    fontSize: TextUnit,
    onTap: (KP) -> Unit,
    onRange: (List<KP>) -> Unit,
) {
    // Bounds of each position's box within the flow, which AyahFlowHandler uses to map a pointer
    // to a word. Keyed on all, so a new passage starts with an empty map.
    val rects = remember(all) { mutableStateMapOf<KP, Rect>() }
    // Only real words go to the handler, so taps and drags can land only on words, never on marks.
    val words = all.filter { word(it).isWord }
    // Tanda di antara dua perkataan terpilih turut dilorek.
    val marked = all.filterIndexed { i, kp ->
        kp in sel || (!word(kp).isWord && all.getOrNull(i - 1) in sel && all.getOrNull(i + 1) in sel)
    }.toSet()
    // drag holds the range being dragged while a gesture is in progress, and is null otherwise.
    val drag = remember { mutableStateOf<List<KP>?>(null) }
    // Rebuilt on the same keys as the pointerInput below, so the running gesture always calls the
    // current onTap and onRange.
    val handler = remember(all, onTap, onRange) { AyahFlowHandler(words, onRange, onTap, rects, word, drag) }
    // A drag preview takes the place of the committed selection. For example, with all = [w1,
    // mark, w2] and sel = {w1, w2}, marked is all three, but during a drag only the dragged range
    // is banded.
    val shown = drag.value?.toSet() ?: marked

    // Right-to-left layout makes the flow start at the right edge and wrap leftward, as the Arabic
    // reads.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // pointerInput comes after the padding, so its pointer positions share the frame of the
        // child bounds recorded in rects.
        FlowRow(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(C.card)
                .padding(horizontal = 12.dp, vertical = 14.dp)
                // One gesture at a time: a tap on a word, or a drag across words (AyahFlowHandler).
                .pointerInput(all, onTap, onRange, block = handler),
            horizontalArrangement = Arrangement.Start,
        ) {
            for (kp in all) {
                val w = word(kp)
                val f = fonts[w.pg]
                // onGloballyPositioned comes before the padding modifier, so each recorded rect
                // includes the 3dp side padding.
                Box(
                    Modifier
                        .onGloballyPositioned { rects[kp] = it.boundsInParent() }
                        .drawBehind {
                            if (kp in shown) {
                                // The band covers the middle 60% of the box height, from 20% to
                                // 80%. For example, a 70px box gets a band from y = 14 to y = 56.
                                drawRect(
                                    C.band,
                                    Offset(0f, size.height * 0.2f),
                                    Size(size.width, size.height * 0.6f),
                                )
                            }
                            // Drawn after the band, so the rounded fill of the word being recited
                            // sits over any highlight.
                            if (kp == now) {
                                drawRoundRect(C.now, cornerRadius = CornerRadius(8.dp.toPx()))
                            }
                        }
                        .padding(horizontal = 3.dp),
                ) {
                    // Without the page font, the word's Unicode text is shown in Hafs at 80% of
                    // the size and in a lighter ink; the line height stays the same, so rows keep
                    // one height.
                    if (f != null) {
                        Text(
                            w.g, color = C.ink, fontSize = fontSize, fontFamily = f,
                            lineHeight = fontSize * 1.75f,
                        )
                    } else {
                        Text(
                            w.u, color = C.ink3, fontSize = fontSize * 0.8f, fontFamily = Hafs,
                            lineHeight = fontSize * 1.75f,
                        )
                    }
                }
            }
        }
    }
}

// ---------------- Dengar + nota, ikut perkataan ----------------
@Composable
private fun WordRules(state: AppState, w: Word, playing: Boolean, onPlay: () -> Unit) {
    // Rules come from the word itself. An empty list shows the plain-reading message below instead
    // of dots.
    val rules: List<RuleNote> = wordRules(w)
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlayButton(playing, 36.dp, onPlay)
            // tajweed colours the word's tj text. It takes the remaining width and aligns to the
            // end, away from the play button.
            Text(
                tajweed(w.tj),
                modifier = Modifier.weight(1f),
                fontFamily = Hafs, fontSize = 36.sp, lineHeight = 56.sp,
                textAlign = TextAlign.End,
            )
        }
        if (rules.isEmpty()) {
            Text("Tiada hukum khas. Baca seperti tertulis.", color = C.ink3, fontSize = 14.sp)
        }
        rules.forEach { r ->
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                // A dot in the rule's colour, pushed 5dp down to sit level with the first line of
                // the rule name.
                Box(Modifier.padding(top = 5.dp).size(10.dp).clip(CircleShape).background(r.color))
                HSpace(10.dp)
                Column {
                    Text(r.name, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        arText(r.text),
                        color = C.ink2, fontSize = 14.sp, lineHeight = 21.sp,
                    )
                }
            }
        }
    }
}

// ---------------- Satu baris glif perkataan ----------------
@Composable
fun GlyphLine(words: List<Word>, fonts: Map<Int, FontFamily>, size: TextUnit,
              modifier: Modifier = Modifier) {
    // Unlike AyahFlow, this uses a plain Row with one line per word and no wrapping or gestures,
    // so words that do not fit stay on the same line.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            for (w in words) {
                // Same fallback as AyahFlow: page glyphs when the page font is present, otherwise
                // Unicode text in Hafs at 80% size.
                val f = fonts[w.pg]
                if (f != null) {
                    // Fon halaman ada: guna glif halaman itu.
                    Text(
                        w.g,
                        fontSize = size, fontFamily = f,
                        maxLines = 1,
                    )
                } else {
                    Text(
                        w.u,
                        fontSize = size * 0.8f, fontFamily = Hafs, maxLines = 1,
                    )
                }
            }
        }
    }
}
