package dev.localtype.launcher.core

import kotlin.math.abs

/**
 * The settings allowlist: the keys each store may hold, and the type of each. [clean] filters
 * restored settings against it. An unknown store, an unknown key or a wrong-typed value is dropped
 * and counted.
 */
internal object SettingsSchema {

  enum class Type { STRING, BOOLEAN, INT, LONG, FLOAT, STRINGS }

  /** Longest string value accepted on restore. */
  const val MAX_STRING = 4096

  /** Largest string set accepted on restore. */
  const val MAX_SET = 256

  private val S = Type.STRING
  private val B = Type.BOOLEAN
  private val I = Type.INT
  private val L = Type.LONG
  private val SWIPE = Regex("swipe_(up|down|left|right)(_app)?")

  val KEYS: Map<String, Map<String, Type>> =
    mapOf(
      "home_settings" to
        mapOf(
          "align" to S,
          "board_order" to S,
          "checker_across" to S,
          "checker_pattern" to S,
          "clock" to S,
          "clock_setup" to S,
          "colors" to S,
          "face" to S,
          "hex_shows" to S,
          "line_order" to S,
          "look" to S,
          "margin_style" to S,
          "motion" to S,
          "outlines" to S,
          "petal_size" to S,
          "pie_slices" to S,
          "radial_shape" to S,
          "rose_style" to S,
          "turning_ring" to S,
          "rotor_ring" to S,
          "size" to S,
          "theme" to S,
          "touch_hold" to S,
          "touch_repeats" to S,
          "touch_settle" to S,
          "touch_shortest" to S,
          "update_latest_name" to S,
          "variant" to S,
          "mandaza_seed" to S,
          "filter_tags" to S,
          "trail_links" to S,
          "people" to S,
          "hand" to S,
          "all_apps_swipe" to B,
          "auto_update_check" to B,
          "clock_date" to B,
          "clock_sun" to B,
          "clock_weather" to B,
          "draw_shape_key" to B,
          "draw_opened" to B,
          "icons" to B,
          "keyboard_with_search" to B,
          "open_only_match" to B,
          "update_installable" to B,
          "wallpaper" to B,
          "draw_open_count" to I,
          "pie_count" to I,
          "update_dismissed_code" to I,
          "update_latest_code" to I,
          "update_checked_at" to L,
          "hints_done" to Type.STRINGS,
        ),
      "today_settings" to
        mapOf(
          "enabled" to B,
          "sun" to B,
          "moon" to B,
          "calendar" to B,
          "alarm" to B,
          "battery" to B,
          "suggest" to B,
          "calendar_offered" to B,
          "remember_habits" to B,
          "tone" to S,
          "custom" to S,
          "markets" to S,
          "place" to S,
        ),
    )

  /** Home keys that are skipped on restore: the updater's own state. */
  val NOT_RESTORED: Set<String> =
    setOf(
      "update_latest_name",
      "update_latest_code",
      "update_installable",
      "update_checked_at",
      "update_dismissed_code",
    )

  /** Home keys holding app lists, restored through [AppSets]. */
  val APP_SETS: Set<String> = setOf("filter_tags", "trail_links", "people")

  /** The declared type for (store, key), or null if unknown. Swipe keys resolve by regex. */
  fun typeOf(store: String, key: String): Type? {
    // Declared keys win; only keys not in the table fall through to the swipe pattern.
    KEYS[store]?.get(key)?.let {
      return it
    }
    if (store != "home_settings") return null
    // The regex must match the whole key: "swipe_left_app" is a string key, "swipe_left_apps" is
    // unknown.
    return if (SWIPE.matches(key)) Type.STRING else null
  }

  /** What to restore, and how many values were dropped to get there. */
  data class Cleaned(val settings: Map<String, Map<String, Any?>>, val dropped: Int)

  /** Filter [saved] (store → key → typed value) to declared keys and declared types. */
  fun clean(saved: Map<String, Map<String, Any?>>): Cleaned {
    /**
     * Counts single values, not stores: an unknown store with three keys adds 3.
     */
    var dropped = 0
    val cleaned =
      saved.mapNotNull { (bundle, map) ->
        val allowed = KEYS.containsKey(bundle)
        if (!allowed) {
          // Every value of an unknown store counts as dropped, and the store is left out of the
          // result.
          dropped += map.size
          return@mapNotNull null
        }
        val keys =
          map.mapNotNull { (key, value) ->
            // skipped without counting as dropped
            if (bundle == "home_settings" && key in NOT_RESTORED) return@mapNotNull null
            // Null here covers an unknown key, a wrong type, a failed bound and a stored null
            // value, and all count as dropped.
            val cleaned = typeOf(bundle, key)?.let { cleanValue(bundle, key, it, value) }
            if (cleaned == null) {
              dropped++
              return@mapNotNull null
            }
            key to cleaned
          }
        // A known store whose values were all dropped still appears, with an empty map.
        bundle to keys.toMap()
      }
    return Cleaned(cleaned.toMap(), dropped)
  }

  /** The restored value, or null when it does not fit the declared type. */
  private fun cleanValue(bundle: String, key: String, type: Type, value: Any?): Any? =
    when (type) {
      // App lists go through AppSets, without the length bound; pie slices are re-encoded.
      Type.STRING ->
        if (bundle == "home_settings" && key in APP_SETS) {
          (value as? String)?.let { AppSets.restored(it) }
        } else {
          (value as? String)?.takeIf { it.length <= MAX_STRING }?.let {
            // The length bound applies before re-encoding; a pie string that fails to decode
            // yields null and is dropped.
            if (bundle == "home_settings" && key == "pie_slices") pieSlices(it) else it
          }
        }
      // No conversion is made: an Int stored under a LONG key, or a Long under an INT key, is
      // dropped.
      Type.BOOLEAN -> value as? Boolean
      Type.INT -> value as? Int
      Type.LONG -> value as? Long
      // NaN fails this comparison and infinities exceed the bound, so both are dropped.
      Type.FLOAT -> (value as? Float)?.takeIf { abs(it) <= Float.MAX_VALUE }
      Type.STRINGS ->
        (value as? Set<*>)?.takeIf {
          // One bad item drops the whole set, counted as a single dropped value.
          it.size <= MAX_SET && it.all { item -> item is String && item.length <= MAX_STRING }
        }
    }

  /**
   * Re-encodes a pie-slice string with link and shortcut labels cleaned. A link whose url does not
   * normalize becomes an empty slice. Null if [text] does not decode.
   */
  fun pieSlices(text: String): String? {
    val slices = PieSlices.decode(text) ?: return null
    val cleaned =
      slices
        .map { slice ->
          when (slice) {
            is TileTarget.Link ->
              Links.normalize(slice.url)
                ?.let { slice.copy(label = DisplayText.clean(slice.label)) }
            is TileTarget.Shortcut -> slice.copy(label = DisplayText.clean(slice.label))
            else -> slice
          }
        }
    return PieSlices.encode(cleaned)
  }
}
