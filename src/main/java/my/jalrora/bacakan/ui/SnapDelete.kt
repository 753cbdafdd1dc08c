package my.jalrora.bacakan.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import my.jalrora.bacakan.data.Snap

// Padam imbasan; pulihkan jika pengguna menekan "Batal", jika tidak lupakan terus
suspend fun deleteSnap(s: AppState, sn: Snap) {
    // An id that removes nothing returns early, so no snackbar is shown.
    val removed = s.store.remove(sn.id) ?: return
    val res = s.snackbar.showSnackbar(
        message = "Imbasan dipadam",
        actionLabel = "Batal",
        duration = SnackbarDuration.Short
    )
    // Only "Batal" restores the scan; a dismissal or timeout forgets it for good.
    if (res == SnackbarResult.ActionPerformed) s.store.restore(removed) else s.store.forget(removed)
}
