/*
 * Shows a full-screen introduction that moves from a title pane to a how-to pane and then closes.
 * IntroScreen holds which pane is visible and the "don't show again" choice. Back and the Mula
 * button both run the same remembered close action. The how-to pane hosts Demo, whose endless
 * coroutine moves five 0..1 animations through a fixed timeline and reports the current step, so
 * the step bars and caption follow the animation. drawHighlight paints over the demo text using
 * the text layout that Demo captures from onTextLayout.
 */
package my.jalrora.bacakan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import my.jalrora.bacakan.tajwid.COLOR
import my.jalrora.bacakan.tajwid.RULES
import kotlin.math.max
import kotlin.math.min

/**
 * Intro screen: a title pane, then a how-to pane with a looping demo.
 * Back closes it, and taps on the background go nowhere.
 */

private const val DEMO_LINES =
    "\u0641\u0650\u064a \u0642\u064f\u0644\u064f\u0648\u0628\u0650\u0647\u0650\u0645 \u0645\u064e\u0651\u0631\u064e\u0636\u065e \u0641\u064e\u0632\u064e\u0627\u062f\u064e\u0647\u064f\u0645\u064f \u0671\u0644\u0644\u064e\u0651\u0647\u064f \u0645\u064e\u0631\u064e\u0636\u0657\u0627\u06d6\n" +
    "\u0648\u064e\u0644\u064e\u0647\u064f\u0645\u06e1 \u0639\u064e\u0630\u064e\u0627\u0628\u064c \u0623\u064e\u0644\u0650\u064a\u0645\u064f\u06e2 \u0628\u0650\u0645\u064e\u0627 \u0643\u064e\u0627\u0646\u064f\u0648\u0627\u0652 \u064a\u064e\u0643\u06e1\u0630\u0650\u0628\u064f\u0648\u0646\u064e\n" +
    "\u0648\u064e\u0625\u0650\u0630\u064e\u0627 \u0642\u0650\u064a\u0644\u064e \u0644\u064e\u0647\u064f\u0645\u06e1 \u0644\u064e\u0627 \u062a\u064f\u0641\u06e1\u0633\u0650\u062f\u064f\u0648\u0627\u0652 \u0641\u0650\u064a \u0671\u0644\u06e1\u0623\u064e\u0631\u06e1\u0636\u0650"
/**
 * drawHighlight finds this word's characters by looking it up in DEMO_LINES, so it must occur
 * there.
 */
private const val DEMO_WORD = "\u0623\u064e\u0644\u0650\u064a\u0645\u064f\u06e2"
/**
 * STEPS and CAPS are read by the same step index, and Demo only reports steps 0, 1 and 2. Both
 * lists must therefore keep at least three entries, or CAPS[step] goes out of range.
 */
private val STEPS = listOf("Halakan", "Lorek", "Dengar")
private val CAPS = listOf(
    "Halakan kamera ke muka surat mushaf yang anda sedang baca.",
    "Lorek perkataan yang anda tersekat. BACAKAN baca baris di sekitarnya untuk cari ayat.",
    "Dengar bacaannya, perlahankan jika perlu, dan lihat hukum tajwidnya.",
)

@Composable
fun IntroScreen(s: AppState, startWithHow: Boolean) {
    // remember has no key, so startWithHow is read only on first composition; changing it later
    // does not switch panes.
    var showHow by remember { mutableStateOf(startWithHow) }
    // The choice is kept as a MutableState object rather than a plain Boolean. The close action,
    // remembered on s alone, then reads the current tick at call time instead of the value it
    // captured when it was built.
    val hideState = remember { mutableStateOf(false) }
    var hideChecked by hideState
    // Keyed on s, so a new AppState builds a new action; this one action serves both BackHandler
    // and the Mula button.
    val close = remember(s) { IntroScreenCloseAction(s, hideState) }
    BackHandler(onBack = close)

    // With indication = null and an empty onClick, background taps are consumed without a ripple
    // and never reach content underneath.
    val tap = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(C.paper)
            // swallows taps on the background
            .clickable(interactionSource = tap, indication = null) {},
    ) {
        // The only writer of showHow sets it to true, so this transition only runs forward. The
        // new pane slides in from a third of the width on the right while the old one slides a
        // third to the left, both fading.
        AnimatedContent(
            targetState = showHow,
            transitionSpec = {
                (slideInHorizontally { it / 3 } + fadeIn()) togetherWith
                    (slideOutHorizontally { -it / 3 } + fadeOut())
            },
            label = "intro",
        ) { how ->
            if (!how) TitlePane(onNext = { showHow = true }) else HowPane(
                hide = hideChecked,
                onHide = { hideChecked = it },
                onGo = close,
            )
        }
    }
}

/**
 * The stored introHidden flag is written only when the box is ticked. Leaving it unticked never
 * resets an earlier true.
 */
internal fun close(s: AppState, hide: MutableState<Boolean>) {
    if (hide.value) s.store.introHidden = true
    s.intro = null
}

@Composable
private fun TitlePane(onNext: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "\u0628\u0650\u0633\u06e1\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u06e1\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650",
                fontFamily = Hafs, fontSize = 30.sp, lineHeight = 48.sp,
            )
            VSpace(44.dp)
            Logo(84.dp)
            VSpace(30.dp)
            Text(
                "Tersekat pada satu perkataan semasa membaca mushaf? Ambil gambar, lorek, dan dengar bacaannya.",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = C.ink2, fontSize = 15.5.sp,
                textAlign = TextAlign.Center, lineHeight = 23.sp,
            )
        }
        GreenButton("Seterusnya", Modifier.fillMaxWidth(), onClick = onNext)
    }
}

@Composable
private fun HowPane(hide: Boolean, onHide: (Boolean) -> Unit, onGo: () -> Unit) {
    // Demo sets this step through onStep, so the bars and caption below change in time with the
    // animation, not by user input.
    var step by remember { mutableIntStateOf(0) }
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "BACAKAN", color = C.green, fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 2.4.sp,
        )
        Text("Cara guna", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        VSpace(14.dp)

        Demo(
            Modifier.weight(1f).fillMaxWidth().heightIn(min = 250.dp),
            onStep = { step = it },
        )

        VSpace(14.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            STEPS.forEachIndexed { i, s ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    // size(4.dp) comes after fillMaxWidth, so the width is already fixed to the
                    // full column and only the height becomes 4dp. The result is a full-width bar
                    // with round ends. Bars up to and including the current step are green, so
                    // progress builds from left to right.
                    Box(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp).size(4.dp).clip(CircleShape)
                            .background(if (i <= step) C.green else C.line),
                    )
                    // Only the current step's label gets the dark colour; steps already passed
                    // keep the faint one.
                    Text(
                        "${i + 1}. $s",
                        color = if (i == step) C.ink else C.ink3,
                        fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        Text(
            CAPS[step],
            modifier = Modifier.padding(top = 8.dp).heightIn(min = 44.dp),
            color = C.ink2, fontSize = 14.5.sp, lineHeight = 21.sp,
        )

        VSpace(10.dp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole row toggles the choice, not just the small box, which gives a larger touch
            // target.
            Row(
                Modifier.weight(1f).clickable { onHide(!hide) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                        .background(if (hide) C.green else Color.Transparent)
                        .border(2.dp, if (hide) C.green else C.ink3, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) { if (hide) Text("✓", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                HSpace(10.dp)
                Text("Jangan papar lagi", fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            }
            GreenButton("Mula", onClick = onGo)
        }
    }
}

/** The looping demo: aim, capture flash, mark the word, find the lines, result. */
@Composable
private fun Demo(modifier: Modifier, onStep: (Int) -> Unit) {
    // Each Animatable runs from 0 to 1 and drives one phase of the demo. The reticle reads
    // corners, the overlay reads flash, the marker band reads ink, the dashed frame reads seek,
    // and the result card reads res.
    val corners = remember { Animatable(0f) }
    val flash = remember { Animatable(0f) }
    val ink = remember { Animatable(0f) }
    val seek = remember { Animatable(0f) }
    val res = remember { Animatable(0f) }
    // Stays null until the first text layout, and drawHighlight draws nothing while it is null.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }

    // Keyed on Unit, so the loop starts once and runs until Demo leaves composition, which cancels
    // it. One pass lasts about 9.35 s: 900 + 350 + 120 + 380 + 250 + 1300 + 200 + 500 + 700 + 400
    // + 450 + 3800 ms.
    LaunchedEffect(Unit) {
        while (true) {
            // Snapping every value back to 0 restarts all visuals together. Putting res back to 0
            // also triggers the card's exit animation.
            listOf(corners, flash, ink, seek, res).forEach { it.snapTo(0f) }
            onStep(0)
            corners.animateTo(1f, tween(900))
            delay(350)
            // The flash rises to full white in 120 ms and fades out over 380 ms.
            flash.animateTo(1f, tween(120)); flash.animateTo(0f, tween(380))
            onStep(1)
            delay(250)
            ink.animateTo(1f, tween(1300))
            delay(200)
            seek.animateTo(1f, tween(500))
            delay(700)
            // Pulling seek back to 0.30 leaves the frame partway open. For example, with a line
            // top of 100 px and the top of the line above at 60 px, the frame's top settles at 100
            // + (60 − 100) × 0.3 = 88 px.
            seek.animateTo(0.30f, tween(400))
            onStep(2)
            res.animateTo(1f, tween(450))
            delay(3800)
        }
    }

    BoxWithConstraints(
        modifier.clip(RoundedCornerShape(22.dp)).background(C.camera),
    ) {
        // mushaf page
        Box(
            Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 18.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color(0xFFFBF6EA))
                .padding(horizontal = 12.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Right-to-left direction lets the Arabic lines lay out and break correctly. It also
            // sets the coordinates that drawHighlight's leftward band relies on.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                Text(
                    DEMO_LINES,
                    modifier = Modifier.fillMaxWidth().drawWithContent {
                        // drawHighlight calls drawContent itself, between the band and the frame.
                        // The band therefore sits under the glyphs and the frame sits over them.
                        drawHighlight(ink, seek, layout)
                    },
                    color = C.ink, fontSize = 19.sp, fontFamily = Hafs,
                    textAlign = TextAlign.Center, lineHeight = 38.sp,
                    onTextLayout = { layout = it },
                )
            }
        }

        // scanner reticle that closes in
        Box(
            Modifier.fillMaxSize().padding(10.dp).drawWithContent {
                val c = corners.value
                // The reticle is hidden once res passes 0.5, so it disappears while the result
                // card slides in.
                if (c > 0f && res.value <= 0.5f) {
                    // The inset shrinks from 24 dp at c = 0 to 0 at c = 1, with alpha rising
                    // alongside. For example, at c = 0.5 each corner sits 12 dp in at half
                    // opacity.
                    val inset = (1 - c) * 24.dp.toPx()
                    val len = 26.dp.toPx()
                    val col = Color.White.copy(alpha = c)
                    val r = Rect(inset, inset, size.width - inset, size.height - inset)
                    val s = 3.dp.toPx()
                    // Each call draws one L-shaped corner: a horizontal arm along dx and a
                    // vertical arm along dy. The signs below point every arm inward from its
                    // corner of r.
                    fun arm(x: Float, y: Float, dx: Int, dy: Int) {
                        drawLine(col, Offset(x, y), Offset(x + dx * len, y), s)
                        drawLine(col, Offset(x, y), Offset(x, y + dy * len), s)
                    }
                    arm(r.left, r.top, 1, 1)
                    arm(r.right, r.top, -1, 1)
                    arm(r.left, r.bottom, 1, -1)
                    arm(r.right, r.bottom, -1, -1)
                }
            },
        )

        // the flick — white flash + a card rising from below
        if (flash.value > 0f) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = flash.value)))
        // Shown whenever res is above 0, so the card stays up through the 3800 ms hold. It slides
        // in from a full card height below and exits when res is snapped back to 0.
        AnimatedVisibility(
            visible = res.value > 0f, modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // The result: the marked word, the rule it carries, and its recitation.
            Row(
                Modifier.padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.paper)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Display only: the button is never in the playing state and its click does
                // nothing.
                PlayButton(playing = false, size = 36.dp) {}
                HSpace(10.dp)
                // getValue throws if either map lacks the key, so both RULES and COLOR must hold
                // an "iqlab" entry.
                Text(
                    RULES.getValue("iqlab").first, Modifier.weight(1f), color = COLOR.getValue("iqlab"),
                    fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                )
                Text(DEMO_WORD, fontFamily = Hafs, fontSize = 26.sp, lineHeight = 40.sp)
            }
        }
    }
}

/** Marker band sweeping onto the word, then a dashed frame growing from its line to the lines around it. */
private fun ContentDrawScope.drawHighlight(
    ink: Animatable<Float, *>,
    seek: Animatable<Float, *>,
    result: TextLayoutResult?,
) {
    // indexOf takes the first occurrence of the word; the character range below starts there.
    val i = DEMO_LINES.indexOf(DEMO_WORD)
    // The band is skipped before the first layout arrives and while ink is still 0.
    if (result != null && ink.value > 0f) {
        // union of the boxes of the word's characters
        val word = (i until i + DEMO_WORD.length).map { result.getBoundingBox(it) }
            .reduce { a, b -> Rect(min(a.left, b.left), min(a.top, b.top), max(a.right, b.right), max(a.bottom, b.bottom)) }
        // The band extends pad beyond the word on both sides, so its full width is the word width
        // plus 2 × pad.
        val pad = 4.dp.toPx()
        val totalW = word.width + pad * 2
        // RTL: the band grows leftward from the word's right edge.
        val left = word.right + pad - ink.value * totalW
        // The band covers from 18% to 84% of the word's height. For a 40 px word it starts 7.2 px
        // below the top and is 26.4 px tall.
        val top = word.top + word.height * 0.18f
        drawRoundRect(
            color = C.band,
            topLeft = Offset(left, top),
            size = Size(totalW * ink.value, word.height * 0.66f),
            cornerRadius = CornerRadius(5.dp.toPx()),
        )
    }
    drawContent()
    if (result != null && seek.value > 0f) {
        // The frame grows from the word's own line towards the line above and the line below.
        // Indices are clamped, so on the first or last line that side stops at the word's line.
        val lineIdx = result.getLineForOffset(i)
        val y0 = result.getLineTop(max(lineIdx - 1, 0))
        val y1 = result.getLineBottom(min(lineIdx + 1, result.lineCount - 1))
        val lineTop = result.getLineTop(lineIdx)
        val lineBottom = result.getLineBottom(lineIdx)
        // As seek goes from 0 to 1, the top moves from the word line's top to y0. The bottom moves
        // from that line's bottom to y1, and h is measured from the new top.
        val top = lineTop + (y0 - lineTop) * seek.value
        val h = lineBottom + (y1 - lineBottom) * seek.value - top
        // The frame extends 6 dp past the text on each side and 4 dp above and below the lines it
        // spans. It is drawn dashed, 14 px on and 10 px off.
        drawRoundRect(
            color = C.green,
            topLeft = Offset(-6.dp.toPx(), top - 4.dp.toPx()),
            size = Size(size.width + 12.dp.toPx(), h + 8.dp.toPx()),
            cornerRadius = CornerRadius(8.dp.toPx()),
            style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))),
        )
    }
}
