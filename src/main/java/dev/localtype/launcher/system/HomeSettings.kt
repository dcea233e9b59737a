package dev.localtype.launcher.system

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import androidx.core.content.edit

import dev.localtype.launcher.core.AppSet
import dev.localtype.launcher.core.AppSets
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.PieSlices
import dev.localtype.launcher.core.ReleaseInfo
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.core.Touch

/**
 * Home preferences. Defaults are applied in the getters, so a fresh install has an answer
 * to every setting.
 */
class HomeSettings(
    private val prefs: SharedPreferences,
    /** Whether this is a debuggable build; retired variants stay available when it is. */
    val experiments: Boolean = false,
    /** The Today prefs, read when an old clock setup is migrated. */
    private val today: TodaySettings? = null,
) {
    constructor(context: Context) :
        this(
            prefs = HomePersistence.of(context).preferences("home_settings"),
            experiments = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            today = TodaySettings(context),
        )

    // ---- swipe actions ----
    // Four directions, one stored action each; an unset direction uses its default.
    enum class Direction { UP, DOWN, LEFT, RIGHT }

    /** The actions a swipe can invoke. */
    enum class SwipeAction {
        /**
         * Entries are stored by name. Renaming one makes existing choices fall back to the
         * direction's default.
         */
        ALL_APPS,
        NOTIFICATIONS,
        BRIEFING,

        /** Open one specific app; WHICH is stored apart, per direction. */
        APP,
        NOTHING,
    }

    fun swipe(direction: Direction): SwipeAction {
        // Keys are "swipe_up", "swipe_down", "swipe_left" and "swipe_right". setSwipe must build
        // the same key.
        val key = "swipe_${direction.name.lowercase()}"
        val default =
            when (direction) {
                Direction.UP -> SwipeAction.ALL_APPS
                Direction.DOWN -> SwipeAction.NOTIFICATIONS
                Direction.RIGHT -> SwipeAction.BRIEFING
                Direction.LEFT -> SwipeAction.NOTHING
            }
        // A key whose action was renamed or removed falls back to the default instead of killing
        // the caller: reading an unknown enum name throws, so guard it.
        return runCatching { SwipeAction.valueOf(prefs.getString(key, default.name)!!) }.getOrDefault(default)
    }

    fun setSwipe(
        direction: Direction,
        action: SwipeAction,
    ) {
        // The key must match the one swipe() reads.
        prefs.edit { putString("swipe_${direction.name.lowercase()}", action.name) }
    }

    // ---- the app an APP swipe opens ----
    // One key per direction holds "serial|component"; a missing or malformed value means no app.
    fun swipeApp(direction: Direction): TileTarget.App? {
        val d = direction.name.lowercase()
        // The value before the first '|' must parse as a Long. For example, "0|com.example/.Main"
        // gives serial 0 and component "com.example/.Main".
        val raw = prefs.getString("swipe_${d}_app", null) ?: return null
        val serial = raw.substringBefore('|').toLongOrNull() ?: return null
        // Everything after the first '|' is kept, so a component that itself contains '|'
        // survives.
        return TileTarget.App(serial, raw.substringAfter('|'))
    }

    fun setSwipeApp(
        direction: Direction,
        app: TileTarget.App,
    ) {
        val d = direction.name.lowercase()
        // The serial is written first, so the reader's split on the first '|' recovers both parts.
        prefs.edit { putString("swipe_${d}_app", "${app.profileSerial}|${app.component}") }
    }

    // A key whose value was renamed or removed falls back to the default instead of killing the
    // caller: reading an unknown enum name throws, so guard it.
    private inline fun <reified E : Enum<E>> read(
        key: String,
        default: E,
    ): E = runCatching { enumValueOf<E>(prefs.getString(key, default.name)!!) }.getOrDefault(default)

    // ---- look ----
    /** The home layout. Retired variants fall back to LIST unless experiments are on. */
    enum class Variant(
        val everyApp: Boolean = false,
        val colors: Boolean = false,
        val icons: Boolean = false,
        val retired: Boolean = false,
    ) {
        // The arguments are, in order, everyApp, colors, icons, retired. A true fourth argument
        // hides the variant unless experiments are on.
        LIST(false, true, true, false),
        HEX(true, true, true, false),
        PLANE(false, true, true, false),
        RADIAL(true, true, false, true),
        DRAW(false, true, true, false),
        ARRIVALS(true, true, true, false),
        ROSE(true, true, true, false),
        PATHS(false, true, true, false),
        MARGIN(true, true, false, false),
        PARTING(true, true, true, false),
        INDEX(true, true, false, false),
        CHECKER(true, true, true, false),
        MANDAZA(true, true, false, true),
        REELS(true, true, false, false),
        ALMANAC(true, true, false, false),
        DUST(true, false, false, true),
        SHATTER(true, false, false, true),
        ROTOR(true, true, true, false),
        MOBILE(true, false, false, true),
        FILTER(false, true, true, false),
        TRAIL(false, true, true, false),
        PEOPLE(false, true, true, false),
        PATERNOSTER(true, true, true, false),
        MARBLES(true, true, true, true),
        LENS(true, true, true, true),

        /** The column, folded: the names behind the folds, and the fold Enter runs is the shape. */
        ACCORDION(true, true, true, false),
        PLATES(true, true, true, false),
        GEAR(true, true, true, false),
        FAN(true, true, true, false),
        WELL(true, true, true, false),
        CORD(true, true, true, false),
        FLAPS(true, true, true, false),
        ;

        /** The variant this one is stored and shown as. */
        val family: Variant
            get() = when (this) {
                // Stored and shown as CHECKER. The setter saves the family, so ALMANAC is never
                // read back.
                ALMANAC -> CHECKER
                // Stored and shown as PARTING, in the same way as ALMANAC.
                REELS -> PARTING
                else -> this
            }
    }

    /** What HEX shows: kinds (default) or every app. */
    enum class HexShows { KINDS, EVERY_APP }

    enum class RoseStyle { PETALS, CIRCLE, TURNING }

    enum class TurningRing { PLAIN, GRAY, BRASS, STEEL }

    enum class RadialShape { CIRCLE, DIAL }

    enum class PetalSize { BY_COUNT, BY_USE }

    enum class Look { MINIMAL, LOCALTYPE }

    /** SYSTEM follows the OS; LIGHT and DARK pin a look. */
    enum class Theme { SYSTEM, LIGHT, DARK }

    /** UI motion policy: SYSTEM follows the OS setting, REDUCED reduces motion. */
    enum class Motion { SYSTEM, REDUCED }

    enum class Face { SERIF, SANS, MONO }

    /** Text size step and its scale factor. */
    enum class Size(
        val scale: Float,
    ) {
        SMALL(0.82f),
        MEDIUM(1.0f),
        LARGE(1.22f),
    }

    /** Text alignment. */
    enum class Align { START, CENTER, END }

    /** Tile colouring: off, by kind, or per app. */
    enum class Colors { OFF, KINDS, APPS }

    /** Line order: A-to-Z, most used, or newest first. */
    enum class LineOrder { A_TO_Z, MOST_USED, NEWEST }

    /** Which hand the layout anchors to. */
    enum class Hand { RIGHT, LEFT }

    /** Whether letters are outlined: AUTO, always, or never. */
    enum class Outlines { AUTO, ON, OFF }

    var variant: Variant
        get() {
            val family = read("variant", Variant.LIST).family
            // Reading has a side effect here: a stored PLANE is rewritten to HEX with every app
            // shown. After the write the stored value is HEX, so later reads never write again.
            // Change listeners fire on this rewrite.
            if (family == Variant.PLANE) {
                // A stored PLANE is rewritten as HEX showing every app.
                prefs.edit {
                    putString("variant", "HEX")
                    putString("hex_shows", "EVERY_APP")
                }
                return Variant.HEX
            }
            // Only the returned value falls back to LIST. The stored retired name is left as it
            // is, so it comes back once experiments are on.
            return if (family.retired && !experiments) Variant.LIST else family
        }
        set(value) {
            // Only the family name is saved, which keeps the stored value in step with what the
            // getter returns.
            prefs.edit { putString("variant", value.family.name) }
        }

    var hexShows: HexShows
        get() = read("hex_shows", HexShows.KINDS)
        set(value) {
            prefs.edit { putString("hex_shows", value.name) }
        }

    var roseStyle: RoseStyle
        get() = read("rose_style", RoseStyle.PETALS)
        set(value) {
            prefs.edit { putString("rose_style", value.name) }
        }

    var turningRing: TurningRing
        get() = read("turning_ring", TurningRing.GRAY)
        set(value) {
            prefs.edit { putString("turning_ring", value.name) }
        }

    var rotorRing: TurningRing
        get() = read("rotor_ring", TurningRing.PLAIN)
        set(value) {
            prefs.edit { putString("rotor_ring", value.name) }
        }

    /** A snapshot of the stored home appearance keys, for [restoreHomeAppearance]. */
    fun homeAppearance(): Map<String, Any?> = prefs.all.filterKeys { it in HOME_APPEARANCE_KEYS }

    /** Puts the appearance keys back as [before] had them; keys missing there are removed. */
    fun restoreHomeAppearance(before: Map<String, Any?>) {
        prefs.edit {
            for (key in HOME_APPEARANCE_KEYS) {
                // A key absent from the snapshot is removed. A value of any type without a branch
                // below leaves the current entry untouched.
                when (val value = before[key]) {
                    null -> remove(key)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Float -> putFloat(key, value)
                    is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
        }
    }

    var radialShape: RadialShape
        get() = read("radial_shape", RadialShape.CIRCLE)
        set(value) {
            prefs.edit { putString("radial_shape", value.name) }
        }

    var petalSize: PetalSize
        get() = read("petal_size", PetalSize.BY_COUNT)
        set(value) {
            prefs.edit { putString("petal_size", value.name) }
        }

    var look: Look
        get() = read("look", Look.MINIMAL)
        set(value) {
            prefs.edit { putString("look", value.name) }
        }

    var theme: Theme
        get() = read("theme", Theme.SYSTEM)
        set(value) {
            prefs.edit { putString("theme", value.name) }
        }

    var motion: Motion
        get() = read("motion", Motion.SYSTEM)
        set(value) {
            prefs.edit { putString("motion", value.name) }
        }

    // ---- checker-mode settings ----
    /** How many CHECKER columns go across. */
    var checkerAcross: Checker.Across
        get() = read("checker_across", Checker.Across.THREE)
        set(value) {
            prefs.edit { putString("checker_across", value.name) }
        }

    /** CHECKER's column pattern. */
    var checkerPattern: Checker.Pattern
        get() = read("checker_pattern", Checker.Pattern.CHECKER)
        set(value) {
            prefs.edit { putString("checker_pattern", value.name) }
        }

    /** Which hand the layout is anchored to; null when none has been chosen. */
    var hand: Hand?
        get() {
            val raw = prefs.getString("hand", null) ?: return null
            // An unknown stored name reads as null, the same as nothing chosen, rather than
            // throwing.
            return Hand.entries.find { it.name == raw }
        }
        set(value) {
            prefs.edit {
                // Null removes the key, so that "none chosen" can be told apart from any hand.
                if (value == null) remove("hand") else putString("hand", value.name)
            }
        }

    var marginStyle: Margin.Style
        get() = read("margin_style", Margin.Style.HAIRLINE)
        set(value) {
            prefs.edit { putString("margin_style", value.name) }
        }

    /** A pie's slice count, always passed through Pie.count. */
    var pieCount: Int
        get() = Pie.count(prefs.getInt("pie_count", 6))
        set(value) {
            prefs.edit { putInt("pie_count", Pie.count(value)) }
        }

    /** What a pie draws; null when nothing has been stored. */
    var pieSlices: List<TileTarget?>?
        get() = prefs.getString("pie_slices", null)?.let { PieSlices.decode(it) }
        set(value) {
            prefs.edit {
                if (value == null) remove("pie_slices") else putString("pie_slices", PieSlices.encode(value))
            }
        }

    /** Auto-filter sets. */
    var filterTags: List<AppSet>
        get() = AppSets.decode(prefs.getString("filter_tags", null))
        set(value) {
            prefs.edit { putString("filter_tags", AppSets.encode(value)) }
        }

    /** Trail link sets. */
    var trailLinks: List<AppSet>
        get() = AppSets.decode(prefs.getString("trail_links", null))
        set(value) {
            prefs.edit { putString("trail_links", AppSets.encode(value)) }
        }

    /** Social sets. */
    var people: List<AppSet>
        get() = AppSets.decode(prefs.getString("people", null))
        set(value) {
            prefs.edit { putString("people", AppSets.encode(value)) }
        }

    /** Keys of the hints already shown. */
    var hintsDone: Set<String>
        get() = prefs.getStringSet("hints_done", null)?.toSet() ?: emptySet()
        set(value) {
            prefs.edit { putStringSet("hints_done", value) }
        }

    /** Calls [changed] on every write to these prefs and once right away; returns the function
     *  that stops listening. */
    fun observeChanges(changed: () -> Unit): () -> Unit {
        // The listener is captured by the returned function. Keep that function referenced for as
        // long as changes are wanted, because SharedPreferences holds registered listeners only
        // weakly.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> changed() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // This runs once before any write, so the caller sees the current state without waiting
        // for a change.
        changed()
        return {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /** The clock's setup. With nothing stored, a committed store gets the default; otherwise the
     *  old clock keys are migrated and the result is written once. */
    var clockSetup: ClockSetup
        get() =
            ClockSetup.decode(prefs.getString("clock_setup", null))
                ?: if (prefs is CommittedPreferences) ClockSetup() else migrateClockSetup()
        set(value) {
            prefs.edit { putString("clock_setup", ClockSetup.encode(value)) }
        }

    fun migrateClockSetup(): ClockSetup {
        // Whatever clock_setup decodes to, possibly null, goes in alongside the old keys. Without
        // Today prefs, the Today part counts as enabled with the default segments.
        val migrated =
            ClockSetup
                .migrate(
                    ClockSetup.Old(
                        prefs.getString("clock", null),
                        prefs.getBoolean("clock_date", false),
                        prefs.getBoolean("clock_weather", false),
                        prefs.getBoolean("clock_sun", false),
                        today?.enabled ?: true,
                        today?.segments ?: ClockSetup.Old().segments,
                    ),
                    ClockSetup.decode(prefs.getString("clock_setup", null)),
                )
        // One write stores the result; the next getter call decodes what this wrote.
        clockSetup = migrated
        return migrated
    }

    // ---- text: size, face, alignment ----
    var size: Size
        get() = read("size", Size.MEDIUM)
        set(value) {
            prefs.edit { putString("size", value.name) }
        }

    var face: Face
        get() = read("face", Face.SERIF)
        set(value) {
            prefs.edit { putString("face", value.name) }
        }

    var align: Align
        get() = read("align", Align.START)
        set(value) {
            prefs.edit { putString("align", value.name) }
        }

    var outlines: Outlines
        get() = read("outlines", Outlines.AUTO)
        set(value) {
            prefs.edit { putString("outlines", value.name) }
        }

    /** Show the system wallpaper behind the launcher. Off by default. */
    var wallpaper: Boolean
        get() = prefs.getBoolean("wallpaper", false)
        set(value) {
            prefs.edit { putBoolean("wallpaper", value) }
        }

    var keyboardWithSearch: Boolean
        get() = prefs.getBoolean("keyboard_with_search", true)
        set(value) {
            prefs.edit { putBoolean("keyboard_with_search", value) }
        }

    /** Off by default. */
    var openOnlyMatch: Boolean
        get() = prefs.getBoolean("open_only_match", false)
        set(value) {
            prefs.edit { putBoolean("open_only_match", value) }
        }

    var allAppsSwipe: Boolean
        get() = prefs.getBoolean("all_apps_swipe", true)
        set(value) {
            prefs.edit { putBoolean("all_apps_swipe", value) }
        }

    var colors: Colors
        get() = read("colors", Colors.OFF)
        set(value) {
            prefs.edit { putString("colors", value.name) }
        }

    var icons: Boolean
        get() = prefs.getBoolean("icons", false)
        set(value) {
            prefs.edit { putBoolean("icons", value) }
        }

    // ---- touch timing ----
    var touchHold: Touch.Hold
        get() = read("touch_hold", Touch.Hold.STANDARD)
        set(value) {
            prefs.edit { putString("touch_hold", value.name) }
        }

    var touchSettle: Touch.Settle
        get() = read("touch_settle", Touch.Settle.QUICK)
        set(value) {
            prefs.edit { putString("touch_settle", value.name) }
        }

    var touchRepeats: Touch.Repeats
        get() = read("touch_repeats", Touch.Repeats.SHORT)
        set(value) {
            prefs.edit { putString("touch_repeats", value.name) }
        }

    var touchShortest: Touch.Shortest
        get() = read("touch_shortest", Touch.Shortest.ANY)
        set(value) {
            prefs.edit { putString("touch_shortest", value.name) }
        }

    var lineOrder: LineOrder
        get() = read("line_order", LineOrder.A_TO_Z)
        set(value) {
            prefs.edit { putString("line_order", value.name) }
        }

    /** DRAW's shape key choice; null = undecided, and [drawShapeKey] falls back to showing the
     *  key until drawing has been opened often enough. */
    var drawKeyChoice: Boolean?
        get() =
            if (prefs.contains("draw_shape_key")) {
                prefs.getBoolean("draw_shape_key", false)
            } else {
                null
            }
        set(value) {
            prefs.edit {
                if (value == null) remove("draw_shape_key") else putBoolean("draw_shape_key", value)
            }
        }

    var drawShapeKey: Boolean
        get() = drawKeyChoice ?: !drawOpened
        set(value) {
            // Assigning here stores an explicit choice, which stops the fallback to the open
            // count.
            drawKeyChoice = value
        }

    /** True once DRAW has been opened [DRAW_KEY_OPENS] times; the legacy boolean counts as done. */
    var drawOpened: Boolean
        get() =
            prefs.getInt("draw_open_count", if (prefs.getBoolean("draw_opened", false)) DRAW_KEY_OPENS else 0) >=
                DRAW_KEY_OPENS
        set(value) {
            // The count is removed so the boolean alone decides the next read. Setting false gives
            // 0, which is below 3.
            prefs.edit {
                remove("draw_open_count")
                putBoolean("draw_opened", value)
            }
        }

    // ---- updates (the built-in check) ----
    /** Check for a newer release automatically. On by default. */
    var autoUpdateCheck: Boolean
        get() = prefs.getBoolean("auto_update_check", true)
        set(v) = prefs.edit { putBoolean("auto_update_check", v) }

    /** What the last update check found. */
    class SeenRelease(
        val code: Int,
        val name: String,
        val installable: Boolean,
        val checkedAt: Long,
    )

    val seenRelease: SeenRelease
        get() =
            SeenRelease(
                prefs.getInt("update_latest_code", 0),
                prefs.getString("update_latest_name", null) ?: "",
                prefs.getBoolean("update_installable", false),
                prefs.getLong("update_checked_at", 0L),
            )

    fun setChecked(
        release: ReleaseInfo?,
        installable: Boolean,
        at: Long,
    ) {
        prefs.edit {
            // The check time is always written. A null release keeps the previous code, name and
            // installable flag.
            putLong("update_checked_at", at)
            if (release != null) {
                putInt("update_latest_code", release.versionCode)
                putString("update_latest_name", release.versionName)
                putBoolean("update_installable", installable)
            }
        }
    }

    var updateDismissedCode: Int
        get() = prefs.getInt("update_dismissed_code", 0)
        set(value) {
            prefs.edit { putInt("update_dismissed_code", value) }
        }

    /**
     * DRAW_KEY_OPENS is shared by the drawOpened getter and countDrawOpen, so both agree on when
     * DRAW counts as opened.
     */
    companion object {
        /**
         * Three opens: after that, an undecided shape key stops showing.
         */
        const val DRAW_KEY_OPENS = 3

        /**
         * These are the keys snapshotted and restored as one appearance. A new appearance setting
         * needs adding here, or a restore won't reset it.
         */
        private val HOME_APPEARANCE_KEYS =
            setOf(
                "variant", "hex_shows", "rose_style", "turning_ring", "rotor_ring", "margin_style",
                "draw_shape_key", "petal_size", "checker_across", "checker_pattern", "clock_setup",
                "colors", "icons", "line_order", "face", "size", "align", "theme", "look", "wallpaper",
                "hand",
            )

        /** Counts one more DRAW open into [values], stopping at [DRAW_KEY_OPENS]; the legacy
         *  draw_opened flag counts as done. */
        internal fun countDrawOpen(values: MutableMap<String, Any?>) {
            // A count that isn't an Int counts as missing. Examples: nothing stored gives 0, so 1
            // is written. With only draw_opened true it gives 3, so nothing is written. A stored
            // -2 is raised to 0, then 1 is written.
            val count =
                ((values["draw_open_count"] as? Int)
                    ?: if (values["draw_opened"] == true) DRAW_KEY_OPENS else 0).coerceAtLeast(0)
            // The stored count stops at DRAW_KEY_OPENS, so repeated opens never grow it further.
            if (count < DRAW_KEY_OPENS) {
                values["draw_open_count"] = count + 1
            }
        }
    }
}
