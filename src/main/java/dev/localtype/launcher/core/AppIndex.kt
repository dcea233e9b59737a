package dev.localtype.launcher.core

/**
 * Resolves a pinned [TileTarget.App] destination to the installed app it points at: lookup is
 * by [TileTarget.key] (exact) then `(profile, package)`.
 */
class AppIndex(apps: List<AppEntry>) {
    /**
     * On a duplicate key associateBy keeps the last entry, while byPackage keeps the first.
     */
    private val byKey = apps.associateBy { it.target.key }
    private val byPackage = apps.groupBy { it.target.profileSerial to it.target.packageName }
        .mapValues { it.value.first() }   // the first entry per package wins

    /** The installed entry for a pin, by exact key then `(profile, package)` — or null if
     *  it no longer resolves. */
    fun entryFor(target: TileTarget.App): AppEntry? =
        byKey[target.key] ?: byPackage[target.profileSerial to target.packageName]

    /** Whether `(profile, package)` is installed at all, whatever activity a pin names. */
    fun hasPackage(profileSerial: Long, packageName: String): Boolean =
        byPackage.containsKey(profileSerial to packageName)

    /**
     * The label of the first entry for that package, whatever activity it names; null when the
     * package is not installed.
     */
    fun labelOf(profileSerial: Long, packageName: String): String? =
        byPackage[profileSerial to packageName]?.label
}
