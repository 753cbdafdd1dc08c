package my.jalrora.bacakan.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Restore light status-bar appearance on dispose. */
internal class StatusBarRestore(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    /**
     * With a null controller nothing is restored, and the status bar keeps whatever appearance was
     * set last.
     */
    override fun dispose() {
        controller?.isAppearanceLightStatusBars = true // light background → dark status text
    }
}
