/*
 * Turns raw shortcuts into a search pool, then matches typed queries against that pool. pool drops
 * shortcuts whose package has no installed entry, drops hidden shortcuts, attaches an app label
 * and sorts the result. filter ranks the pool's folded labels against the folded query.
 */
package dev.localtype.launcher.core

/** Search ranking for app shortcuts. */
object ShortcutSearch {
    /**
     * filter returns nothing while AppSearch.letters counts fewer letters than this.
     */
    const val MIN_LETTERS = 3

    /** Shortcuts that search may show, sorted by label, then app label, then key. */
    fun pool(
        shortcuts: List<SearchShortcut>,
        apps: List<AppEntry>,
        hidden: Set<String>,
        owned: Set<String> = emptySet(),
    ): List<ShortcutEntry> {
        if (shortcuts.isEmpty()) return emptyList()
        val appsByPackage = apps.groupBy { it.target.profileSerial to it.target.packageName }
        // Duplicate keys keep only their first shortcut.
        return shortcuts.distinctBy { it.target.key }
            .mapNotNull { shortcut ->
                val installed = appsByPackage[shortcut.target.profileSerial to shortcut.target.packageName]
                    ?: return@mapNotNull null
                // Non-manifest shortcuts survive only if listed in owned, so with the default
                // empty set only manifest shortcuts pass.
                if (!shortcut.manifest && shortcut.target.key !in owned) return@mapNotNull null
                val activity = shortcut.activity?.let {
                    TileTarget.App(shortcut.target.profileSerial, it)
                }
                val activityInstalled = activity?.let { installed.find { app -> app.target == it } }
                // Without a named activity, any hidden entry of the package hides the shortcut.
                val activityHidden = activity?.key in hidden ||
                    (activity == null && installed.any { it.target.key in hidden })
                if (shortcut.target.key in hidden || activityHidden) return@mapNotNull null
                // The app entry matching the named activity wins; otherwise the first non-hidden
                // entry of the package is used, and with neither the shortcut is dropped.
                val app = activityInstalled ?: installed.find { it.target.key !in hidden }
                    ?: return@mapNotNull null
                // Carrying the folded labels lets the comparator sort on folded text.
                Triple(
                    ShortcutEntry(shortcut.target, app.label, app.work),
                    AppSearch.fold(shortcut.target.label),
                    AppSearch.fold(app.label),
                )
            }
            .sortedWith(
                compareBy({ it.second }, { it.third }, { it.first.target.key }),
            )
            .map { it.first }
    }

    fun filter(pool: List<ShortcutEntry>, query: String): List<ShortcutEntry> {
        if (pool.isEmpty() || AppSearch.letters(query) < MIN_LETTERS) return emptyList()
        val folded = AppSearch.fold(query.trim())
        val queryWords = AppSearch.words(folded)
        val compact = queryWords.joinToString("")
        return pool.mapNotNull { shortcut ->
            val label = AppSearch.fold(shortcut.target.label)
            // looseRank is tried only when rank returns null; because sortedBy is stable, equal
            // ranks keep the pool's label order.
            val rank = AppSearch.rank(label, folded, compact)
                ?: AppSearch.looseRank(label, queryWords, compact)
            rank?.let { it to shortcut }
        }.sortedBy { it.first }.map { it.second }
    }
}
