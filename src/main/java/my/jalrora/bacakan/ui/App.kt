/*
 * Root of the Compose UI: App shows one screen per route, animating between routes, and draws the
 * intro and the snackbar host over it. It reads the route, tab, intro and snackbar from the shared
 * AppState, and leaves back presses to state.back(). When the route is Tabs, TabsScreen shows the
 * chosen tab's screen above TabBar.
 */
package my.jalrora.bacakan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun App(state: AppState) {
    // System back is handled by the app unless the intro is showing or the Home tab is open.
    BackHandler(enabled = state.intro == null &&
        (state.route !is Route.Tabs || state.tab != Tab.Home)) {
        state.back()
    }

    Box(modifier = Modifier.fillMaxSize().background(C.paper)) {
        // contentKey maps every Tabs route to one "tabs" key, so a change between two Tabs values
        // reuses the same content and plays no route transition.
        AnimatedContent(
            targetState = state.route,
            transitionSpec = {
                val r = targetState
                if (r is Route.Camera) {
                    slideInVertically { it } togetherWith fadeOut()
                } else if (initialState is Route.Camera && r !is Route.Result) {
                    fadeIn() togetherWith slideOutVertically { it }
                } else if (r is Route.Result || r is Route.About) {
                    slideInHorizontally { it } togetherWith fadeOut()
                } else if (initialState is Route.Result || initialState is Route.About) {
                    fadeIn() togetherWith slideOutHorizontally { it }
                } else {
                    fadeIn() togetherWith fadeOut()
                }
            },
            label = "route",
            contentKey = { if (it is Route.Tabs) "tabs" else it },
        ) { r ->
            when (r) {
                is Route.Tabs -> TabsScreen(state)
                Route.Camera -> CameraScreen(state)
                is Route.Result -> ResultScreen(state, r)
                Route.About -> AboutScreen(state)
            }
        }

        // Drawn after the routes, so the intro covers whichever screen is current.
        state.intro?.let { IntroScreen(state, it) }

        // Placed last so snackbars draw above the intro, with 90dp of space left above the
        // navigation bar inset.
        SnackbarHost(
            state.snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 90.dp),
        )
    }
}

@Composable
private fun TabsScreen(state: AppState) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the tab content all height that TabBar does not use, which keeps the
        // bar at the bottom.
        Box(Modifier.weight(1f)) {
            AnimatedContent(
                targetState = state.tab,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "tab",
            ) { t ->
                when (t) {
                    Tab.Home -> HomeScreen(state)
                    Tab.History -> HistoryScreen(state)
                    Tab.Tajwid -> TajwidScreen(state)
                    Tab.Settings -> SettingsScreen(state)
                }
            }
        }
        TabBar(state)
    }
}
