/*
 * Wraps close(s, hide) as a no-argument function value, holding both arguments until invoked.
 */
package my.jalrora.bacakan.ui

import androidx.compose.runtime.MutableState

// Tindakan tutup skrin pengenalan
internal class IntroScreenCloseAction(
    private val s: AppState,
    private val hide: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        close(s, hide)
    }
}
