/*
 * Hosts the whole Compose UI: one AppState, created lazily from this activity on first read, is
 * handed to App inside BacakanTheme.
 */
package my.jalrora.bacakan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import my.jalrora.bacakan.ui.App
import my.jalrora.bacakan.ui.AppState
import my.jalrora.bacakan.ui.BacakanTheme

class MainActivity : ComponentActivity() {
    val state by lazy { AppState(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BacakanTheme { App(state) } }
    }
}
