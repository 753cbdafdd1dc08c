/*
 * Shared Compose building blocks for the app's screens: a bottom tab bar driven by AppState, text
 * helpers for titles and labels, round buttons and a segmented picker. None of these composables
 * keep state of their own. Each reads what it shows from its parameters or from AppState, and
 * reports taps back through callbacks or AppState.go, so the caller owns every value on screen.
 * The tab bar hands Route.Tabs or Route.Camera to AppState.go. SPEEDS is a ready-made options list
 * in the shape Segmented expects.
 */
package my.jalrora.bacakan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- Tab bar ----------

@Composable
fun TabBar(s: AppState) {
    // A divider sits on top, then a 64dp row placed above the navigation bar inset. The four
    // weighted TabItems and the weighted camera slot each get one fifth of the width, and the
    // camera slot is in the middle.
    Column(Modifier.background(C.paper)) {
        HorizontalDivider(color = C.line)
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().height(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabItem(s, Tab.Home, Ic.home, "Utama")
            TabItem(s, Tab.History, Ic.history, "Sejarah")
            // Central camera button
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The modifier order matters here. The shadow comes first, then the clip, so the
                // background and the clickable ripple are circular. The border is drawn last, so
                // its 4dp ring lies over the circle's edge. The -14dp offset lifts the 62dp circle
                // so that it juts above the row.
                Box(
                    Modifier
                        .offset(y = (-14).dp)
                        .size(62.dp)
                        .shadow(10.dp, CircleShape)
                        .clip(CircleShape)
                        .background(C.green)
                        .border(4.dp, C.paper, CircleShape)
                        .clickable { s.go(Route.Camera) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.camera, "Ambil gambar", Modifier.size(28.dp), tint = Color.White)
                }
            }
            TabItem(s, Tab.Tajwid, Ic.book, "Tajwid")
            TabItem(s, Tab.Settings, Ic.sliders, "Tetapan")
        }
    }
}

@Composable
private fun RowScope.TabItem(
    state: AppState, tab: Tab, vector: ImageVector, label: String,
) {
    // The tab held in AppState is compared with this item's tab. The result sets the colour and
    // weight and also blocks navigation.
    val selected = state.tab == tab
    Column(
        Modifier
            .weight(1f)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // A tap on the already-selected tab does nothing, so go is not called for the
                // current tab.
                if (!selected) state.go(Route.Tabs(tab))
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(vector, label, Modifier.size(24.dp), tint = if (selected) C.green else C.ink3)
        Text(
            label,
            color = if (selected) C.green else C.ink3,
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

// ---------- Text helpers ----------

@Composable
fun Logo(size: Dp = 46.dp, modifier: Modifier = Modifier) {
    // Every measure scales from size. With the default 46dp, the first text is 46sp with a 57.5sp
    // line height, the gap is about 7.67dp, and the caption is about 10.95sp (46 / 4.2).
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "\u0628\u0627\u0686\u0627\u06a9\u0646", color = C.green,
            fontSize = size.value.sp, fontWeight = FontWeight.Bold,
            fontFamily = ReemKufi, lineHeight = (size.value * 1.25f).sp,
        )
        Spacer(Modifier.height(size / 6))
        Text(
            "BACAKAN UNTUK SAYA",
            color = C.green, fontSize = (size.value / 4.2f).sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 2.4.sp,
        )
    }
}

@Composable
fun PageTitle(title: String, sub: String? = null) {
    Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp)) {
        Text(title, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)
        // The subtitle is skipped only for null. An empty string still adds the padded Text.
        if (sub != null) {
            Text(sub, color = C.ink2, fontSize = 14.5.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
fun SubHeader(back: String, onBack: () -> Unit, dark: Boolean = false) {
    // The first padding lies outside the clip and the second inside it. As a result, the 6dp/8dp
    // outer margin can't be tapped, while the round ripple covers the icon, the text and an extra
    // 8dp.
    Row(
        Modifier
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .clip(CircleShape)
            .clickable(onClick = onBack)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // dark switches both the icon and the text to white. The icon has no content description,
        // so screen readers announce only the text beside it.
        Icon(Ic.back, null, Modifier.size(20.dp), tint = if (dark) Color.White else C.green)
        Text(back, color = if (dark) Color.White else C.green, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased when drawn, so callers may pass any case.
    Text(
        text.uppercase(),
        modifier = modifier.padding(top = 22.dp, bottom = 6.dp),
        color = C.ink3,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.6.sp,
    )
}

@Composable
fun PlayButton(playing: Boolean, size: Dp = 44.dp, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(C.green).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is always half the button, so the default 44dp gives 22dp. playing swaps both
        // the icon and its description.
        Icon(
            if (playing) Ic.stop else Ic.play, if (playing) "Henti" else "Main",
            Modifier.size(size * 0.5f), tint = Color.White,
        )
    }
}

// ---------- Buttons ----------

@Composable
fun GreenButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The caller's modifier is applied first, so its size and padding sit outside the clip. When
    // disabled, the button is still drawn at 35% alpha and ignores taps.
    Box(
        modifier
            .height(52.dp)
            .clip(CircleShape)
            .background(if (enabled) C.green else C.green.copy(alpha = 0.35f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

// ---------- Segmented (speed) control ----------

@Composable
fun Segmented(options: List<Pair<String, Float>>, value: Float, onPick: (Float) -> Unit) {
    Row(
        Modifier.clip(CircleShape).background(C.paper2).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection uses exact Float equality. value must match an option's float exactly, for
        // example 0.75f, or no segment is highlighted, and duplicate values highlight every match.
        // A tap on the selected segment still calls onPick.
        options.forEach { (label, v) ->
            val sel = v == value
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(if (sel) Color.White else Color.Transparent)
                    .clickable { onPick(v) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text(label, color = if (sel) C.ink else C.ink3, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Label-to-value pairs for Segmented: "100%" maps to 1f and "50%" to 0.5f.
 */
val SPEEDS = listOf("100%" to 1f, "75%" to 0.75f, "50%" to 0.5f)

/**
 * Shorthand for fixed vertical and horizontal gaps.
 */
@Composable fun VSpace(h: Dp) = Spacer(Modifier.height(h))
@Composable fun HSpace(w: Dp) = Spacer(Modifier.width(w))
