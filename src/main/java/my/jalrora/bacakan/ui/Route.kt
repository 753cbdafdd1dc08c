package my.jalrora.bacakan.ui

import my.jalrora.bacakan.data.KP

/**
 * Sealed, so a when over Route must cover all four cases.
 */
sealed interface Route {
    /** Main navigation shell showing one of the [Tab] screens. */
    data class Tabs(val tab: Tab) : Route
    data class Result(val sel: List<KP>, val fromPhoto: Boolean, val guessed: Boolean = false) : Route
    data object Camera : Route
    data object About : Route
}
