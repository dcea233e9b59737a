package dev.localtype.launcher.core

/**
 * The tiles of a home that shows every app: the given tiles first, then one tile for each
 * installed app that is neither [shown] among them nor hidden, wearing the name and line the
 * layout keeps for it off the carousel.
 */
object EveryApp {
    fun tiles(tiles: List<Tile>, shown: Set<String>, apps: List<AppEntry>, layout: HomeLayout): List<Tile> {
        val hidden = HiddenApps.keys(layout.hidden, apps)
        return tiles + apps.filter { it.target.key !in shown && it.target.key !in hidden }
            .map { layout.entry(it.target.key) ?: Tile(it.target) }
    }
}
