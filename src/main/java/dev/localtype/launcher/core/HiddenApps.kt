package dev.localtype.launcher.core

/**
 * What the home screen's hidden region shows: one list row per hidden key, and the note on how many
 * hidden apps the app list or a search leaves out.
 */
object HiddenApps {

    /**
     * One hidden item as the list renders it. The tile is null when nothing real backs the key any
     * more, so there is nothing left to restore.
     */
    data class Row(
        val key: String,
        val label: String,
        val work: Boolean,
        val tile: Tile?,
    )

    /**
     * The hidden region, alphabetical so it reads like the app list beside it. Ties fall back to the
     * work flag and then to the key, which keeps two packages with the same label in a stable order.
     * A key whose tile has gone still gets a row, so the region never silently loses a hidden item.
     */
    fun rows(layout: HomeLayout, apps: List<AppEntry>): List<Row> {
        val index = AppIndex(apps)
        /**
         * Duplicate hidden keys would otherwise show the same item twice.
         */
        return layout.hidden.distinct()
            .map { key -> row(key, layout, index) }
            .sortedWith(
                compareBy<Row> { AppSearch.fold(it.label) }
                    .thenBy { it.work }
                    .thenBy { it.key },
            )
    }

    /**
     * The app-list keys making up hidden set [hidden]. Every hidden key is kept verbatim; in addition,
     * a hidden `app:` key that matches no installed entry resolves to the installed entry of the same
     * profile and package, when there is exactly one.
     */
    fun keys(hidden: Collection<String>, apps: List<AppEntry>): Set<String> {
        if (hidden.isEmpty()) return emptySet()
        val out = hidden.toHashSet()
        val installed = apps.map { it.target.key }.toHashSet()
        // Keys that already match an installed entry are covered by the verbatim copy, so only
        // unmatched app keys need resolving.
        val profileless = hidden.mapNotNull { hiddenKey -> appOf(hiddenKey)?.takeIf { hiddenKey !in installed } }
        if (profileless.isEmpty()) return out
        val byPackage = apps.groupBy { it.target.profileSerial to it.target.packageName }
        // A stale key resolves only when exactly one installed entry shares its profile and
        // package; with several, nothing extra is hidden for it.
        profileless.forEach { stale ->
            byPackage[stale.profileSerial to stale.packageName]?.singleOrNull()?.let { out.add(it.target.key) }
        }
        return out
    }

    /**
     * The hidden keys that hide [key]: the key itself and every hidden key that resolves to it
     * through [keys].
     */
    fun sources(key: String, hidden: Collection<String>, apps: List<AppEntry>): Set<String> =
        hidden.filterTo(HashSet()) { hiddenKey -> hiddenKey == key || key in keys(listOf(hiddenKey), apps) }

    /** A key's name for a message, without building its list row. */
    fun label(key: String, layout: HomeLayout, apps: List<AppEntry>): String =
        row(key, layout, AppIndex(apps)).label

    private fun row(key: String, layout: HomeLayout, index: AppIndex): Row {
        val stored = layout.entry(key)
        val appTarget = (stored?.target ?: appOf(key))
        val entry = (appTarget as? TileTarget.App)?.let(index::entryFor)
        val backing = when (val target = stored?.target ?: appOf(key)) {
            is TileTarget.App -> entry != null
            is TileTarget.Shortcut -> index.hasPackage(target.profileSerial, target.packageName)
            is TileTarget.Link -> true
            null -> false
        }
        // A key with no installed entry never counts as work, so it sorts among personal items.
        val work = entry != null && entry.work
        // The installed label comes first, then the stored name, then the target's own label. An
        // app key falls back to its last package segment, so "app:0/com.example.mail" reads "mail"
        // and "app:0/com.example." reads "0/com.example.".
        val label = entry?.label ?: stored?.name ?: when (val target = stored?.target ?: appOf(key)) {
            is TileTarget.Shortcut -> target.label
            is TileTarget.Link -> target.label
            else -> key.substringAfter(':').substringAfter('/').substringBefore('/')
                .substringAfterLast('.').ifBlank { key.substringAfter(':') }
        }
        // A backed key keeps its stored tile when there is one. An unbacked key gets no tile, so
        // it cannot be restored. Links always count as backed.
        return Row(key, label, work, if (backing && appTarget != null) stored ?: Tile(appTarget) else null)
    }

    // Parses an `app:<serial>/<package>` key; null for any other key, a non-numeric serial or an
    // empty package.
    internal fun appOf(key: String): TileTarget.App? {
        if (!key.startsWith("app:")) return null
        val serial = key.removePrefix("app:").substringBefore('/').toLongOrNull() ?: return null
        // A key with no slash yields an empty package and so no target.
        val pkg = key.removePrefix("app:").substringAfter('/', "")
        return if (pkg.isEmpty()) null else TileTarget.App(serial, pkg)
    }

    /**
     * How many apps are hidden from the list, or, while searching, how many hidden apps match the
     * query. Null while nothing is hidden or the count is zero.
     */
    fun footer(apps: List<AppEntry>, query: String, hidden: Set<String>): String? {
        if (hidden.isEmpty()) return null
        val q = query.trim()
        if (q.isEmpty()) {
            val n = apps.count { it.target.key in hidden }
            return when (n) {
                0 -> null
                1 -> "1 app is hidden from this list."
                else -> "$n apps are hidden from this list."
            }
        }
        val n = AppSearch.hiddenMatches(apps, q, hidden)
        return when (n) {
            0 -> null
            1 -> "1 hidden app matches \u201c$q\u201d."
            else -> "$n hidden apps match \u201c$q\u201d."
        }
    }
}
