package dev.localtype.launcher.core

/**
 * Starter drawings: the app jobs each one answers and the shape preset it is drawn with.
 *
 * Declaration order is answer order: when two drawings want the same tile, the earlier one gets it.
 */
enum class StarterDrawing(val jobs: List<AppJob>, val preset: ShapePreset) {
    PHONE(listOf(AppJob.DIAL), ShapePreset.HANDSET),

    MESSAGES(listOf(AppJob.SMS, AppJob.MESSAGING), ShapePreset.T),

    CAMERA(listOf(AppJob.CAMERA), ShapePreset.CIRCLE),

    BROWSER(listOf(AppJob.BROWSER), ShapePreset.W),

    MAPS(listOf(AppJob.GEO, AppJob.MAPS), ShapePreset.PIN),

    PHOTOS(listOf(AppJob.GALLERY), ShapePreset.MOUNTAINS),

    CALENDAR(listOf(AppJob.CALENDAR, AppJob.NEW_EVENT), ShapePreset.THIRTY_ONE),

    CLOCK(listOf(AppJob.ALARMS, AppJob.NEW_ALARM, AppJob.TIMER), ShapePreset.Z),

    EMAIL(listOf(AppJob.EMAIL, AppJob.EMAIL_APP), ShapePreset.ENVELOPE);

    val shape: String get() = preset.shape
    val examples: List<List<List<Dollar.Point>>> get() = preset.examples

    companion object {
        /** Gives each drawing the first tile not yet taken that answers one of its packages. */
        fun assign(
            tiles: List<Pair<String, String>>,
            answering: (StarterDrawing) -> List<String>,
            starters: List<StarterDrawing> = entries,
        ): Map<StarterDrawing, String> = buildMap {
            // Once taken, a tile cannot go to a later drawing, so earlier entries in starters win.
            val taken = mutableSetOf<String>()
            for (drawing in starters) {
                // Each pair is tile first, package second. Packages are tried in answering order,
                // so the earliest package with a free tile decides.
                val tile = answering(drawing).distinct()
                    .firstNotNullOfOrNull { pkg -> tiles.find { it.second == pkg && it.first !in taken } }
                    ?: continue
                put(drawing, tile.first); taken += tile.first
            }
        }

        /**
         * Tiles whose drawing is on, whose tile has no shape yet, and whose preset is not already
         * chosen, keyed by tile.
         */
        fun atWork(
            assigned: Map<StarterDrawing, String>,
            on: (StarterDrawing) -> Boolean,
            shaped: (String) -> Boolean,
            chosen: Collection<ShapePreset>,
        ): Map<String, StarterDrawing> = assigned.filterKeys { drawing ->
            on(drawing) && !shaped(assigned[drawing]!!) && drawing.preset !in chosen
        }.entries.associate { (drawing, pkg) -> pkg to drawing }

        /**
         * This matches enum constant names exactly and is case-sensitive. Unknown names give null.
         */
        fun named(name: String): StarterDrawing? = entries.find { it.name == name }

        const val MARGIN = 1f

        const val MATCH = 5.25f
    }
}
