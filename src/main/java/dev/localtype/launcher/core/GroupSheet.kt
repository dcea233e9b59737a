package dev.localtype.launcher.core

object GroupSheet {

    const val HOLD = "edit group"
    const val EDIT = "Edit group"

    /**
     * Everything the sheet on a group's header may offer. Moving is offered only where there
     * is room to move, `Remove` not for the fallback group, and `Default` only when the group
     * is not already at its default.
     */
    fun actions(layout: HomeLayout, name: String): List<GroupAction> {
        // With duplicate names the first match wins; an unknown name offers nothing.
        val i = layout.groups.indexOfFirst { it.name == name }
        if (i < 0) return emptyList()
        val group = layout.groups[i]
        return buildList {
            add(GroupAction.SHOW)
            add(GroupAction.RENAME)
            // A lone group gets neither EARLIER nor LATER.
            if (i > 0) add(GroupAction.EARLIER)
            if (i < layout.groups.lastIndex) add(GroupAction.LATER)
            add(GroupAction.ADD)
            if (!group.other) add(GroupAction.REMOVE)
            if (!Groups.atDefault(layout, group)) add(GroupAction.DEFAULT)
            add(GroupAction.ALL)
        }
    }

    /**
     * Position counted from one, or null for an unknown name; the second of three groups reads "2
     * of 3 in order".
     */
    fun place(layout: HomeLayout, name: String): String? {
        val i = layout.groups.indexOfFirst { it.name == name }
        if (i < 0) return null
        return "${i + 1} of ${layout.groups.size} in order"
    }

    /** The apps that can be added to the group: those not already in it. */
    fun <T> addable(apps: List<T>, name: String, groupOf: (T) -> String): List<T> =
        apps.filter { groupOf(it) != name }
}
