package my.jalrora.bacakan.ui

/** Tab destinations, shown through [Route.Tabs]. */
enum class Tab { Home, History, Tajwid, Settings }
