/*
 * Handles a CameraX still capture. On success it turns flash off, converts the frame with
 * upright() on Dispatchers.Default, then clears busy and passes the bitmap to onShot. On failure
 * it only clears busy and flash.
 */
package my.jalrora.bacakan.ui

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Callback tangkapan gambar — tegakkan bingkai di latar belakang, kemudian serahkan kepada onShot
internal class LiveCameraCaptureCallback(
    private val scope: CoroutineScope,
    private val flash: MutableState<Boolean>,
    private val onShot: (Bitmap) -> Unit,
    private val busy: MutableState<Boolean>
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        flash.value = false
        scope.launch {
            // Only the conversion leaves the scope's dispatcher; busy and onShot run after it,
            // back in the scope's context.
            val bmp = withContext(Dispatchers.Default) { image.upright() }
            busy.value = false
            onShot(bmp)
        }
    }

    override fun onError(e: ImageCaptureException) {
        busy.value = false
        flash.value = false
    }
}
