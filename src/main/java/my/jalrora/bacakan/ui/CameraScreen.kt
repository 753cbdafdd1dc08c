/*
 * Takes a page photo and lets the user mark words on it before sending. CameraScreen holds one
 * remembered Bitmap and switches on it between LiveCamera and InkView. The shutter path fills the
 * Bitmap and retake clears it, which also resets all of InkView's per-photo state, since that
 * state is keyed on the photo. InkView keeps strokes in image-pixel coordinates, so the same
 * points are drawn scaled on screen and can be burned at full size into a copy by compose; toImg
 * is the inverse screen-to-image mapping. Sending sets phase to Reading and hands the strokes,
 * phase and reason states to saveInk.
 */
package my.jalrora.bacakan.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

/** Camera route: the live preview until a photo is taken, then the marking view on that photo. */
@Composable
fun CameraScreen(s: AppState) {
    // Null means the live camera is shown, and a Bitmap means the marking view is shown. Because
    // it is remembered here, above both children, it survives the swap between them.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // Light status-bar icons over the dark camera; StatusBarRestore turns them dark again.
    val view = LocalView.current
    // Keyed on the view, so it runs once per view. When the context is not an Activity, the
    // controller is null and the icon colour is left alone.
    DisposableEffect(view) {
        val c = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        c?.isAppearanceLightStatusBars = false
        // This call is the effect's last expression, so its result is the dispose handler that
        // runs when the screen leaves composition.
        StatusBarRestore(c)
    }
    Box(Modifier.fillMaxSize().background(C.camera)) {
        // Copied to a local so the null check can smart-cast; a delegated var cannot be
        // smart-cast.
        val p = photo
        if (p == null) LiveCamera(s) { photo = it } else InkView(s, p) { photo = null }
    }
}

/**
 * Shows a live preview with a round shutter, or a permission prompt while the camera is not
 * allowed. The preview binds the back camera's preview and the remembered ImageCapture to the
 * lifecycle owner once the provider is ready. The shutter hands flash, busy and onShot to
 * LiveCameraCaptureCallback.
 */
@Composable
private fun LiveCamera(s: AppState, onShot: (Bitmap) -> Unit) {
    val ctx = LocalContext.current
    // Starts from the current permission check, so a camera that is already allowed shows the
    // preview on the first frame without a dialog.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // The user's answer is written to granted, which recomposes into either the preview or the
    // prompt.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so it asks at most once per entry into composition; after a refusal, only the
    // prompt's button asks again.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    val scope = rememberCoroutineScope()
    // flash and busy are kept as state objects, not delegated vars, so they can be passed to the
    // capture callback and written from there.
    val flash = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    // Remembered so that the instance bound in the factory is the same one the shutter calls
    // takePicture on.
    val capture = remember { ImageCapture.Builder().build() }

    Box(Modifier.fillMaxSize()) {
        if (granted) {
            // The factory runs once when the view is created, so binding is set up once per
            // appearance of the preview, not on every recomposition.
            AndroidView(factory = { c ->
                PreviewView(c).also { pv ->
                    val future = ProcessCameraProvider.getInstance(c)
                    // The provider future completes asynchronously; its listener runs on the main
                    // executor, where the binding below is done.
                    future.addListener({
                        // Any exception while getting or binding the camera is caught, as on a
                        // device with no camera. The preview then stays blank while the close
                        // button still works.
                        runCatching {
                            val preview = Preview.Builder().build().also { it.surfaceProvider = pv.surfaceProvider }
                            future.get().run {
                                // Unbinding first lets the same preview and capture be bound again
                                // when the view is recreated.
                                unbindAll()
                                bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                            }
                        }
                    }, ContextCompat.getMainExecutor(c))
                }
            }, modifier = Modifier.fillMaxSize())
            // Drawn above the preview for as long as flash is true.
            if (flash.value) Box(Modifier.fillMaxSize().background(Color.White))
            Box(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 28.dp)
                    .size(76.dp).clip(CircleShape).border(4.dp, Color.White, CircleShape).padding(8.dp)
                    .clip(CircleShape).background(Color.White)
                    .clickable(enabled = !busy.value) {
                        // busy is set before takePicture, so the clickable is disabled and a
                        // second tap cannot start another capture while this one runs.
                        busy.value = true; flash.value = true
                        capture.takePicture(ContextCompat.getMainExecutor(ctx),
                            LiveCameraCaptureCallback(scope, flash, onShot, busy))
                    },
            )
        } else {
            // The shutter is not shown in this branch, so no capture is possible without
            // permission.
            Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "BACAKAN perlukan kebenaran kamera untuk mengambil gambar muka surat mushaf.",
                    color = Color.White, fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center,
                )
                VSpace(18.dp)
                GreenButton("Benarkan kamera") { ask.launch(Manifest.permission.CAMERA) }
            }
        }
        // Placed last in the Box, so it draws above the preview and the flash overlay in both
        // branches.
        IconButton(Ic.close, "Tutup", Modifier.statusBarsPadding().padding(12.dp)) { s.back() }
    }
}

/** Marking view: one finger inks the photo, two pinch and pan; send reads the marked words. */
@Composable
internal fun InkView(s: AppState, photo: Bitmap, onRetake: () -> Unit) {
    // Each stroke is its own state list of image-pixel points inside an outer state list. Points
    // appended to the current stroke redraw the canvas, and undo removes a whole stroke. All these
    // states are keyed on photo, so a new photo starts with no strokes, the Ink phase and no pan
    // or zoom.
    val strokes = remember(photo) { mutableStateListOf<SnapshotStateList<Offset>>() }
    val phase = remember(photo) { mutableStateOf(Phase.Ink) }
    val reason = remember(photo) { mutableStateOf<String?>(null) }
    val lastThumb = remember(photo) { mutableStateOf<Bitmap?>(null) }
    // pan and zoom are applied about the top-left corner by the graphics layer below; toImg undoes
    // them together with the fit.
    val pan = remember(photo) { mutableStateOf(Offset.Zero) }
    val zoom = remember(photo) { mutableFloatStateOf(1f) }
    val scope = rememberCoroutineScope()
    // Remembered per photo, so the ImageBitmap wrapper is not rebuilt on each recomposition.
    val image = remember(photo) { photo.asImageBitmap() }
    val marker = with(LocalDensity.current) { 22.dp.toPx() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // fit scales the photo to fit the box, and fitOff centres it. For example, a 600x900 photo
        // in a 1080x1920 box gives fit = min(1.8, 2.133) = 1.8 and a 1080x1620 image. fitOff is
        // then (0, 150).
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val fit = min(w / photo.width, h / photo.height)
        val fitOff = Offset((w - photo.width * fit) / 2, (h - photo.height * fit) / 2)
        // Stroke width in image pixels: the marker's screen width at 1x.
        val sw = marker / fit
        // Rebuilt on the same keys that restart pointerInput, so the handler always gets the fit
        // and fitOff for the current size. pan and zoom are passed as states and are read live.
        val input = remember(phase.value, w, h) { InkPointerInput(phase, strokes, w, h, fit, fitOff, pan, zoom) }
        Canvas(
            Modifier.fillMaxSize().pointerInput(phase.value, w, h, block = input).graphicsLayer {
                // With the origin at the top-left, a screen point equals pan + zoom × local point,
                // which is exactly what toImg divides back out.
                transformOrigin = TransformOrigin(0f, 0f)
                translationX = pan.value.x; translationY = pan.value.y
                scaleX = zoom.floatValue; scaleY = zoom.floatValue
            },
        ) {
            drawImage(
                image, dstOffset = IntOffset(fitOff.x.roundToInt(), fitOff.y.roundToInt()),
                dstSize = IntSize((photo.width * fit).roundToInt(), (photo.height * fit).roundToInt()),
            )
            for (st in strokes) {
                val path = androidx.compose.ui.graphics.Path()
                // Stored image points are mapped to canvas points by fitOff + p × fit.
                st.forEachIndexed { i, p ->
                    val v = fitOff + p * fit
                    if (i == 0) path.moveTo(v.x, v.y) else path.lineTo(v.x, v.y)
                }
                // A one-point stroke would be a bare moveTo, which draws nothing. The zero-length
                // segment lets the round cap draw a dot instead.
                if (st.size == 1) path.lineTo(fitOff.x + st[0].x * fit, fitOff.y + st[0].y * fit)
                // The width is sw × fit, which equals the marker's screen width at zoom 1. It
                // grows with zoom through the layer. For example, 66 px at density 3 with fit 1.8
                // gives sw ≈ 36.7.
                drawPath(path, C.band, style = Stroke(sw * fit, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }

        when (phase.value) {
            Phase.Ink -> {
                Row(
                    Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 16.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Ic.pen, null, Modifier.size(18.dp), tint = C.hl)
                    HSpace(8.dp)
                    Text("Lorek perkataan yang anda tersekat", color = Color.White, fontSize = 13.5.sp)
                }
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(Ic.close, "Tutup", onClick = onRetake)
                    // Removes the newest stroke. On an empty list, removeLastOrNull does nothing.
                    IconButton(Ic.undo, "Buat asal") { strokes.removeLastOrNull() }
                    // Send is enabled only when there is at least one stroke. Setting Reading
                    // before the launch swaps the buttons for the overlay, so a second send cannot
                    // start.
                    GreenButton("Cari ayat", Modifier.weight(1f), enabled = strokes.isNotEmpty()) {
                        phase.value = Phase.Reading
                        // The scope belongs to this composition, so leaving the screen cancels the
                        // pending save.
                        scope.launch { saveInk(s, photo, strokes, sw, lastThumb, reason, phase) }
                    }
                }
            }
            Phase.Reading -> Column(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = Color.White)
                VSpace(14.dp)
                Text("Membaca…", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Phase.NotFound -> Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp)
                    .clip(RoundedCornerShape(22.dp)).background(C.paper).padding(20.dp),
            ) {
                Text(notFoundText(reason.value), fontSize = 15.5.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold)
                VSpace(16.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Returns to Ink with the strokes kept, so marks can be added or undone before
                    // sending again.
                    GreenButton("Lorek semula", Modifier.weight(1f)) { phase.value = Phase.Ink }
                    GreenButton("Ambil semula", Modifier.weight(1f), onClick = onRetake)
                }
            }
        }
    }
}

/**
 * Turns saveInk's reason codes into messages. Null and any other code, such as "no_mark" in the
 * tests, get the general not-found text.
 */
private fun notFoundText(reason: String?) = when (reason) {
    "rate_limited" -> "Terlalu banyak cubaan. Tunggu sebentar, kemudian cuba lagi."
    "network" -> "Tiada sambungan ke pelayan. Semak internet anda dan cuba lagi."
    "error" -> "Pelayan tidak dapat membaca gambar ini. Cuba lagi."
    else -> "Ayat tidak dijumpai. Lorek perkataan dengan lebih jelas, atau ambil gambar semula."
}

/**
 * A 48dp round button on a translucent black disc. The label becomes the icon's content
 * description, and the tests find the close button by that description.
 */
@Composable
private fun IconButton(icon: ImageVector, label: String,
                       modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.size(48.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(24.dp), tint = Color.White) }
}

/** Screen point to image point: the inverse of the view's fit and its pan/zoom about the origin. */
internal fun toImg(fitOff: Offset, fit: Float, pan: MutableState<Offset>, zoom: MutableFloatState, pos: Offset): Offset =
    ((pos - pan.value) / zoom.floatValue - fitOff) / fit

/** The photo with its strokes drawn on in the marker colour, and a small thumbnail of that picture. */
internal fun compose(photo: Bitmap, strokes: List<List<Offset>>, sw: Float): Pair<Bitmap, Bitmap> {
    // The drawing is done on a mutable ARGB copy, so the caller's bitmap is unchanged. The stroke
    // points are already in image pixels, so they are drawn without mapping and sw is used as
    // given.
    val out = photo.copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = C.band.toArgb(); style = Paint.Style.STROKE; strokeWidth = sw
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    val canvas = android.graphics.Canvas(out)
    for (st in strokes) {
        val path = Path()
        st.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        // A path that is only a moveTo draws nothing, so a lone point is drawn with drawPoint, and
        // the round cap makes it a dot.
        if (st.size == 1) canvas.drawPoint(st[0].x, st[0].y, paint) else canvas.drawPath(path, paint)
    }
    // Scales so that the longer side becomes 320. For example, 600x900 gives scale ≈ 0.356 and a
    // 213x320 thumbnail. coerceAtLeast keeps a very thin image, such as 2000x1, from rounding to a
    // zero side.
    val scale = 320f / maxOf(out.width, out.height)
    val thumb = Bitmap.createScaledBitmap(out, (out.width * scale).roundToInt().coerceAtLeast(1),
        (out.height * scale).roundToInt().coerceAtLeast(1), true)
    return out to thumb
}

/** The captured frame as a Bitmap turned upright by its rotation; the proxy is closed. */
internal fun ImageProxy.upright(): Bitmap = use {
    // use closes the proxy even if the conversion throws. rotationDegrees is the clockwise turn
    // the frame needs; rotating through the matrix gives a new bitmap sized to the turned bounds.
    // For example, a 4000x3000 frame at 90 becomes 3000x4000.
    val b = toBitmap()
    val deg = imageInfo.rotationDegrees
    if (deg == 0) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg.toFloat()) }, true)
}
