package my.jalrora.bacakan.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import my.jalrora.bacakan.audio.Reciter
import my.jalrora.bacakan.data.Repo
import my.jalrora.bacakan.data.Store

class AppState(ctx: Context) {
    val repo = Repo(ctx)
    val store = Store(ctx)
    val reciter = Reciter(ctx, repo.http)
    val snackbar = SnackbarHostState()
    /** For work that outlives the screen that starts it, such as a delete waiting on its snackbar. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var route by mutableStateOf<Route>(Route.Tabs(Tab.Home))
    var tab by mutableStateOf(Tab.Home)
    /**
     * null when the store says the intro is hidden, false otherwise.
     */
    var intro by mutableStateOf<Boolean?>(if (store.introHidden) null else false)
    var speed by mutableStateOf(store.speed); private set
    var repeat by mutableStateOf(false)

    init { reciter.speed = store.speed }

    fun changeSpeed(v: Float) { speed = v; store.speed = v; reciter.speed = v }

    fun go(r: Route) {
        // Playback survives only navigation to a Result route; every other destination stops it.
        if (r !is Route.Result) reciter.stop()
        if (r is Route.Tabs) tab = r.tab
        route = r
    }

    /** consumes back when it can move one level up within the app stack */
    fun back(): Boolean {
        val r = route
        if (r is Route.Tabs) {
            if (tab != Tab.Home) { go(Route.Tabs(Tab.Home)); return true }
            return false
        }
        // Non-tab routes return to the last selected tab, not always Home.
        go(Route.Tabs(tab)); return true
    }
}
