package dev.localtype.launcher.core

import java.util.Locale

/**
 * Drawer groups: an ordered list of named groups.
 *
 * Every tile files under exactly one group: the one named by its line, else
 * the group holding its kind (or the nearest ancestor kind), else the
 * `Other` group. The verbs below create, rename, move and remove groups;
 * `Other` itself cannot be removed.
 */
object Groups {

    /** The most groups [repair] reads from a store and keeps. */
    const val READ = 128

    /** The most groups the verbs will create. */
    const val MAX = 64

    /** Alpha bits that make a stored hue opaque. */
    private const val OPAQUE = 0xFF000000.toInt()

    /** Defaults: one group per root kind, then `Other`. */
    val DEFAULT: List<Group> = AppKind.roots.map { Group(it.line, listOf(it), hue = Hues.ofLine(it.line), own = it) } +
        Group("Other", other = true)

    /** One name per group: "Games" and "games" are the same group. */
    fun key(name: String): String = name.lowercase(Locale.ROOT)

    /** The group with this name, matched by [key]. */
    fun find(groups: List<Group>, name: String?): Group? {
        val k = TileLines.normalize(name)?.let { key(it) } ?: return null
        return groups.firstOrNull { key(it.name) == k }
    }

    /** The `Other` group, if there is one. */
    fun other(groups: List<Group>): Group? = groups.firstOrNull { it.other }

    /** Where a tile files: its line, else its kind, else Other. */
    fun nameOf(groups: List<Group>, tile: Tile, kind: AppKind?): String =
        Index(groups).nameOf(tile, kind)

    /** The view: groups in order, their tiles in store order, empties hidden. */
    fun arrange(groups: List<Group>, tiles: List<Tile>, kindOf: (Tile) -> AppKind?): List<Pair<String, List<Tile>>> {
        val index = Index(groups)
        val by = LinkedHashMap<String, MutableList<Tile>>()
        // Insertion order keeps leftover lines in first-tile order.
        for (t in tiles) by.getOrPut(index.nameOf(t, kindOf(t))) { ArrayList() }.add(t)

        val out = ArrayList<Pair<String, List<Tile>>>()
        for (g in groups) {
            // Removing leaves only names without a group. A later group with a duplicate key gets
            // no tiles, since the Index keeps the first.
            val gathered = by.remove(g.name) ?: continue
            out += g.name to gathered.toList()
        }
        // Lines with no group of their own still show, after the groups
        for ((name, gathered) in by) out += name to gathered.toList()
        return out
    }

    /**
     * Order the groups by where their first tile appears; groups without
     * tiles keep their relative order at the end. Marks the order as set.
     */
    fun settle(layout: HomeLayout, tiles: List<Tile>, kindOf: (Tile) -> AppKind?): HomeLayout {
        val index = Index(layout.groups)
        val rank = HashMap<String, Int>()
        // Ranks follow the first tile filed under each name. Tiles filing to B, A, B give B=0 and
        // A=1.
        for (t in tiles) rank.getOrPut(index.nameOf(t, kindOf(t))) { rank.size }
        // Groups with no tile rank Int.MAX_VALUE. The original index breaks ties, so those groups
        // keep their order at the end.
        val ordered = layout.groups.withIndex()
            .sortedWith(compareBy({ rank[it.value.name] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
        return layout.copy(groups = ordered, orderSet = true)
    }

    /**
     * The [fold], then [settle] while the order is not yet set.
     * `null` if the layout is unchanged.
     */
    fun maintenance(layout: HomeLayout, tiles: List<Tile>, kindOf: (Tile) -> AppKind?): HomeLayout? {
        // Fold runs first so settle ranks any groups it added.
        var owed = fold(layout, tiles, kindOf)
        if (!owed.orderSet) owed = settle(owed, tiles, kindOf)
        // Data-class equality: null lets callers skip storing an unchanged layout.
        return owed.takeIf { it != layout }
    }

    /**
     * [maintenance] against the installed apps: tiles that are hidden or
     * whose app or package is gone are left out, the rest are joined with
     * every app's tile, and kinds come from the app entries.
     */
    fun maintenance(layout: HomeLayout, apps: List<AppEntry>): HomeLayout? {
        val index = AppIndex(apps)
        val filed = HiddenApps.keys(layout.hidden, apps)
        val kept = layout.tiles.filter {
            it.key !in filed && when (val target = it.target) {
                // Only a launchable entry keeps an app tile
                is TileTarget.App -> index.entryFor(target) != null
                is TileTarget.Shortcut -> index.hasPackage(target.profileSerial, target.packageName)
                // Links need no installed app
                is TileTarget.Link -> true
            }
        }
        // The key set comes from every layout tile, including those filtered out above.
        return maintenance(
            layout,
            tiles = EveryApp.tiles(kept, layout.tiles.mapNotNullTo(HashSet()) {
                (it.target as? TileTarget.App)?.let(index::entryFor)?.target?.key
            }, apps, layout),
        ) { tile ->
            when (val target = tile.target) {
                is TileTarget.App -> index.entryFor(target)?.kind
                // A shortcut is classified by the App entry of its package
                is TileTarget.Shortcut -> apps.firstOrNull {
                    // Only the package name is compared, and the first entry with it is used.
                    it.target.packageName == target.packageName
                }?.kind
                is TileTarget.Link -> AppKind.WEB
            }
        }
    }

    /**
     * Fold kinds into groups: until kinds are settled, untouched groups of
     * non-root kinds are dropped unless [KindFold] keeps their kind, and
     * every kept kind without a group is placed ([place]). Marks kinds as
     * set; returns [layout] itself when nothing changed.
     */
    fun fold(layout: HomeLayout, tiles: List<Tile>, kindOf: (Tile) -> AppKind?): HomeLayout {
        // Untouched groups of non-root kinds, while kinds are not yet set
        val divided = if (layout.kindsSet) emptySet()
        else layout.groups.indices.filterTo(HashSet()) {
            val g = layout.groups[it]
            // A group is dropped only when its owner has a parent and it is still at default.
            !g.other && g.own?.parent != null && atDefault(layout, g)
        }
        // Kinds held by the remaining groups; Other's map to null
        val claimed = HashMap<AppKind, Int?>()
        for ((i, g) in layout.groups.withIndex())
            // takeUnless here tests the Groups object itself, so this maps a kind to this group's
            // index, or to null for Other. When several groups hold a kind, the last one's index
            // stays.
            if (i !in divided) for (k in g.kinds) claimed[k] = takeUnless { g.other }?.let { i }
        val divisible = AppKind.entries.filterTo(ArrayList()) { it !in claimed }

        // Tiles without a line, counted per kind
        val passage = HashMap<AppKind, Int>()
        // Tiles are counted only when some kind is unheld.
        if (divisible.isNotEmpty()) for (t in tiles) {
            if (t.line != null) continue
            kindOf(t)?.let { passage[it] = (passage[it] ?: 0) + 1 }
        }
        val paths = if (divisible.isEmpty()) emptySet()
        else KindFold.lines(passage, claimed, divisible)

        // A dropped group survives when KindFold keeps its own kind.
        var owed: List<Group> = layout.groups.filterIndexed { i, g ->
            i !in divided || g.own in paths
        }
        // Kept kinds without a group are placed, shallowest first
        for (k in AppKind.entries.sortedBy { generateSequence(it.parent) { p -> p.parent }.count() })
            if (k in paths && owed.none { k in it.kinds }) owed = place(owed, k)
        val folded = layout.copy(groups = owed, kindsSet = true)
        // Unchanged input comes back as the same instance.
        return if (folded == layout) layout else folded
    }

    /**
     * Add [kind] to the group named for its line; else, below [MAX], insert a
     * new group after the group of its nearest held ancestor (and that
     * ancestor's earlier descendants), or before Other.
     */
    private fun place(groups: List<Group>, kind: AppKind): List<Group> {
        fun descends(child: AppKind, ancestor: AppKind): Boolean =
            generateSequence(child.parent) { it.parent }.any { it == ancestor }

        val own = indexOf(groups, kind.line)
        if (own >= 0) {
            // Other never takes a kind here. The kind stays unplaced.
            if (groups[own].other) return groups
            return groups.mapIndexed { i, g ->
                if (i != own) g else g.copy(kinds = g.kinds + kind, own = g.own ?: kind)
            }
        }

        // At MAX, a kind with no named group gets none. Its tiles then file by ancestor or under
        // Other.
        if (groups.size >= MAX) return groups

        // With no held ancestor, the new group goes before Other, or at the end when there is no
        // Other.
        var at = groups.indexOfFirst { it.other }.takeIf { it >= 0 } ?: groups.size
        for (ancestor in generateSequence(kind.parent) { it.parent }) {
            val family = groups.indexOfFirst { !it.other && ancestor in it.kinds }
            if (family < 0) continue
            at = family + 1
            // Past the ancestor's descendants that come earlier in kind order
            while (at < groups.size) {
                val next = groups[at].own
                // Stops at an unowned group, a group outside the ancestor's line, or a descendant
                // later in kind order. This keeps sibling groups in ordinal order.
                if (next == null || !descends(next, ancestor) || next.ordinal >= kind.ordinal) break
                at++
            }
            // Only the nearest held ancestor decides the position.
            break
        }
        return groups.take(at) + Group(kind.line, listOf(kind), hue = Hues.ofLine(kind.line), own = kind) + groups.drop(at)
    }

    /**
     * Mend a stored layout: normalized, case-unique names, each kind in one
     * group, every root kind present, exactly one Other, a group for each
     * tile line, at most [READ] groups, opaque hues, and tile lines spelled
     * as their group.
     */
    fun repair(layout: HomeLayout): HomeLayout {
        var made = ArrayList<Group>()
        val seen = HashMap<String, Int>()
        val claimed = HashSet<AppKind>()
        for (g in layout.groups.asSequence().take(READ)) {
            val name = TileLines.normalize(g.name) ?: continue
            // The first group to claim a kind keeps it
            val kinds = g.kinds.filter { claimed.add(it) }
            val live = seen[key(name)]
            // The owner must still be held; an unowned group takes its first
            // kind when that kind's line is the group's name
            val own = (g.own ?: kinds.firstOrNull()?.takeIf { key(it.line) == key(name) })?.takeIf { it in kinds }
            if (live != null) {
                val w = made[live]
                // A later group whose name matches by key merges into the first. Hue and owner
                // come from the first non-null, and Other is set if either was.
                made[live] = w.copy(kinds = w.kinds + kinds, other = w.other || g.other, hue = w.hue ?: g.hue, own = w.own ?: own)
            } else {
                repairAdd(seen, made, Group(name, kinds, g.other, g.hue, own))
            }
        }

        // Every missing root kind comes back in its own group
        for (k in AppKind.roots) if (claimed.add(k)) {
            // A missing root kind joins a group already named for its line.
            val live = seen[key(k.line)]
            if (live != null) made[live] = made[live].let { it.copy(kinds = it.kinds + k, own = it.own ?: k) }
            else repairAdd(seen, made, Group(k.line, listOf(k), hue = Hues.ofLine(k.line), own = k))
        }

        // One Other: the first group marked Other, else the one named "Other", else a new one
        val stray: Int? = made.indexOfFirst { it.other }.takeIf { it >= 0 } ?: seen[key("Other")]
        // Every group but the chosen one loses its Other mark.
        if (stray != null) made = made.mapIndexedTo(ArrayList()) { i, g -> g.copy(other = i == stray) }
        else repairAdd(seen, made, Group("Other", other = true))

        // A group for every line a tile wears
        for (t in layout.tiles.asSequence() + layout.unpinned.asSequence()) {
            if (made.size >= READ) break
            val line = t.line ?: continue
            if (key(line) in seen) continue
            repairAdd(seen, made, Group(line, hue = Hues.ofLine(line)))
        }

        // Past the limit, kind groups stay and the later custom groups are cut
        if (made.size > READ) {
            // All byKind groups are kept. The rest fill READ minus their count, in order. When
            // byKind groups alone exceed READ, generic is negative and no other group is kept.
            val sacred = made.count { it.byKind }
            val generic = READ - sacred
            val kept = ArrayList<Group>()
            // This counter shadows the name map, which is not read again below.
            var seen = 0
            for (g in made) if (g.byKind) kept += g
            else { if (seen++ < generic) kept += g }
            made = kept
        }

        // Named groups get an opaque hue; Other has neither hue nor owner
        val colored = made.map {
            if (it.other) it.copy(hue = null, own = null)
            else it.copy(hue = (it.hue ?: Hues.ofLine(it.name))?.let { hue -> hue or OPAQUE })
        }

        // Tile lines take their group's spelling; lines without a group are cleared
        val homes = colored.associate { key(it.name) to it.name }
        // A line matching a group by key takes that group's spelling. A line with no group,
        // possible once the cap cut it, maps to null and is cleared.
        return relabel(layout.copy(groups = colored)) { homes[key(it)] }
    }

    /** Index and append together, so `seen` and `made` stay in step. */
    private fun repairAdd(seen: HashMap<String, Int>, made: MutableList<Group>, group: Group) {
        // The index is taken before the add, so it is the new group's position.
        seen[key(group.name)] = made.size
        made.add(group)
    }

    // ------------------------------------------------------------------
    // Verbs. All pure; each returns `layout` untouched when there is
    // nothing to do.
    // ------------------------------------------------------------------

    /** The outcome of naming a group. */
    interface Named {
        data object Blank : Named
        /** The layout with the group; [made] is false when it already existed. */
        data class Done(val layout: HomeLayout, val name: String, val made: Boolean = true) : Named
        /** Already at [MAX] groups. */
        data object Full : Named
        /** Another group already has the name. */
        data class Taken(val name: String) : Named
    }

    /** Return an existing group, or append a new one. */
    fun create(layout: HomeLayout, name: String?): Named {
        val n = TileLines.normalize(name) ?: return Named.Blank
        // An existing match returns its stored spelling, not the requested one.
        find(layout.groups, n)?.let { return Named.Done(layout, it.name, made = false) }
        if (layout.groups.size >= MAX) return Named.Full
        return Named.Done(layout.copy(groups = layout.groups + Group(n, hue = Hues.ofLine(n)?.let { it or OPAQUE })), n)
    }

    /**
     * [create] as a pair of layout and the group's stored name.
     *
     * @return Null when the name is blank or the groups are full.
     */
    fun ensure(layout: HomeLayout, name: String?): Pair<HomeLayout, String>? =
        (create(layout, name) as? Named.Done)?.let { it.layout to it.name }

    /**
     * Rename a group in place; tiles filed under the old name follow.
     * A name another group already has gives [Named.Taken].
     */
    fun rename(layout: HomeLayout, from: String, to: String?): Named {
        val n = TileLines.normalize(to) ?: return Named.Blank
        val at = indexOf(layout.groups, from)
        if (at < 0) return Named.Blank
        val g = layout.groups[at]
        // Only an exact match is a no-op. A case-only change such as "games" to "Games" goes
        // through, because the check below skips this group.
        if (n == g.name) return Named.Done(layout, n, made = false)

        val taken = layout.groups.withIndex().firstOrNull { it.index != at && key(it.value.name) == key(n) }
        if (taken != null) return Named.Taken(taken.value.name)

        val target = g.copy(
            name = n,
            hue = if (g.other) null
            else g.hue ?: Hues.ofLine(g.name) ?: Hues.ofLine(n),
        )
        val grouped = layout.groups.mapIndexed { i, x -> if (i == at) target else x }
        // Lines are matched by exact spelling. After repair, lines are spelled as their group.
        return Named.Done(relabel(layout.copy(groups = grouped)) { if (it == g.name) n else it }, n)
    }

    /**
     * Delete a group: its kinds go to Other and its tiles lose their line.
     * Other and missing groups leave the layout as it is.
     */
    fun remove(layout: HomeLayout, name: String): HomeLayout {
        val at = indexOf(layout.groups, name)
        if (at < 0) return layout
        val g = layout.groups[at]
        if (g.other) return layout

        // With no Other group, the removed group's kinds are held by no group.
        val grouped = layout.groups.filterIndexed { i, _ -> i != at }
            .map { if (it.other) it.copy(kinds = it.kinds + g.kinds) else it }
        return relabel(layout.copy(groups = grouped)) { if (it == g.name) null else it }
    }

    /**
     * Merge [from] into [to], then delete it: its kinds and its tiles follow.
     * The same group, Other as the source, or a missing group leaves the
     * layout as it is.
     */
    fun moveAll(layout: HomeLayout, from: String, to: String): HomeLayout {
        val at = indexOf(layout.groups, from)
        val onto = indexOf(layout.groups, to)
        // Other may be the target, never the source.
        if (at < 0 || onto < 0 || at == onto || layout.groups[at].other) return layout

        val gone = layout.groups[at]
        val home = layout.groups[onto]

        val grouped = layout.groups.mapIndexedNotNull { i, g ->
            when (i) {
                at -> null
                onto -> g.copy(kinds = g.kinds + gone.kinds)
                else -> g
            }
        }
        // Tiles take the target's stored spelling.
        return relabel(layout.copy(groups = grouped)) { if (it == gone.name) home.name else it }
    }

    /** The name an untouched group has: "Other", or its own kind's line. */
    fun defaultName(group: Group): String? =
        if (group.other) "Other" else group.own?.line

    /**
     * Whether a kind-made group is as a fold makes it: its default name,
     * only its own kind, and no tile wearing its name as a line.
     * A handmade group always counts as default.
     */
    fun atDefault(layout: HomeLayout, group: Group): Boolean {
        if (!group.fromKind) return true
        val kept = if (group.other) null else group.own
        return group.name == defaultName(group)
            && group.kinds == listOfNotNull(kept)
            && (layout.tiles.asSequence() + layout.unpinned.asSequence()).none { it.line == group.name }
    }

    /**
     * Return a kind-made group to its default: its own kind's line as name
     * (kept as is when another group has that name), only its own kind, and
     * that kind's hue. Tiles lose the old line, and the group's other root
     * kinds are filed again ([restore]).
     */
    fun backToDefault(layout: HomeLayout, name: String): HomeLayout {
        val at = indexOf(layout.groups, name)
        if (at < 0) return layout
        val g = layout.groups[at]
        if (!g.fromKind) return layout

        val kept = if (g.other) null else g.own
        val target = g.copy(
            name = (kept?.line ?: "Other")
                .takeIf { n -> layout.groups.withIndex().none { it.index != at && key(it.value.name) == key(n) } }
                // Another group has the default name: keep the current one
                ?: g.name,
            kinds = listOfNotNull(kept),
            hue = kept?.let { Hues.ofLine(it.line) },
        )
        val grouped = layout.groups.mapIndexed { i, x -> if (i == at) target else x }
        // Extra root kinds are refiled. Extra non-root kinds are just dropped and file through
        // their ancestors.
        return relabel(layout.copy(groups = grouped)) { if (it == g.name) null else it }
            .let { withRoots -> g.kinds.fold(withRoots) { l, k -> if (k != kept && k.parent == null) restore(l, k) else l } }
    }

    // ------------------------------------------------------------------
    // Kinds kept in Other.
    // ------------------------------------------------------------------

    /** The kinds held by Other; empty when there is no Other. */
    fun removed(layout: HomeLayout): List<AppKind> = other(layout.groups)?.kinds ?: emptyList()

    /**
     * Take [kind] out of Other and file it again ([restore]), unless its
     * line names Other or there is no room for a new group.
     */
    fun bringBack(layout: HomeLayout, kind: AppKind): HomeLayout {
        if (kind !in removed(layout)) return layout

        val named = find(layout.groups, kind.line)
        // A kind whose line names Other cannot leave it.
        if (named != null && named.other) return layout

        // No room is needed when a group with the kind's line exists.
        if (named == null && layout.groups.size >= MAX) return layout
        val off = layout.groups.map { if (it.other) it.copy(kinds = it.kinds - kind) else it }
        // Unlike place, restore appends any new group at the end.
        return restore(layout.copy(groups = off), kind)
    }

    /**
     * File [kind] into the group named for its line, else a new group at the
     * end, else (at [MAX]) into Other.
     */
    private fun restore(layout: HomeLayout, kind: AppKind): HomeLayout {
        val ok = indexOf(layout.groups, kind.line)
        if (ok >= 0)
            return layout.copy(groups = layout.groups.mapIndexed { i, g ->
                if (i == ok) g.copy(kinds = g.kinds + kind, own = g.own ?: kind) else g
            })
        // At MAX, the kind goes back into Other.
        if (layout.groups.size >= MAX)
            return layout.copy(groups = layout.groups.map {
                if (it.other) it.copy(kinds = it.kinds + kind) else it
            })
        return layout.copy(groups = layout.groups + Group(kind.line, listOf(kind), hue = Hues.ofLine(kind.line), own = kind))
    }

    /** Shift a group by [by] steps, clamped to the ends, and mark the order as set. */
    fun move(layout: HomeLayout, name: String, by: Int): HomeLayout {
        val at = indexOf(layout.groups, name)
        if (at < 0) return layout
        // Clamped to the ends: at=1 and by=-5 give 0.
        val to = (at + by).coerceIn(0, layout.groups.lastIndex)
        if (to == at) return layout

        val moved = layout.groups.toMutableList()
        val g = moved.removeAt(at)
        moved.add(to, g)
        return layout.copy(groups = moved, orderSet = true)
    }

    /** Back to [DEFAULT] with order and kinds unset; every tile loses its line. */
    fun reset(layout: HomeLayout): HomeLayout =
        relabel(layout.copy(groups = DEFAULT, orderSet = false, kindsSet = false)) { null }

    // ------------------------------------------------------------------
    // Internals.
    // ------------------------------------------------------------------

    private fun indexOf(groups: List<Group>, name: String?): Int {
        val k = TileLines.normalize(name)?.let { key(it) } ?: return -1
        return groups.indexOfFirst { key(it.name) == k }
    }

    /** The tile with its line changed; a null change clears the line. */
    private fun relabeled(tile: Tile, change: (String) -> String?): Tile {
        val label = tile.line ?: return tile
        val new = change(label)
        return if (new == label) tile
        else tile.copy(line = new)
    }

    /** Change every tile line; unpinned tiles left with neither name nor line are dropped. */
    private fun relabel(layout: HomeLayout, change: (String) -> String?): HomeLayout {
        fun each(tiles: List<Tile>) = tiles.map { relabeled(it, change) }
        val tiles = each(layout.tiles)
        // An unpinned tile with neither name nor line is dropped.
        val unpinned = each(layout.unpinned).filterNot { it.name == null && it.line == null }
        return layout.copy(tiles = tiles, unpinned = unpinned)
    }

    private class Index(groups: List<Group>) {
        private val byKey = HashMap<String, String>().apply {
            // The first group with a key wins, so an unrepaired store still resolves
            for (g in groups) putIfAbsent(key(g.name), g.name)
        }
        private val byKind = HashMap<AppKind, String>().apply {
            for (g in groups) for (k in g.kinds) putIfAbsent(k, g.name)
        }
        /**
         * With no Other group, unplaced tiles still file under the name "Other".
         */
        private val other = Groups.other(groups)?.name ?: "Other"

        fun nameOf(tile: Tile, kind: AppKind?): String {
            // A line with no group files under the line itself. arrange shows those names after
            // the groups.
            tile.line?.let { return byKey[key(it)] ?: it }
            // The kind's group, else the nearest ancestor's
            var k = kind
            while (k != null) {
                byKind[k]?.let { return it }
                k = k.parent
            }
            return other
        }
    }
}
