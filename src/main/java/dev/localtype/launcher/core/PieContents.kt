/*
 * Reads and writes the pie's stored choices inside the "home_settings" object of a home's settings
 * JSON, and resolves targets to displayable tiles. chosen and count read that subtree, withChosen
 * returns a copied home with it replaced, and defaults builds the fallback placement from the
 * layout's visible tiles.
 */
package dev.localtype.launcher.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Bridges the immutable Pie placement model and one home layout. */
object PieContents {
    /** True when the target, or the app it resolves to, is hidden in the layout. */
    fun hidden(
        target: TileTarget,
        layout: HomeLayout,
        apps: List<AppEntry>,
    ): Boolean {
        // A target counts as hidden if its own key is hidden, or, for an App, if the installed
        // entry it resolves to has a hidden key.
        val hidden = HiddenApps.keys(layout.hidden, apps)
        return target.key in hidden || target is TileTarget.App &&
            AppIndex(apps).entryFor(target)?.target?.key in hidden
    }

    fun tile(
        target: TileTarget?,
        layout: HomeLayout,
        apps: List<AppEntry>,
    ): Tile? {
        // Null and hidden targets produce no tile.
        if (target == null || hidden(target, layout, apps)) return null
        val index = AppIndex(apps)
        return when (target) {
            is TileTarget.App -> {
                // An App with no installed entry is dropped; otherwise the layout's tile is looked
                // up by the target's key, then by the resolved entry's key, else a fresh tile is
                // made.
                val entry = index.entryFor(target) ?: return null
                layout.entry(target.key)
                    ?: layout.entry(entry.target.key)
                    ?: Tile(entry.target)
            }
            is TileTarget.Shortcut -> (layout.entry(target.key) ?: Tile(target))
                .takeIf {
                    // A shortcut shows only while its package is installed under the same profile.
                    index.hasPackage(target.profileSerial, target.packageName)
                }
            is TileTarget.Link -> layout.entry(target.key) ?: Tile(target)
        }
    }

    /** Default slices built from the layout's visible tiles and the installed apps. */
    fun defaults(layout: HomeLayout, apps: List<AppEntry>): List<TileTarget?> {
        val index = AppIndex(apps)
        // Holds resolved keys of apps already on tiles, so an app stored under a different key
        // still matches its installed entry.
        val shown = layout.tiles.mapNotNullTo(hashSetOf()) {
            (it.target as? TileTarget.App)?.let { app ->
                index.entryFor(app)?.target?.key
            }
        }
        val tiles = layout.tiles.mapNotNull { tile(it.target, layout, apps) }
        return PieSlices.defaults(EveryApp.tiles(tiles, shown, apps, layout))
    }

    fun chosen(settings: JsonObject): List<TileTarget?>? {
        val encoded = (settings["home_settings"] as? JsonObject)
            ?.get("pie_slices")?.let { it as? JsonObject }
            ?.get("string")?.let { it as? JsonPrimitive }
            ?.takeIf { it.isString }?.content
        return encoded?.let(PieSlices::decode)
    }

    fun count(settings: JsonObject): Int {
        // A missing or non-integer pie_count becomes 6 before Pie.count handles it.
        val raw = (settings["home_settings"] as? JsonObject)
            ?.get("pie_count")?.let { it as? JsonObject }
            ?.get("int")?.let { it as? JsonPrimitive }?.content?.toIntOrNull()
            ?: 6
        return Pie.count(raw)
    }

    fun withChosen(home: StoredHome, chosen: List<TileTarget?>?): StoredHome {
        // Requires "home_settings" to be present as an object; getValue throws when it is absent.
        val subtree = (home.settings.getValue("home_settings") as JsonObject).toMutableMap()
        // Removing the key makes chosen return null, so the defaults apply again.
        if (chosen == null) subtree.remove("pie_slices") else {
            subtree["pie_slices"] = JsonObject(
                mapOf("string" to JsonPrimitive(PieSlices.encode(chosen))),
            )
        }
        // Only "home_settings" is replaced; other top-level settings are carried over.
        return home.copy(
            settings = JsonObject(
                home.settings + ("home_settings" to JsonObject(subtree)),
            ),
        )
    }
}
