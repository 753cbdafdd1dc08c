package my.jalrora.bacakan.ui

import android.graphics.Bitmap

// Nyahkod fail imej; pulangkan null jika gagal
fun decodeThumb(p: String): Bitmap? = runCatching { android.graphics.BitmapFactory.decodeFile(p) }.getOrNull()
