package dev.localtype.launcher.system

import dev.localtype.launcher.core.Links
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.StrictJson
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlin.math.abs

/**
 * Hand drawings stored per key: for each of at most [MAX_ITEMS] keys, up to [MAX_PER_ITEM]
 * [Drawing]s, an optional [ShapePreset] name and an optional encoded [TileTarget].
 */
@Serializable
data class DrawingBook(
    val version: Int = VERSION,
    val items: Map<String, Item> = emptyMap(),
    /**
     * Names of the bundled starter drawings that are turned off; a starter not listed here
     * is on.
     */
    val startersOff: List<String> = emptyList(),
) {
    val keys: Set<String>
        get() = items.keys

    fun of(key: String): List<Drawing> = items[key]?.drawings.orEmpty()

    /** The key's chosen shape, unless the key has ink. */
    fun presetOf(key: String): ShapePreset? {
        val item = items[key] ?: return null
        // A stored preset is ignored while the key has ink.
        if (item.drawings.isNotEmpty()) return null
        return item.preset?.let { ShapePreset.named(it) }
    }

    /** Whether the key carries anything its tile should wear — ink, or a chosen shape. */
    fun hasShape(key: String): Boolean = of(key).isNotEmpty() || presetOf(key) != null

    /** The key's stored target, or null when there is none or it doesn't decode. */
    fun targetOf(key: String): TileTarget? = items[key]?.target?.let {
        runCatching { json.decodeFromJsonElement(TileTarget.serializer(), it) }.getOrNull()
    }

    /**
     * Shortcut tiles for the keys that have ink or a preset name. The target comes from the
     * stored one, or, when none is stored, from the key itself; one tile per tile key.
     */
    val shortcutTiles: List<Tile>
        get() = keys.filter { of(it).isNotEmpty() || !items[it]?.preset.isNullOrBlank() }
            .mapNotNull { key ->
                val target = targetOf(key) ?: shortcutIn(key)?.let { (p, pkg, id) ->
                    TileTarget.Shortcut(p, pkg, id, id)
                }
                (target as? TileTarget.Shortcut)?.let { Tile(it) }
            }.distinctBy { it.key }

    fun isOn(starter: StarterDrawing): Boolean = starter.name !in startersOff

    /**
     * distinct keeps at most one entry per name, so removing a single occurrence with `-` fully
     * turns the starter back on.
     */
    fun withStarter(starter: StarterDrawing, on: Boolean): DrawingBook = copy(
        startersOff = if (on) startersOff - starter.name else (startersOff + starter.name).distinct(),
    )

    /**
     * Replaces [key]'s drawings, capped at [MAX_PER_ITEM], its [preset] (dropped when there is
     * ink), and its [target]. With neither drawings nor a preset, the key's entry is removed.
     * A null target keeps the old one. The oldest entries give way so the book stays within
     * [MAX_ITEMS].
     */
    fun with(key: String, drawings: List<Drawing>, preset: ShapePreset? = null, target: TileTarget? = null): DrawingBook {
        // A preset is dropped as soon as the key has ink, so an item never holds both.
        val shape = preset?.takeIf { drawings.isEmpty() }
        var next = items - key
        // A shape belongs to one key at a time: other ink-free keys wearing it give it up.
        shape?.let {
            // This runs before the early return below, so clearing a key still takes the shape
            // away from other ink-free keys.
            next = next.filterValues { item -> !(item.preset == it.name && item.drawings.isEmpty()) }
        }
        if (drawings.isEmpty() && shape == null) return copy(items = next)
        val linked = when (target) {
            null -> items[key]?.target
            else -> json.encodeToJsonElement(TileTarget.serializer(), target)
        }
        val item = Item(drawings.take(MAX_PER_ITEM), shape?.name, linked)
        // Keeps the newest MAX_ITEMS - 1 other entries and appends the key last, so a rewritten
        // key moves to the newest position. For example, with 256 other keys the oldest one is
        // dropped, leaving 256 in all.
        return copy(items = (next.entries.drop(maxOf(0, next.size - (MAX_ITEMS - 1)))
                .associate { it.key to it.value } + (key to item)))
    }

    @Serializable
    data class Item(
        val drawings: List<Drawing> = emptyList(),
        /** The name of a chosen [ShapePreset]. */
        val preset: String? = null,
        /** The key's [TileTarget], kept in its encoded form. */
        val target: JsonElement? = null,
    )

    companion object {
        const val VERSION = 2

        const val MAX_ITEMS = 256
        const val MAX_PER_ITEM = 3

        /**
         * encodeDefaults writes every field and explicitNulls = false omits null preset and
         * target. read's comparison relies on this exact output.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        fun encode(book: DrawingBook): String = json.encodeToString(serializer(), book)

        fun decode(text: String): DrawingBook = read(text).book

        /**
         * Parses a stored book and clamps every field; [Read.changed] tells whether the result
         * re-encodes to something other than the input.
         */
        internal fun read(text: String): Read {
            // Malformed input throws instead of yielding an empty book.
            val root = requireNotNull(StrictJson.parseObject(text)) { "The drawing book is malformed." }
            // Books that only have the older "tiles" layout are also accepted.
            require("items" in root || "tiles" in root) { "This is not a drawing book." }
            root["version"]?.let {
                // When present, the version must be an unquoted integer literal; "2" or 2.5 is
                // rejected.
                require(it is JsonPrimitive && !it.isString && it.intOrNull != null)
            }
            // The stored shape is checked before decoding: every drawing is an object whose
            // strokes are arrays of numbers.
            fun checkDrawings(e: JsonElement) = require(
                e is JsonArray && e.all { d ->
                    d is JsonObject && d["strokes"].let { s ->
                        s is JsonArray && s.all { stroke ->
                            stroke is JsonArray && stroke.all {
                                it is JsonPrimitive && !it.isString
                            }
                        }
                    }
                }
            )
            ((root["tiles"] as? JsonObject)?.values ?: emptyList()).forEach { checkDrawings(it) }
            ((root["items"] as? JsonObject)?.values ?: emptyList()).forEach {
                (it as? JsonObject)?.get("drawings")?.let(::checkDrawings)
            }
            val stored = json.decodeFromJsonElement(Stored.serializer(), root)
            // Books without items keep plain drawings under "tiles", by the same keys.
            val items = stored.items.ifEmpty { stored.tiles.mapValues { (_, d) -> Item(d) } }
            // The result always carries VERSION; the stored version is only validated. takeLast
            // keeps the newest entries, matching the eviction order in with.
            val book = DrawingBook(VERSION, items
                .filterKeys { it.isNotBlank() }
                .map { (key, item) ->
                    // Drop drawings with non-finite points, odd trailing coordinates and empty
                    // strokes; cap the strokes per drawing and the drawings per key.
                    val clean = item.drawings
                        .filter { d -> d.strokes.all { s -> s.all { abs(it) <= Float.MAX_VALUE } } }
                        .map { d -> Drawing(d.strokes.map { s -> s.take(s.size - s.size % 2) }
                                .filter { it.isNotEmpty() }.take(12)) }
                        .filter { it.strokes.isNotEmpty() }.take(MAX_PER_ITEM)
                    // A preset is only kept on keys without ink.
                    key to Item(clean, item.preset?.takeIf { it.isNotBlank() && clean.isEmpty() }, item.target as? JsonObject)
                }
                .filter { it.second.drawings.isNotEmpty() || it.second.preset != null }
                .takeLast(MAX_ITEMS).toMap(), stored.startersOff.filter { it.isNotBlank() }.distinct().take(64))
            // Compares the parsed tree with a re-encoding of the clamped book. Dropped fields,
            // defaults filled in, a "tiles"-only book, unknown keys or a version other than
            // VERSION all report changed.
            return Read(book, root != json.encodeToJsonElement(serializer(), book))
        }

        /**
         * The target an `app:` or `link:` key names, or null when the key is neither or is
         * malformed.
         */
        fun targetIn(key: String): TileTarget? = when {
            // The class part must contain a slash, e.g. "app:0/com.x/com.x.Main" gives profile 0
            // and "com.x/com.x.Main". A missing slash yields "" and so null.
            key.startsWith("app:") -> key.removePrefix("app:").let { cname ->
                val profile = cname.substringBefore('/', "").toLongOrNull()
                val cls = cname.substringAfter('/', "")
                if (profile == null || '/' !in cls) null
                else TileTarget.App(profile, cls)
            }
            key.startsWith("link:") -> key.removePrefix("link:").ifBlank { null }?.let {
                TileTarget.Link(it, Links.defaultLabel(it))
            }
            else -> null
        }

        /**
         * The three parts of a shortcut key: profile, package, id. The id runs to the end of
         * the key.
         */
        @Suppress("ReturnCount")
        fun shortcutIn(key: String): Triple<Long, String, String>? {
            if (!key.startsWith("shortcut:")) return null
            val body = key.removePrefix("shortcut:")
            // substringBefore/After with "" as fallback make a missing slash give an empty part,
            // which returns null.
            val profile = body.substringBefore('/', "").toLongOrNull() ?: return null
            val pkg = body.substringAfter('/', "").substringBefore('/', "")
            // Everything after the second slash, e.g. "shortcut:0/pkg/a/b" gives id "a/b".
            val id = body.substringAfter('/', "").substringAfter('/', "")
            return if (pkg.isEmpty() || id.isEmpty()) null else Triple(profile, pkg, id)
        }

        data class Read(val book: DrawingBook, val changed: Boolean)

        @Serializable
        private data class Stored(
            val version: Int = 1,
            val items: Map<String, Item> = emptyMap(),
            val tiles: Map<String, List<Drawing>> = emptyMap(),
            val startersOff: List<String> = emptyList(),
        )
    }
}
