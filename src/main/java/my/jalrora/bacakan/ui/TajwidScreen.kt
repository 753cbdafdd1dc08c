package my.jalrora.bacakan.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kept as a top-level value, so this lambda is created once and reused instead of being rebuilt on
 * every recomposition.
 */
private val pageTitleItem: @Composable LazyItemScope.() -> Unit = {
    PageTitle(
        "Tajwid",
        "Rujukan hukum, dengan contoh dari mushaf. Ketik contoh untuk dengar.",
    )
}

private val sectionLabelItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Tanda waqaf", Modifier.padding(horizontal = 20.dp))
}

/**
 * Padded 20.dp on all sides, unlike the horizontal-only section label.
 */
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
