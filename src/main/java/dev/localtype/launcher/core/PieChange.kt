package dev.localtype.launcher.core

/** One pie operation; applying it yields a Receipt with the choices before and after. */
sealed interface PieChange {
    /** Place a target in a slot. */
    data class Put(val slot: Int, val target: TileTarget) : PieChange

    /**
     * Clear a slot. When [expectedKey] is supplied, an empty slot also fails:
     * this action means "remove the target the user was looking at".
     */
    data class Clear(val slot: Int, val expectedKey: String? = null) : PieChange

    /** Move a slot by [by] positions. */
    data class Move(val slot: Int, val by: Int, val expectedKey: String? = null) : PieChange

    /** Drop the chosen slices so the default placement applies again. */
    data object Reset : PieChange

    /**
     * Restore [before], only while the stored choice still equals [expected].
     * Otherwise nothing is undone and later changes stay.
     */
    data class Undo(
        val before: List<TileTarget?>?,
        val expected: List<TileTarget?>?,
    ) : PieChange

    /** The new home plus the stored choices before and after; null means defaults. */
    data class Receipt(
        val home: StoredHome,
        val before: List<TileTarget?>?,
        val after: List<TileTarget?>?,
    )

    fun apply(home: StoredHome, apps: List<AppEntry>): Receipt {
        val storedBefore = PieContents.chosen(home.settings)
        val count = PieContents.count(home.settings)
        /**
         * Lazy, so Reset and Undo never build the default placement from the app list; only the
         * slot edits read it.
         */
        val placementBefore = lazy {
            storedBefore ?: PieContents.defaults(home.layout, apps)
        }
        val after = when (this) {
            is Put -> {
                require(slot in 0 until count)
                PieSlices.put(placementBefore.value, slot, target)
            }
            is Clear -> {
                require(slot in 0 until count)
                // Compares against the placement the user saw, defaults included. An empty slot
                // gives a null key, which never equals a supplied key.
                if (expectedKey != null &&
                    placementBefore.value.getOrNull(slot)?.key != expectedKey
                ) error("That slice changed. Open it again.")
                PieSlices.clear(placementBefore.value, slot)
            }
            is Move -> {
                require(slot in 0 until count)
                if (expectedKey != null &&
                    placementBefore.value.getOrNull(slot)?.key != expectedKey
                ) error("That slice changed. Open it again.")
                PieSlices.move(placementBefore.value, slot, by, count)
            }
            Reset -> null
            is Undo -> {
                // Compares stored choices, not placements: null means defaults, so undoing the
                // first edit expects null.
                if (storedBefore != expected) {
                    error("The pie changed after that step. Your newer choices are kept.")
                }
                before
            }
        }
        /**
         * Before records the stored choice, not the default placement, so an undo can return to
         * defaults.
         */
        return Receipt(
            home = PieContents.withChosen(home, after),
            before = storedBefore,
            after = after,
        )
    }
}
