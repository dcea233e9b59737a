package dev.localtype.launcher.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Encodes and decodes the home layout.
 *
 * Reading is lenient: older files are migrated, unknown keys are ignored, and tiles that
 * can't be read are dropped rather than failing the whole file.
 */
object LayoutCodec {

    /** Upper bound of a layout text accepted by [read]. */
    const val MAX_BYTES = 1 shl 20

    /** Used for encoding; every polymorphic object carries a `type` discriminator. */
    private val strict = Json {
        ignoreUnknownKeys = false
        // Every field is written, including ones at their default value.
        encodeDefaults = true
        classDiscriminator = "type"
    }

    /**
     * The same shape, forgiving:
     *  - unknown keys are ignored;
     *  - lenient JSON is accepted.
     */
    private val lenient = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        classDiscriminator = "type"
    }

    /** Upgrades a layout object from the version it is keyed by to the next one. */
    private val migrations: Map<Int, (JsonObject) -> JsonObject> = mapOf(
        1 to {
            // A version 1 file loses its groups array and gets orderSet false, so its groups are
            // never read.
            JsonObject(
                it.minus("groups") + (("version" to JsonPrimitive(2))) + ("orderSet" to JsonPrimitive(false)),
            )
        },
    )

    fun encode(layout: HomeLayout): String = strict.encodeToString(HomeLayout.serializer(), layout)

    // Only the layout of [read]; what was dropped is not reported.
    fun decode(text: String): Result<HomeLayout> = read(text).map { it.layout }

    /**
     * Reads a layout and reports how many tiles were dropped and which version the file
     * came from.
     */
    fun read(text: String): Result<Read> = runCatching {
        // Oversized and deeply nested input is refused before it is parsed.
        require(text.length <= MAX_BYTES) { "The layout is larger than 1 MB." }
        JsonNesting.requireBounded(text)
        val parsed = lenient.parseToJsonElement(text) as? JsonObject
            ?: error("It isn't a LocalLauncher layout.")
        // Without a tiles key the text is refused outright, not read as empty.
        require("tiles" in parsed) { "It isn't a LocalLauncher layout." }

        // Migrations run one version at a time until none is left.
        val from = parsed["version"]?.jsonPrimitive?.intOrNull ?: 1
        val migrated = run {
            var current = parsed
            // With version 1 this runs migration 1 once. With version 2 or higher it runs nothing.
            // A version below 1 finds no migration and stops at once. A file newer than 2 is read
            // as it is, and repair stamps it version 2.
            for (v in from until 2) {
                current = migrations[v]?.invoke(current) ?: break // No migration ⇒ the file stays at its version.
            }
            current
        }

        val rawTiles = migrated["tiles"] as? JsonArray
            ?: error("It isn't a LocalLauncher layout.")
        val tiles = rawTiles.mapNotNull(::readTile)
        // Plane entries that don't decode as Axial are skipped. Entries for keys that match no
        // kept tile are ignored by repair.
        val plane = (migrated["plane"] as? JsonObject).orEmpty().mapNotNull { (k, v) ->
            runCatching { k to lenient.decodeFromJsonElement(Axial.serializer(), v) }.getOrNull()
        }.toMap()
        val unpinned = (migrated["unpinned"] as? JsonArray)
            ?.mapNotNull(::readTile)
            .orEmpty()
        // Elements that aren't primitives are skipped. A number keeps its text and is then
        // filtered out by validKey.
        val hidden = (migrated["hidden"] as? JsonArray)?.mapNotNull {
            runCatching { it.jsonPrimitive.content }.getOrNull()
        }.orEmpty()
        // Groups are read one by one, so a broken group doesn't cost the whole file.
        val groups = (migrated["groups"] as? JsonArray)
            .orEmpty()
            .asSequence()
            .take(Groups.READ)
            .mapNotNull(::readGroup)
            .toList()
        // A missing or non-boolean value reads as false, and so does kindsSet below.
        val ordered = (migrated["orderSet"] as? JsonPrimitive)?.booleanOrNull ?: false
        val kindsSet = (migrated["kindsSet"] as? JsonPrimitive)?.booleanOrNull ?: false

        val layout = repair(tiles, plane, unpinned, hidden, groups, ordered, kindsSet)
        // fromVersion is the version before migration, and dropped counts every tile lost between
        // the raw array and the final layout: unreadable or invalid tiles, duplicate keys, and
        // tiles past 256. A version 1 file with nothing dropped is neither clean nor lossy.
        Read(layout, dropped = rawTiles.size - layout.tiles.size, fromVersion = from)
    }

    private fun cleanName(name: String?): String? = DisplayText.clean(name, HomeLayout.MAX_NAME).takeIf { it.isNotEmpty() }

    /** Reads one group; returns null if it has no usable name. */
    internal fun readGroup(element: JsonElement): Group? {
        val fields = element as? JsonObject ?: return null
        val name = (fields["name"] as? JsonPrimitive)
            ?.takeIf(JsonPrimitive::isString)
            ?.contentOrNull
            .let(::cleanName)
            ?: return null
        // A hue beyond Int range is truncated. For example, 4294967295 reads as -1.
        return Group(
            name,
            ((fields["kinds"] as? JsonArray) ?: emptyList())
                .asSequence()
                .take(KINDS_READ)
                .mapNotNull {
                    // Nested arrays and objects are skipped. JsonNull has no content and is
                    // skipped too.
                    val p = it as? JsonPrimitive ?: return@mapNotNull null
                    val id = p.contentOrNull ?: return@mapNotNull null
                    // Names match enum names exactly, and unknown ones are dropped.
                    AppKind.entries.firstOrNull { kind -> kind.name == id }
                }
                .toList(),
            (fields["other"] as? JsonPrimitive)?.booleanOrNull ?: false,
            (fields["hue"] as? JsonPrimitive)?.let { p ->
                p.intOrNull ?: p.longOrNull?.toInt()
            },
            // An unknown kind name reads as no kind.
            (fields["own"] as? JsonPrimitive)?.contentOrNull?.let { id ->
                AppKind.entries.firstOrNull { it.name == id }
            },
        )
    }

    /** Most kinds read for one group. */
    private const val KINDS_READ = 64

    private fun readTile(element: JsonElement): Tile? =
        runCatching { lenient.decodeFromJsonElement(Tile.serializer(), element) }.getOrNull()
            ?.let { tile ->
                // Labels of shortcuts and links are cleaned like any other display text.
                val target = when (val t = tile.target) {
                    is TileTarget.App -> t
                    is TileTarget.Shortcut -> t.copy(label = DisplayText.clean(t.label))
                    is TileTarget.Link -> t.copy(label = DisplayText.clean(t.label))
                }
                // A link whose URL normalize would change is dropped, not rewritten. Shortcut and
                // link labels are checked after cleaning.
                val valid = when (target) {
                    is TileTarget.App -> COMPONENT.matches(target.component)
                    is TileTarget.Shortcut ->
                        target.packageName.isNotBlank() &&
                            target.shortcutId.isNotBlank() &&
                            target.label.length <= 200
                    is TileTarget.Link ->
                        Links.normalize(target.url) == target.url && target.label.length <= 200
                }
                // The name and line are cleaned to at most 80 characters. One that cleans to empty
                // is stored as null.
                if (valid) tile.copy(target, cleanName(tile.name), cleanName(tile.line)) else null
            }

    /** A package name and a class name, checked by form only. */
    private val COMPONENT = Regex("""[A-Za-z][A-Za-z0-9_.]*/[A-Za-z0-9_.$]+""")

    /**
     * Drops duplicate tiles, gives every tile its own cell of the plane, and bounds the
     * unpinned and hidden lists.
     */
    fun repair(
        tiles: List<Tile>,
        plane: Map<String, Axial>,
        unpinned: List<Tile> = emptyList(),
        hidden: List<String> = emptyList(),
        groups: List<Group> = emptyList(),
        orderSet: Boolean = false,
        kindsSet: Boolean = false,
    ): HomeLayout {
        // Same key twice ⇒ the first one wins.
        val kept = tiles.distinctBy(Tile::key).take(HomeLayout.MAX_TILES)
        // A tile keeps its stored cell unless an earlier tile already took it.
        val occupied = HashSet<Axial>()
        // Insertion order keeps the plane in tile order.
        val axial = LinkedHashMap<String, Axial>()
        for (t in kept) {
            val a = plane[t.key]
            // add returns false for a cell an earlier tile already took, so that tile falls
            // through to the spiral.
            if (a != null && occupied.add(a)) axial[t.key] = a
        }
        // The others get the next free cells of the spiral.
        val free = Axial.spiral().filter { it !in occupied }.iterator()
        // This is a second pass, so every stored cell is claimed before any spiral cell is handed
        // out. A later tile keeps its stored cell even when an earlier tile had none.
        for (t in kept) if (axial[t.key] == null) {
            val a = free.next()
            occupied.add(a)
            axial[t.key] = a
        }
        // Only apps that aren't pinned keep a name or line while unpinned.
        val keptKeys = kept.mapTo(HashSet(), Tile::key)
        // The first entry per key wins, and at most 1024 are kept.
        val privates = unpinned
            .filter { it.target is TileTarget.App && it.key !in keptKeys && (it.name != null || it.line != null) }
            .distinctBy(Tile::key)
            .take(HomeLayout.MAX_KEPT)
        // A bare prefix fails validKey. For example, "app:" has length 4, which isn't greater than
        // indexOf(':') + 1 = 4.
        val gone = hidden.asSequence().filter(::validKey).distinct().take(HomeLayout.MAX_KEPT).toList()
        // Groups.repair runs last, on the already repaired tiles and lists.
        return HomeLayout(
            version = HomeLayout.VERSION,
            tiles = kept, plane = axial, unpinned = privates,
            hidden = gone,
            groups = groups,
            orderSet = orderSet,
            kindsSet = kindsSet,
        ).let(Groups::repair)
    }

    /**
     * Whether a key has the form of a tile key: a known prefix followed by at least one
     * character, at most 2200 characters in all.
     */
    private fun validKey(key: String): Boolean =
        key.length <= HomeLayout.MAX_KEY &&
            key.let { it.startsWith("app:") || it.startsWith("shortcut:") || it.startsWith("link:") } &&
            key.length > key.indexOf(':') + 1

    /** Throws [IllegalArgumentException] if the layout breaks one of its invariants. */
    fun validate(layout: HomeLayout) {
        require(layout.version == HomeLayout.VERSION) {
            "This layout is from another version (${layout.version})."
        }
        require(layout.tiles.size <= HomeLayout.MAX_TILES) { "The layout has more than 256 tiles." }
        val keys = layout.tiles.map(Tile::key)
        require(keys.toSet().size == keys.size) { "The layout pins a tile twice." }
        val placed = keys.toSet()
        // The plane must hold exactly the pinned keys, with no extra entries.
        require(layout.plane.keys == placed) { "The plane and the tiles disagree." }
        require(layout.plane.values.toSet().size == layout.plane.size) { "Two tiles share a cell of the plane." }
        require(layout.unpinned.size <= HomeLayout.MAX_KEPT && layout.hidden.size <= HomeLayout.MAX_KEPT) { "The layout keeps too many names or hidden tiles." }
        val unpinnedKeys = layout.unpinned.map(Tile::key)
        require(unpinnedKeys.toSet().size == unpinnedKeys.size) { "An app's name or line is kept twice." }
        // An app that is pinned must not also have an unpinned entry.
        require(unpinnedKeys.none { it in placed }) { "An app's name or line is kept twice." }
        for (t in layout.unpinned) {
            require(t.target is TileTarget.App) { "An unpinned entry keeps nothing." }
            require(t.name != null || t.line != null) { "An unpinned entry keeps nothing." }
        }
        require(layout.hidden.toSet().size == layout.hidden.size) { "A hidden tile isn't a tile's key." }
        require(layout.hidden.all(::validKey)) { "A hidden tile isn't a tile's key." }
        val groups = layout.groups
        require(groups.size <= Groups.READ) { "The layout has more than 128 groups." }
        for (g in groups) require(g.name == TileLines.normalize(g.name)) { "A group's name is empty or too long." }
        // Names are compared by Groups.key, not as raw strings.
        require(groups.map { Groups.key(it.name) }.toSet().size == groups.size) {
            "Two groups have the same name."
        }
        // Exactly one group has other set. None or two both fail.
        require(groups.count(Group::other) == 1) { "The layout needs exactly one Other group." }
        val family = groups.flatMap(Group::kinds)
        require(family.toSet().size == family.size) { "A kind of app is in two groups." }
        val groupNames = groups.mapTo(HashSet(), Group::name)
        for (t in layout.tiles + layout.unpinned) {
            require((t.name?.length ?: 0) <= HomeLayout.MAX_NAME) { "A tile's name is too long." }
            require(t.line == TileLines.normalize(t.line)) { "A tile's line isn't a line name." }
            require(t.line == null || t.line in groupNames) { "A tile's line names no group." }
            when (val target = t.target) {
                is TileTarget.App -> require(COMPONENT.matches(target.component)) { "An app tile names no app." }
                is TileTarget.Shortcut -> require(
                    target.packageName.isNotBlank() &&
                        target.shortcutId.isNotBlank() &&
                        target.label.length <= 200,
                ) { "A shortcut tile is incomplete." }
                is TileTarget.Link ->
                    require(Links.normalize(target.url) == target.url && target.label.length <= 200) {
                        "A link tile isn't an http or https address."
                    }
            }
        }
    }

    /** What [read] made of a file: the layout, the tiles dropped, and the version it came from. */
    data class Read(val layout: HomeLayout, val dropped: Int, val fromVersion: Int) {
        /** Nothing was dropped and the file had the current version. */
        val clean: Boolean
            get() = dropped == 0 && fromVersion == HomeLayout.VERSION

        /** Tiles were dropped, or the file came from a newer version. */
        val lossy: Boolean
            get() = dropped > 0 || fromVersion > HomeLayout.VERSION
    }
}
