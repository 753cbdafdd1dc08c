/*
 * Renders the home page as one centred column holding a logo, a hint line and a large green card.
 * Tapping anywhere on the card calls s.go(Route.Camera), which is the only action on this screen.
 */
package my.jalrora.bacakan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Landing page of the Utama tab: the logo and a large card that opens the camera. */
@Composable
fun HomeScreen(s: AppState) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo()
        VSpace(18.dp)
        Text(
            "Ambil gambar muka surat mushaf, kemudian lorek perkataan yang anda tersekat.",
            color = C.ink2, fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center,
        )
        VSpace(28.dp)
        // clickable comes after clip and background but before padding. So the whole rounded card,
        // including its padding, takes taps, and the ripple stays inside the rounded corners.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(C.green)
                .clickable { s.go(Route.Camera) }.padding(vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative, with no description, so the card is found by its "Ambil gambar" text.
            Icon(Ic.cameraThin, null, Modifier.size(64.dp), tint = Color.White)
            VSpace(10.dp)
            Text("Ambil gambar", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
