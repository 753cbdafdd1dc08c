/*
 * Builds the tajwid reference screen: one scrolling list of colour-rule groups followed by waqf
 * signs, where each row expands to show a condition formula, a description, a note and recited
 * examples. TajwidScreen loads the examples in the background and keeps the single open row key;
 * it passes `open` and `onToggle` down to RuleItem, which draws Formula and one ExampleRow per
 * example. ExampleRow drives the shared reciter with play and stop calls keyed by a per-example
 * id. It reads the reciter's `playing` and `now` flows to show which example and which word are
 * sounding. Waqf signs reuse RuleItem, passing a mark instead of a colour.
 */
package my.jalrora.bacakan.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import my.jalrora.bacakan.audio.Reciter
import my.jalrora.bacakan.data.Example
import my.jalrora.bacakan.data.Examples
import my.jalrora.bacakan.tajwid.COLOR
import my.jalrora.bacakan.tajwid.COND
import my.jalrora.bacakan.tajwid.Cond
import my.jalrora.bacakan.tajwid.IZHAR
import my.jalrora.bacakan.tajwid.RULES
import my.jalrora.bacakan.tajwid.TJ_GROUPS
import my.jalrora.bacakan.tajwid.WAQF
import my.jalrora.bacakan.tajwid.tajweed

/**
 * Held as top-level values so the list items get the same content lambda on every recomposition
 * instead of a new one each time.
 */
private val pageTitleItem: @Composable LazyItemScope.() -> Unit = {
    PageTitle(
        "Tajwid",
        "Rujukan hukum, dengan contoh dari mushaf. Ketik contoh untuk dengar.",
    )
}

private val waqfLabelItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Tanda waqaf", Modifier.padding(horizontal = 20.dp))
}

private val colorNoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Warna mengikut mushaf bertajwid quran.com. Contoh diambil dari seluruh al-Quran, " +
            "mengikut susunan mushaf.",
        modifier = Modifier.padding(20.dp),
        color = C.ink3,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
    )
}

@Composable
fun TajwidScreen(s: AppState) {
    // Examples are loaded once; a failed load leaves them null.
    val examples by produceState<Examples?>(null) {
        // While this is still null, whether loading or after a failure, open rows show neither
        // examples nor the "no example" message, because RuleItem checks `ex != null` for both.
        value = runCatching { s.repo.examples() }.getOrNull()
    }
    // Only one rule is open at a time; kept across configuration changes.
    var openRule by rememberSaveable { mutableStateOf<String?>(null) }

    LazyColumn(Modifier.fillMaxSize().statusBarsPadding()) {
        // Tajwid colour rules.
        item(content = pageTitleItem)
        item(content = colorNoteItem)
        // Group names and rule ids are both used as LazyColumn item keys, and keys must be unique
        // across the whole list, so a group name may not equal any rule id or `w`-prefixed waqf
        // key.
        for ((gname, items) in TJ_GROUPS) {
            item(gname) { SectionLabel(gname, Modifier.padding(horizontal = 20.dp)) }
            for ((id, hint) in items) item(id) {
                // Text comes from RULES first, falling back to IZHAR; `getValue` throws
                // NoSuchElementException if an id listed in TJ_GROUPS is in neither map.
                val (name, desc) = RULES[id] ?: IZHAR.getValue(id)
                // Colour ids and waqf keys share the one `openRule` slot, so opening any row
                // closes whichever row was open before, and tapping the open row sets it back to
                // null.
                RuleItem(
                    s, id, name, hint, desc, color = COLOR[id], mark = null,
                    examples, open = openRule == id,
                    onToggle = { openRule = if (openRule == id) null else id },
                )
            }
        }

        // Waqf signs.
        item(content = waqfLabelItem)
        // Waqf item keys get a `w` prefix so they stay apart from colour-rule keys; a waqf key `x`
        // becomes item key `wx`.
        for ((key, v) in WAQF) item("w$key") {
            val (name, desc) = v
            RuleItem(
                s, id = key,
                name = name.replace("Waqaf: ", "Waqaf "),
                hint = desc.substringBefore('.'),
                desc = desc, color = null, mark = key,
                examples, open = openRule == key,
                onToggle = { openRule = if (openRule == key) null else key },
            )
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

@Composable
private fun RuleItem(
    state: AppState,
    id: String,
    name: String,
    hint: String,
    desc: String,
    color: Color?,
    mark: String?,
    ex: Examples?,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // Animates the chevron between 0 and 90 degrees as the row opens and closes.
    val chev by animateFloatAsState(if (open) 90f else 0f, label = "chev")
    Column(Modifier.padding(horizontal = 20.dp)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle)
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon slot in order of priority: a waqf sign drawn after a tatweel so it sits on a
            // stroke, else a dot filled with the rule colour, else an outlined circle for a rule
            // with no colour.
            Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                when {
                    mark != null -> Text(
                        "ـ$mark", fontFamily = Hafs, fontSize = 34.sp,
                        lineHeight = 34.sp,
                    )
                    color != null -> Box(
                        Modifier.size(12.dp).clip(CircleShape).background(color),
                    )
                    else -> Box(
                        Modifier.size(12.dp)
                            .border(1.5.dp, C.line, CircleShape),
                    )
                }
            }
            Column(Modifier.weight(1f).padding(start = 6.dp)) {
                Text(arText(name), fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
                Text(arText(hint), fontSize = 13.sp, color = C.ink3)
            }
            Icon(
                Ic.chevron, null, Modifier.size(18.dp).rotate(chev),
                tint = C.ink3,
            )
        }

        AnimatedVisibility(open) {
            Column(Modifier.padding(start = 42.dp, bottom = 14.dp)) {
                // Only ids with a COND entry get a formula and a note; the description is always
                // shown.
                COND[id]?.let { Formula(it) }
                Text(arText(desc), fontSize = 14.5.sp, color = C.ink2, lineHeight = 23.sp)
                COND[id]?.note?.let {
                    Text(
                        arText(it), fontSize = 13.sp, color = C.ink3,
                        lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp),
                    )
                }
                // Empty both when examples are not loaded yet and when the loaded set has no entry
                // for this id.
                val rows = ex?.rules?.get(id).orEmpty()
                // Examples loaded but none for this rule: say so plainly.
                if (ex != null && rows.isEmpty()) {
                    // Waqf rows always pass `color = null`, so a waqf sign with no examples gets
                    // the "no special colour" text, not "Tiada contoh.".
                    Text(
                        if (color != null) "Tiada contoh."
                        else "Tiada warna khas dalam mushaf bertajwid; dibaca seperti biasa.",
                        fontSize = 13.sp, color = C.ink3,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // `rows` is non-empty only when `ex` is non-null, so `ex!!` cannot throw here.
                // Each example gets the play id `ex:<id>:<index>`, which the reciter's `playing`
                // flow is compared against.
                rows.forEachIndexed { i, e ->
                    ExampleRow(state, id, e, ex!!, "ex:$id:$i", isWaqf = mark != null)
                }
            }
        }
        HorizontalDivider(color = C.line)
    }
}

@Composable
private fun Formula(c: Cond) {
    // Right-to-left layout, so the first part sits at the right and the "+" signs fall between
    // parts in Arabic reading order.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        FlowRow(
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each part is an Arabic text with a caption beneath; a "+" is drawn before every part
            // except the first.
            c.parts.forEachIndexed { i, (text, sub) ->
                if (i > 0) Text("+", fontSize = 20.sp, color = C.ink3, modifier = Modifier.padding(top = 10.dp))
                Column(Modifier.widthIn(max = 230.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Alternatives separated by " · " are laid out side by side, and a " + "
                        // inside an alternative is widened with extra spaces.
                        text.split(" · ").forEach { f ->
                            Text(
                                f.replace(" + ", "  +  "), fontFamily = Hafs, fontSize = 26.sp,
                                lineHeight = 40.sp,
                            )
                        }
                    }
                    Text(
                        sub, fontSize = 11.5.sp, color = C.ink3,
                        textAlign = TextAlign.Center, lineHeight = 15.sp,
                    )
                }
            }
        }
    }
}

/** One example: play in place, and the word(s) this rule applies to. */
@Composable
private fun ExampleRow(
    state: AppState,
    id: String,
    e: Example,
    ex: Examples,
    pid: String,
    isWaqf: Boolean,
) {
    // `playing` holds the play id of the example now sounding, and `now` holds the item being
    // recited.
    val playing by state.reciter.playing.collectAsState()
    val now by state.reciter.now.collectAsState()
    val on = playing == pid
    // Tapping the row or the button stops this example if it plays, else plays it.
    val toggle = remember(on, state, pid, e, ex) {
        {
            if (on) state.reciter.stop()
            else state.reciter.play(
                pid,
                Reciter.clipsFor(e.items) { k ->
                    val vv = ex.verses.getValue(k); state.repo.audioUrl(vv.au) to vv.seg
                },
            )
        }
    }
    Row(
        Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(C.card).clickable(onClick = toggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlayButton(on, 40.dp, toggle)
        HSpace(10.dp)
        // A label is split at " · " into a bold title and a second line; with no label, the verse
        // reference is shown as the second line.
        Column(Modifier.widthIn(max = 96.dp), horizontalAlignment = Alignment.Start) {
            e.label?.let {
                Text(it.substringBefore(" · "), fontWeight = FontWeight.ExtraBold, fontSize = 12.5.sp)
            }
            Text(
                e.label?.substringAfter(" · ") ?: e.ref,
                fontSize = 11.5.sp, color = C.ink3,
                lineHeight = 15.sp,
            )
        }
        // The example's words, with a verse-end marker wherever the verse changes.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tracks the previous item's verse key so that a verse-end marker is drawn each
                // time the key changes. Items from verses A, A, B give word, word, A's end marker,
                // word, with no marker after the last word.
                var last: String? = null
                // The second argument to `tajweed`: the rule id for colour rows and "-" for waqf
                // rows.
                val only = if (isWaqf) "-" else id
                for (r in e.items) {
                    val vv = ex.verses.getValue(r.k)
                    // Runs before the word lookup, so the marker is still placed even when this
                    // item's word is missing.
                    if (last != null && last != r.k) {
                        Text(ex.verses.getValue(last).end, fontFamily = Hafs, fontSize = 22.sp, modifier = Modifier.padding(top = 8.dp), color = C.ink3)
                    }
                    last = r.k
                    // Highlight the word being recited while this example plays.
                    vv.words[r.p]?.let { w ->
                        Text(
                            tajweed(w.tj, only),
                            fontFamily = Hafs,
                            fontSize = 28.sp,
                            lineHeight = 46.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (on && now == r) C.band else Color.Transparent,
                                ),
                        )
                    }
                }
            }
        }
    }
}
