package dev.localtype.launcher.core

import dev.localtype.launcher.core.today.Segments

/**
 * How the clock block reads: which face shows the time, where each fact is
 * placed, how the date reads, and the per-face shape of the text.
 */
data class ClockSetup(
    val face: Face = Face.DIGITAL,
    /** One home per fact. A fact missing from the map is off. */
    val places: Map<Fact, Place> = DEFAULT_PLACES,
    /** How the date reads, whichever face shows it. */
    val dateForm: DateForm = DateForm.LONG,
    val shapes: Map<Face, Shape> = emptyMap(),
    val before: WordClock.Before = WordClock.Before.TILL,
) {
    /**
     * A fact missing from the map reads as off.
     */
    fun placeOf(fact: Fact): Place = places[fact] ?: Place.OFF

    /**
     * Replaces any earlier home for the fact, keeping one home per fact.
     */
    fun with(fact: Fact, place: Place): ClockSetup = copy(places = places + (fact to place))

    fun shape(face: Face): Shape = shapes[face] ?: Shape()

    fun withShape(face: Face, shape: Shape): ClockSetup = copy(shapes = shapes + (face to shape))

    // In fact order, so every reader lists them the same way without sorting.
    val withTime: List<Fact> get() = Fact.entries.filter { placeOf(it) == Place.WITH_TIME }

    /**
     * In fact order, like withTime.
     */
    val inNote: List<Fact> get() = Fact.entries.filter { placeOf(it) == Place.IN_NOTE }

    /**
     * True when something would be written in the note: a fact placed there, or,
     * with no face drawn, a fact placed with the time.
     */
    val hasNote: Boolean get() = inNote.isNotEmpty() || (face == Face.OFF && withTime.isNotEmpty())

    /** True when the weather is placed anywhere. Derived from the placement, never stored beside it. */
    val weatherInUse: Boolean get() = placeOf(Fact.WEATHER) != Place.OFF

    /** Every segment that has any place at all. */
    val reads: Segments get() = segments { it != Place.OFF }

    /** The segments that live in [place]. */
    fun segmentsIn(place: Place): Segments = segments { it == place }

    /**
     * Flags are passed by position, so this order must follow the parameter order of Segments.
     */
    private fun segments(keep: (Place) -> Boolean) = Segments(
        keep(placeOf(Fact.SUN)),
        keep(placeOf(Fact.MOON)),
        keep(placeOf(Fact.NEXT_EVENT)),
        keep(placeOf(Fact.ALARM)),
        keep(placeOf(Fact.BATTERY)),
    )

    /** A worded face outside English falls back to digits; the date stays with the time. */
    fun shown(english: Boolean): ClockSetup =
        if (english || !face.worded) this else {
            // mapValues only touches facts present in the map, so a fact with no entry stays off
            // here.
            val onKindle = places.mapValues { (fact, place) -> when {
                fact == Fact.DATE -> Place.WITH_TIME      // a digit, so legible
                place == Place.WITH_TIME -> Place.OFF     // would arrive in another language
                else -> place
            } }
            // The added pair forces the date to sit with the time even when the map had no entry
            // for it.
            copy(face = Face.DIGITAL, places = onKindle + (Fact.DATE to Place.WITH_TIME))
        }

    /**
     * Keys are stored by encode, so renaming one makes saved setups decode to the default face.
     */
    enum class Face(val key: String) {
        DIGITAL("digital"),
        WORDS("words"),
        SPOKEN("spoken"),
        /** No clock face is drawn. */
        OFF("off"),
        ;

        /**
         * Worded faces fall back to digits in shown() outside English.
         */
        val worded: Boolean get() = this == WORDS || this == SPOKEN
    }

    /** One of the facts about right now. Each renders where it is put ([Place]). */
    enum class Fact(val key: String) {
        /**
         * Keys are stored by encode. Renaming one sends that fact back to its default home.
         */
        DATE("date"),
        WEATHER("weather"),
        SUN("sun"),
        MOON("moon"),
        NEXT_EVENT("next_event"),
        ALARM("alarm"),
        BATTERY("battery"),
    }

    /** Where a fact renders: nowhere, with the time, or in the note. */
    enum class Place { OFF, WITH_TIME, IN_NOTE }

    /** How the text of one face is laid out. */
    data class Shape(
        val size: Int = 0,
        val fill: Boolean = false,
        val lines: Int? = null,
        val numbersStandOut: Boolean = true,
        val accent: Boolean = false,
        val align: Align = Align.HOME,
    ) {
        companion object {
            /**
             * Decode reads sizes outside this range as 0.
             */
            const val MIN_SIZE = -2
            const val MAX_SIZE = 2
            /**
             * Decode reads any other line count as null.
             */
            val LINES = setOf(2, 3)
        }
    }

    /** Where the lines stand. */
    enum class Align { HOME, START, CENTER, END }

    /** How the date reads, as a date-format skeleton. */
    enum class DateForm(val skeleton: String) {
        /**
         * Only the lowercased name is stored, never the skeleton.
         */
        LONG("EEEEdMMMM"),
        SHORT("EEEdMMM"),
        NUMBERS("Md"),
    }

    /** The settings that existed before this setup, read only by [migrate]. */
    data class Old(
        val clock: String? = null,
        val date: Boolean = false,
        val weather: Boolean = false,
        val sun: Boolean = false,
        val note: Boolean = true,
        val segments: Segments = Segments(calendar = false),
    )

    companion object {
        const val KEY = "clock_setup"

        /**
         * Written first by encode. Decode ignores it.
         */
        private const val VERSION = "v1"

        val DEFAULT_PLACES: Map<Fact, Place> = mapOf(
            Fact.DATE to Place.WITH_TIME,
            Fact.WEATHER to Place.OFF,
            Fact.SUN to Place.IN_NOTE,
            Fact.MOON to Place.IN_NOTE,
            Fact.NEXT_EVENT to Place.OFF,
            Fact.ALARM to Place.IN_NOTE,
            Fact.BATTERY to Place.IN_NOTE,
        )

        /**
         * Builds a setup from the old settings. Date form, shapes and the word before
         * the hour come from [keep] when given, otherwise from the defaults.
         */
        fun migrate(old: Old, keep: ClockSetup? = null): ClockSetup {
            val face = when (old.clock) {
                "SPOKEN" -> Face.SPOKEN
                "WORDS" -> Face.WORDS
                "OFF" -> Face.OFF
                null, "TIME", "TIME_DATE" -> Face.DIGITAL
                else -> Face.DIGITAL   // unknown keys fall back to the digital face
            }
            // "TIME" was the digital face without the date. Null, "TIME_DATE" and unknown keys
            // showed it, so "TIME_DATE" gives the date WITH_TIME and "TIME" gives OFF.
            val digital = face == Face.DIGITAL && old.clock != "TIME"
            val dateWasOnScreen = when (face) {
                Face.DIGITAL -> digital
                Face.WORDS, Face.SPOKEN -> old.date
                // With no face drawn, a date placed with the time lands in the note, so it counts
                // only if the note was on.
                Face.OFF -> old.note
            }
            val dateHome = if (dateWasOnScreen) Place.WITH_TIME else Place.OFF
            return ClockSetup(
                face = face,
                places = mapOf(
                    Fact.DATE to dateHome,
                    Fact.WEATHER to weatherHome(face, old.weather),
                    // A sun that was with the time stays there; otherwise it goes to the note.
                    Fact.SUN to (if (weatherHome(face, old.sun) == Place.WITH_TIME) Place.WITH_TIME
                        else noteHome(old, old.segments.sun)),
                    Fact.MOON to noteHome(old, old.segments.moon),
                    Fact.NEXT_EVENT to noteHome(old, old.segments.calendar),
                    Fact.ALARM to noteHome(old, old.segments.alarm),
                    Fact.BATTERY to noteHome(old, old.segments.battery),
                ),
                dateForm = keep?.dateForm ?: DateForm.LONG,
                shapes = keep?.shapes ?: emptyMap(),
                before = keep?.before ?: WordClock.Before.TILL,
            )
        }

        private fun weatherHome(face: Face, present: Boolean): Place =
            // Only a worded face carried these facts with the time.
            if (face.worded && present) Place.WITH_TIME else Place.OFF

        private fun noteHome(old: Old, present: Boolean): Place =
            if (old.note && present) Place.IN_NOTE else Place.OFF

        /**
         * "v1;face=digital;date=with_time;…;date_form=long;shape.digital=0,off,2,on,off,home".
         */
        fun encode(s: ClockSetup): String {
            val entries = mutableListOf(VERSION, "face=${s.face.key}")
            // Every fact is written, even when off, because decode reads a missing key as the
            // default home, and SUN would come back in the note.
            for (fact in Fact.entries) entries += "${fact.key}=${s.placeOf(fact).name.lowercase()}"
            entries += "date_form=${s.dateForm.name.lowercase()}"
            // Stored only when it differs from the default.
            if (s.before != WordClock.Before.TILL) entries += "before_hour=${s.before.word}"
            for (face in Face.entries) {
                // Absent and default shapes are skipped, and decode drops default shapes too, so a
                // round trip gives an equal setup.
                val shape = s.shapes[face] ?: continue
                if (shape == Shape()) continue
                entries += "shape.${face.key}=" + listOf(
                    shape.size.toString(),
                    shape.fill.onOff(),
                    shape.lines?.toString() ?: "-",
                    shape.numbersStandOut.onOff(),
                    shape.accent.onOff(),
                    shape.align.name.lowercase(),
                ).joinToString(",")
            }
            return entries.joinToString(";")
        }

        /**
         * Null for missing or blank text. Otherwise missing, corrupt and unknown
         * values read as the default, per field.
         */
        fun decode(text: String?): ClockSetup? {
            // Text with content but no readable field still gives the default setup, not null.
            if (text.isNullOrBlank()) return null
            val fields = text.split(';').mapNotNull { entry ->
                val cut = entry.indexOf('=')
                // Drops entries with no '=' or an empty key, including the leading version marker.
                if (cut <= 0) null else entry.substring(0, cut).trim() to entry.substring(cut + 1).trim()
            }.toMap()
            // Defaults for missing or unreadable fields come from a fresh setup.
            val current = ClockSetup()
            // After decode, every fact has an explicit entry in the map.
            val places = Fact.entries.associateWith { fact ->
                Place.entries.find { it.name.lowercase() == fields[fact.key] } ?: current.placeOf(fact)
            }
            return ClockSetup(
                face = Face.entries.find { it.key == fields["face"] } ?: current.face,
                places = places,
                dateForm = DateForm.entries.find { it.name.lowercase() == fields["date_form"] } ?: current.dateForm,
                shapes = Face.entries.mapNotNull { face ->
                    fields["shape.${face.key}"]?.let { face to shape(it) }
                }.filter { (_, shape) -> shape != Shape() }.toMap(),
                before = WordClock.Before.entries.find { it.word == fields["before_hour"] } ?: current.before,
            )
        }

        private fun Boolean.onOff() = if (this) "on" else "off"

        /** Missing, corrupt and out-of-range fields read as the default. */
        private fun shape(text: String): Shape {
            // Fields are positional and follow the order encode writes them.
            val effect = text.split(',').map { it.trim() }
            val current = Shape()
            fun flag(index: Int, fallback: Boolean) = when (effect.getOrNull(index)) {
                "on" -> true
                "off" -> false
                else -> fallback
            }
            return Shape(
                size = effect.getOrNull(0)?.toIntOrNull()
                    ?.takeIf { it in Shape.MIN_SIZE..Shape.MAX_SIZE } ?: current.size,
                fill = flag(1, current.fill),
                lines = effect.getOrNull(2)?.toIntOrNull()?.takeIf { it in Shape.LINES },
                numbersStandOut = flag(3, current.numbersStandOut),
                accent = flag(4, current.accent),
                align = Align.entries.find { it.name.lowercase() == effect.getOrNull(5) } ?: current.align,
            )
        }
    }
}
