/*
 * Shows the saved snaps as a history list that can be filtered by tajwid rule. The snap list is
 * collected from the store, and each snap's rule notes are worked out in a produceState that
 * reruns whenever that list changes. The chip index picks a predicate from FILTERS that narrows
 * the list. The result is laid out with a day header wherever the day label changes. Each row can
 * be swiped from end to start to delete the snap through the app scope, and a tap opens that
 * snap's result route. Thumbnails decode the stored photo off the main thread and draw the
 * selected words while no bitmap is available.
 */
package my.jalrora.bacakan.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import my.jalrora.bacakan.data.Snap
import my.jalrora.bacakan.tajwid.RuleNote
import my.jalrora.bacakan.tajwid.WAQF_COLOR
import my.jalrora.bacakan.tajwid.rulesOf

// Filter chips: label and the rule predicate (null shows every snap)
private val FILTERS: List<Pair<String, ((RuleNote) -> Boolean)?>> = listOf(
    "Semua" to null,
    "Iqlab" to { r: RuleNote -> r.name == "Iqlab" },
    "Ta marbutah" to { r: RuleNote -> r.name.startsWith("Ta marbutah") },
    "Waqaf" to { r: RuleNote -> r.color == WAQF_COLOR },
    "Ikhfa'" to { r: RuleNote -> r.name.startsWith("Ikhfa'") },
    "Mad" to { r: RuleNote -> r.name.startsWith("Mad") },
)

@Composable
fun HistoryScreen(s: AppState) {
    val snaps by s.store.snaps.collectAsState()
    // Index into FILTERS. It starts at 0, the "Semua" chip, whose null predicate lets every snap
    // through.
    var filter by remember { mutableIntStateOf(0) }

    // Tajwid rules per snap, keyed by snap id; a snap that fails to load gets none.
    val rules by produceState(emptyMap<String, List<RuleNote>>(), snaps) {
        // The whole map is rebuilt for every snap whenever the snap list changes. Until that
        // finishes, the map is still the empty initial value.
        value = snaps.associate { snap ->
            snap.id to runCatching {
                val page = load(s.repo, snap.sel)
                rulesOf(snap.sel.map { page.word(it) })
            }.getOrDefault(emptyList())
        }
    }

    // A missing entry becomes an empty list, so any predicate finds nothing. While rules are still
    // loading, or for a snap whose load failed, a rule chip hides the snap; only "Semua" shows it.
    val filtered = snaps.filter { snap ->
        val pred = FILTERS[filter].second ?: return@filter true
        rules[snap.id].orEmpty().any(pred)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        PageTitle(
            "Sejarah",
            "Imbasan anda tersimpan dalam telefon ini sahaja.",
        )

        Row(Modifier.horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FILTERS.forEachIndexed { i, (label, _) ->
                val sel = i == filter
                Text(
                    label,
                    Modifier.clip(CircleShape)
                        .background(if (sel) C.green else C.paper2)
                        .clickable { filter = i }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (sel) Color.White else C.ink2,
                    fontSize = 13.5.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // The message separates two cases: nothing has been saved at all, or saved snaps exist but
        // none match the chosen rule.
        if (filtered.isEmpty()) {
            Text(
                if (snaps.isEmpty()) "Belum ada imbasan. Ambil gambar muka surat mushaf untuk mula."
                else "Tiada imbasan untuk hukum ini.",
                Modifier.padding(20.dp),
                color = C.ink3, fontSize = 14.5.sp
            )
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                // Tracks the label of the previous row while items are added. A header is emitted
                // only when the label differs from the one before, so snaps from the same day
                // share a header only if they sit next to each other in the list. For example,
                // labels A, A, B give header A, two rows, header B, one row.
                var lastGroup: String? = null
                for (snap in filtered) {
                    val group = dayGroup(snap.ts)
                    if (group != lastGroup) {
                        // The snap id is added to the header key because the same day label can
                        // start more than one run, and lazy list keys must be unique. The "g:"
                        // prefix keeps a header key from matching a row key, which is the bare
                        // snap id.
                        item(key = "g:$group:${snap.id}") { SectionLabel(group) }
                        lastGroup = group
                    }
                    // Keying by snap id keeps each row's remembered state, including its swipe
                    // state, with its snap even when the filter or the list changes.
                    item(key = snap.id) {
                        SnapRow(s, snap, rules[snap.id].orEmpty())
                    }
                }
            }
        }
    }
}

@Composable
private fun SnapRow(state: AppState, snap: Snap, list: List<RuleNote>) {
    val dismiss = rememberSwipeToDismissBoxState()
    // The list restores a row's saved state by its key, so a snap put back by "Batal" would come
    // back swiped away; a row that enters the list always starts settled.
    LaunchedEffect(dismiss) { dismiss.snapTo(SwipeToDismissBoxValue.Settled) }

    SwipeToDismissBox(
        state = dismiss,
        // Swipe background with the danger color band
        backgroundContent = {
            Row(
                Modifier.fillMaxSize()
                    .background(C.danger.copy(alpha = 0.15f))
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("PADAM", color = C.danger, fontWeight = FontWeight.Bold)
            }
        },
        enableDismissFromStartToEnd = false,
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                // The delete runs in the app's scope: the row leaves the composition once its snap is
                // removed, and the snackbar's undo must outlive it.
                state.scope.launch { deleteSnap(state, snap) }
            }
        }
    ) {
        // While the page data is still loading this is null, and the title shows "…" in its place.
        val loaded by rememberLoaded(state.repo, snap.sel)
        Column(Modifier.background(C.paper)) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable {
                        // Tapping the row opens the result route for exactly this snap's word
                        // selection.
                        state.go(Route.Result(snap.sel, false))
                    }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Thumb(state, snap)
                HSpace(12.dp)
                Column(Modifier.weight(1f)) {
                    Text(loaded?.ref(snap.sel) ?: "…", fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A snap with no rule notes shows this fixed line in place of rule names.
                        if (list.isEmpty())
                            Text("Baca seperti tertulis", color = C.ink3, fontSize = 13.sp)
                        // At most two rules are shown. Each name has everything from its first "
                        // (" through its last ")" removed, so a name like "Mad (x)" appears as
                        // "Mad".
                        list.take(2).forEachIndexed { j, r ->
                            // Separator before each item after the first
                            if (j > 0) Text(" · ", color = C.ink3, fontSize = 13.sp)
                            // A small dot in the rule's own color comes before its name.
                            Box(Modifier.size(8.dp).clip(CircleShape).background(r.color))
                            Text(
                                " " + r.name.replace(Regex(" \\(.*\\)"), ""),
                                color = C.ink2, fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The snap's timestamp is formatted here as a short label, aligned to the right
                // end of the row.
                Text(whenLabel(snap.ts), color = C.ink3, fontSize = 12.5.sp)
            }
            HorizontalDivider(color = C.line)
        }
    }
}

@Composable
private fun Thumb(state: AppState, snap: Snap) {
    // The real photo if it still exists, otherwise the mushaf words
    val photo by produceState<Bitmap?>(null, snap.photo) {
        // Decoding runs on the IO dispatcher so the main thread is not blocked. A snap without a
        // photo path stays null, which selects the word fallback below.
        value = snap.photo?.let { withContext(Dispatchers.IO) { decodeThumb(it) } }
    }

    Box(
        Modifier.size(width = 72.dp, height = 54.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(C.card),
        contentAlignment = Alignment.Center
    ) {
        // The delegated property is copied to a local value so the null check can smart-cast it.
        val bmp = photo
        if (bmp != null) {
            Image(
                bmp.asImageBitmap(), null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            val loaded by rememberLoaded(state.repo, snap.sel)
            // Until the page data loads, the box shows only its card background.
            val l = loaded ?: return@Box
            val words = snap.sel.map { l.word(it) }
            // Fonts are requested for each distinct page that the selected words come from, so
            // words from several pages can all be drawn.
            GlyphLine(
                words, rememberPageFonts(state.repo, words.map { it.pg }.toSet()).value,
                20.sp,
                Modifier.height(40.dp)
            )
        }
    }
}
