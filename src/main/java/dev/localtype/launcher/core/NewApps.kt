package dev.localtype.launcher.core

/** The newly installed apps worth naming, and how to name them. */
object NewApps {

    /** How many days an app counts as new. */
    const val DAYS = 7

    private const val DAY_MS = 86_400_000L

    /** Most new apps named at once. */
    const val MOST = 3

    /** The most recently installed non-system apps within [days], newest first, at most [most]. */
    fun recent(apps: List<AppEntry>, now: Long, days: Int = DAYS, most: Int = MOST): List<AppEntry> {
        // The Long day length keeps the product from overflowing Int.
        val since = now - days * DAY_MS
        // Zero install times are dropped, and a repeat keeps its first occurrence in input order.
        return apps.asSequence()
            .filter { !it.system && it.installed > 0 && it.installed >= since }
            .distinctBy { it.target.profileSerial to it.target.packageName }
            .sortedByDescending { it.installed }
            .take(most)
            .toList()
    }

    /**
     * Three names give "A, B and C".
     */
    fun joined(names: List<String>): String = when (names.size) {
        0 -> ""
        1 -> names[0]
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }
}
