/*
 * Draws the settings page and the about page in Compose, both driven by the AppState passed in.
 * The settings page hands speed changes to changeSpeed and stores the launch-intro preference in
 * s.store.introHidden. It also sets s.intro to show the intro now and opens the about page through
 * s.go(Route.About). The about page returns through s.back(). RowButton supplies the shared
 * tappable row with an optional trailing value and a chevron.
 */
package my.jalrora.bacakan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsScreen(s: AppState) {
    // The onboarding toggle: reflects whether the intro shows on the next
    // launch (the inverse of "hidden"), and persists as the user flips it.
    var showIntro by remember { mutableStateOf(!s.store.introHidden) }
    // statusBarsPadding comes before verticalScroll, so the status bar inset sits outside the
    // scrolling region and stays in place while the content scrolls.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        PageTitle("Tetapan")
        Column(Modifier.padding(horizontal = 20.dp)) {
            SectionLabel("Bacaan")
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Kelajuan", fontWeight = FontWeight.Bold, fontSize = 15.5.sp)
                    Text("Qari: Mishary Rashid Alafasy", color = C.ink3, fontSize = 13.sp)
                }
                // The highlighted option is read from s.speed each time this recomposes, and the
                // chosen value goes to changeSpeed rather than being held here, so the display
                // follows whatever AppState keeps.
                Segmented(SPEEDS, s.speed, { s.changeSpeed(it) })
            }
            HorizontalDivider(color = C.line)
            SectionLabel("Aplikasi")
            // The whole row is tappable, so tapping the label flips the same pair the switch
            // flips. Both paths must write showIntro and introHidden together, because showIntro
            // is read from the store only once, when it is first remembered.
            Row(Modifier.fillMaxWidth().clickable {
                showIntro = !showIntro
                s.store.introHidden = !showIntro
            }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Pengenalan semasa buka", fontWeight = FontWeight.Bold, fontSize = 15.5.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = showIntro,
                    onCheckedChange = { showIntro = it; s.store.introHidden = !it },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.green))
            }
            HorizontalDivider(color = C.line)
            // This only sets intro to true; it does not touch showIntro or introHidden, so the
            // launch preference shown above is unchanged by this call.
            RowButton("Cara guna") { s.intro = true }
            HorizontalDivider(color = C.line)
            RowButton("Tentang BACAKAN", value = "v0.1.3") { s.go(Route.About) }
            HorizontalDivider(color = C.line)
            Text("Imbasan dan sejarah disimpan dalam telefon ini sahaja. Gambar yang dilorek dihantar ke pelayan BACAKAN untuk dibaca.",
                Modifier.padding(vertical = 16.dp), color = C.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
private fun RowButton(text: String, value: String? = null, onClick: () -> Unit) {
    // clickable is applied before padding, so the tap target includes the 15.dp of vertical
    // padding above and below the text.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 15.5.sp, modifier = Modifier.weight(1f))
        // With value null, only the label and the chevron appear; the label's weight(1f) still
        // pushes the chevron to the end.
        if (value != null) Text(value, color = C.ink3, fontSize = 14.sp)
        // The null content description marks the chevron as decorative, since the row text already
        // names the action.
        Icon(Ic.chevron, null, modifier = Modifier.size(18.dp), tint = C.ink3)
    }
}

@Composable
fun AboutScreen(s: AppState) {
    // The header and the bottom spacer stay fixed, and only the middle column scrolls.
    Column(Modifier.fillMaxSize().background(C.paper)) {
        // The back arrow calls s.back() to return to the previous route.
        SubHeader("Tetapan", { s.back() })
        // weight(1f) gives this column whatever height the header and the bottom spacer leave.
        // verticalScroll is applied before padding, so the side padding scrolls along with the
        // content.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            VSpace(20.dp)
            Logo(56.dp)
            VSpace(18.dp)
            Text("Untuk yang boleh membaca mushaf, tetapi tersekat pada perkataan tertentu: mim kecil, ta marbutah, tanda waqaf. " +
                "Ambil gambar, lorek, dan dengar bacaannya.",
                textAlign = TextAlign.Center, color = C.ink2, fontSize = 14.5.sp, lineHeight = 22.sp)
            Text("Versi 0.1.3 (ujian)", Modifier.padding(top = 10.dp), color = C.ink3, fontSize = 13.sp)
            Column(Modifier.fillMaxWidth()) {
                SectionLabel("Sumber")
                // Each entry is a label-to-source pair, destructured in forEach and drawn as a
                // bold label above its source line.
                listOf(
                    "Teks, susun atur & tajwid" to "Mushaf Madinah (KFGQPC), melalui quran.com",
                    "Bacaan" to "Mishary Rashid Alafasy; bacaan perkataan dari quran.com",
                    "Terjemahan" to "Abdullah Muhammad Basmeih",
                    "Warna tajwid" to "quran.com",
                    "Fon" to "KFGQPC Uthmanic Hafs, Reem Kufi, Manrope (SIL OFL)",
                ).forEach { (label, source) ->
                    Text(label, Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(source, color = C.ink2, fontSize = 14.sp)
                }
                SectionLabel("Pembacaan gambar")
                Text("Gambar yang dilorek dibaca oleh model AI (Claude, Anthropic) di pelayan BACAKAN, " +
                    "kemudian dipadankan dengan teks al-Quran. Ayat yang dipaparkan sentiasa dari pangkalan data, " +
                    "bukan dari bacaan AI.",
                    color = C.ink2, fontSize = 14.sp, lineHeight = 21.sp)
                VSpace(28.dp)
                Text("© 2026 Syarikat Contoh Sdn. Bhd. (000000000000)", color = C.ink3, fontSize = 12.5.sp)
                VSpace(24.dp)
            }
        }
        // This empty column with navigationBarsPadding reserves the navigation bar's height under
        // the scroll area, so the last text ends above the bar.
        Column(Modifier.navigationBarsPadding()) {}
    }
}
