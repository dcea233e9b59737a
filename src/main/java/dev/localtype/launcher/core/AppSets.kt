package dev.localtype.launcher.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Pure operations on app sets. */
object AppSets {
    const val MAX_SETS = 40
    const val MAX_APPS = 80
    const val MAX_NAME = 30
    // Longest set name accepted from restored data.
    const val MAX_KEY = 400

    // Caps the persisted payload.
    const val MAX_CHARS = 200_000

    /**
     * Stored text depends on this configuration; a different discriminator makes earlier data
     * decode as empty.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        classDiscriminator = "type"
    }
    private val list: KSerializer<List<AppSet>> = ListSerializer(AppSet.serializer())

    /**
     * Output is always cleaned, so encoding restored data gives the canonical form.
     */
    fun encode(sets: List<AppSet>): String = json.encodeToString(list, clean(sets))

    /**
     * Null and unreadable text both become an empty list.
     */
    fun decode(text: String?): List<AppSet> = text?.let(::read).orEmpty()

    /**
     * Returns the canonical JSON only when [text] can be read; otherwise null.
     */
    fun restored(text: String): String? = read(text)?.let(::encode)

    private fun read(text: String): List<AppSet>? {
        // Length is checked before any parsing, so oversized text is rejected cheaply.
        if (text.length > MAX_CHARS) return null
        return runCatching {
            // The nesting check runs before decoding, and any exception from either step yields
            // null rather than propagating.
            JsonNesting.requireBounded(text)
            clean(json.decodeFromString(list, text))
        }.getOrNull()
    }

    /** Untrusted restored data is bounded and deduplicated before it is used. */
    fun clean(sets: List<AppSet>): List<AppSet> {
        val seenNames = hashSetOf<String>()
        return sets.asSequence().mapNotNull { set ->
            val name = set.name.takeIf {
                it.isNotBlank() && it.length <= MAX_KEY && it.none(Char::isISOControl)
            } ?: return@mapNotNull null
            // Exact-match check, so the first of two identically named sets wins; unlike add,
            // names differing only in case both survive.
            if (!seenNames.add(name)) return@mapNotNull null

            // Tile keys must be unique within a set.
            val seen = hashSetOf<String>()
            // Duplicates are removed before take, so a set keeps up to MAX_APPS distinct tiles,
            // first occurrence winning.
            val tiles = set.apps.asSequence()
                .mapNotNull(AppSets::target)
                .filter { seen.add(it.key) }
                .take(MAX_APPS)
                .toList()
            AppSet(name, tiles)
        }.take(MAX_SETS).toList()
    }

    /** Cleans a restored tile's label; returns null for a tile that must be dropped. */
    private fun target(t: TileTarget): TileTarget? = when (t) {
        is TileTarget.App -> t
        is TileTarget.Shortcut -> t.copy(label = DisplayText.clean(t.label))
        // A link whose URL is not already normalized is dropped.
        is TileTarget.Link ->
            t.takeIf { Links.normalize(it.url) == it.url }
                ?.copy(label = DisplayText.clean(t.label))
    }

    /**
     * Truncation happens before trim, so the result may be shorter than MAX_NAME; a blank name
     * gives null.
     */
    fun name(raw: String): String? =
        DisplayText.clean(raw, MAX_NAME).trim().ifEmpty { null }

    /** Appends a new set; a duplicate name or a full collection is refused. */
    fun add(sets: List<AppSet>, raw: String): List<AppSet>? {
        val name = name(raw) ?: return null
        if (sets.size >= MAX_SETS) return null
        // Names must be unique case-insensitively.
        if (sets.any { it.name.equals(name, ignoreCase = true) }) return null
        return sets + AppSet(name)
    }

    fun remove(sets: List<AppSet>, name: String): List<AppSet> =
        sets.filter { it.name != name }

    fun appsOf(sets: List<AppSet>, name: String): List<TileTarget> =
        sets.firstOrNull { it.name == name }?.apps.orEmpty()

    fun holds(sets: List<AppSet>, name: String, target: TileTarget): Boolean =
        appsOf(sets, name).any { it.key == target.key }

    /**
     * Flips membership of [target] in the set [name]. A missing set is created
     * on first use; a full set is left unchanged.
     * [prune] drops sets that are empty afterwards.
     */
    fun toggle(
        sets: List<AppSet>,
        name: String,
        target: TileTarget,
        prune: Boolean = false,
    ): List<AppSet> {
        // A missing set is appended last.
        val base = if (sets.any { it.name == name }) sets else sets + AppSet(name)
        val edited = base.map { set ->
            if (set.name != name) {
                set
            } else if (set.apps.any { it.key == target.key }) {
                set.copy(apps = set.apps.filter { it.key != target.key })
            } else if (set.apps.size < MAX_APPS) {
                set.copy(apps = set.apps + target)
            } else {
                set
            }
        }
        // Pruning runs before clean, so the result is also deduplicated and capped; a set newly
        // appended when MAX_SETS already exist is cut off here.
        return clean(if (prune) edited.filter { it.apps.isNotEmpty() } else edited)
    }

    /** Tiles present in every set named in [chosen], in the order of the first such set. */
    fun inAll(sets: List<AppSet>, chosen: Collection<String>): List<TileTarget> {
        val picked = sets.filter { it.name in chosen }
        val first = picked.firstOrNull() ?: return emptyList()
        val rest = picked.drop(1).map { set -> set.apps.mapTo(hashSetOf()) { it.key } }
        // For A=[x,y,z] and B=[z,x], the result is [x,z]. Chosen names with no matching set are
        // ignored.
        return first.apps.filter { candidate -> rest.all { candidate.key in it } }
    }

    /**
     * Names of sets that are still worth offering.
     *
     * With nothing chosen every set remains. Otherwise the chosen sets remain,
     * along with any set holding a tile from the intersection of the chosen sets.
     */
    fun stillUseful(sets: List<AppSet>, chosen: Collection<String>): Set<String> {
        if (chosen.isEmpty()) return sets.mapTo(hashSetOf()) { it.name }

        val intersection = inAll(sets, chosen).mapTo(hashSetOf()) { it.key }
        return sets
            .filter { it.name in chosen || it.apps.any { app -> app.key in intersection } }
            .mapTo(hashSetOf()) { it.name }
    }
}
