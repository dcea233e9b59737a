/*
 * Picks the colour palette for the home screen from a look setting and a dark flag. The Minimal
 * look always uses fixed black and white values. The LocalType look uses fixed values below API 31
 * and builds a palette from system dynamic colour resources from API 31 on. `of` chooses between
 * them, `dynamic` reads the system colours through `dynamicColor`, and `fixed` lists the four
 * constant palettes.
 */
package dev.localtype.launcher.ui

import android.content.Context
import android.os.Build
import androidx.compose.ui.graphics.Color
import dev.localtype.launcher.system.HomeSettings

/**
 * The palettes of the two looks x {light, dark}.
 *
 * Minimal: black/white with low-opacity panels. LocalType: fixed values below API 31,
 * system dynamic colors from API 31 on.
 */
object Palettes {

    /** Minimal light. */
    val minimalLight: Palette = Palette(
        dark = false,
        background = Color(0xFFFFFFFF),
        text = Color(0xFF000000),
        secondary = Color(0xFF5E5E5E),
        hairline = Color(0xFFD4D4D4),
        press = Color(0x0D000000),
        scrim = Color(0xD6FFFFFF),
        accent = Color(0xFF000000),
    )

    /** Minimal dark. */
    val minimalDark: Palette = Palette(
        dark = true,
        background = Color(0xFF000000),
        text = Color(0xFFEDEDED),
        secondary = Color(0xFFA6A6A6),
        hairline = Color(0xFF2F2F2F),
        press = Color(0x0FFFFFFF),
        scrim = Color(0xCC000000),
        accent = Color(0xFFFFFFFF),
    )

    /** LocalType light, used below API 31. */
    private val localTypeLight: Palette = Palette(
        dark = false,
        background = Color(0xFFF5F6FA),
        text = Color(0xFF1B1C22),
        secondary = Color(0xFF555A69),
        hairline = Color(0xFFC5CAD6),
        press = Color(0x143F5AA9),
        scrim = Color(0xD6F5F6FA),
        accent = Color(0xFF3F5AA9),
    )

    /** LocalType dark, used below API 31. */
    private val localTypeDark: Palette = Palette(
        dark = true,
        background = Color(0xFF131418),
        text = Color(0xFFE5E6EE),
        secondary = Color(0xFFB0B4C2),
        hairline = Color(0xFF3A3D46),
        press = Color(0x14B4C4FF),
        scrim = Color(0xCC131418),
        accent = Color(0xFFB4C4FF),
    )

    /** The palette of one [look], per [dark]. */
    fun of(context: Context, look: HomeSettings.Look, dark: Boolean): Palette = when (look) {
        // Minimal ignores the context and the API level and returns one of the two shared
        // instances.
        HomeSettings.Look.MINIMAL -> if (dark) minimalDark else minimalLight
        // The system_neutral and system_accent colour resources exist only from API 31 (S), so
        // this check keeps older devices on the fixed palettes.
        HomeSettings.Look.LOCALTYPE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Builds a new Palette on each call from the context's current resources, so it is
            // never cached here.
            dynamic(context, dark)
        } else if (dark) {
            // Below API 31, LocalType falls back to the private fixed palettes.
            localTypeDark
        } else {
            localTypeLight
        }
    }

    /**
     * Resolves the resource to an ARGB int through the given context and wraps it as a Compose
     * Color.
     */
    private fun dynamicColor(context: Context, resId: Int): Color =
        Color(context.getColor(resId))

    // Neutrals for the backdrop, one accent.
    private fun dynamic(context: Context, dark: Boolean): Palette =
        if (dark) {
            // The scrim alpha 0.8 matches 0xCC (204/255) in the fixed dark palettes. The press
            // alpha 0.08 is about 0x14 (20/255, about 0.078).
            Palette(
                dark = true,
                background = dynamicColor(context, android.R.color.system_neutral1_900),
                text = dynamicColor(context, android.R.color.system_neutral1_50),
                secondary = dynamicColor(context, android.R.color.system_neutral2_200),
                hairline = dynamicColor(context, android.R.color.system_neutral2_700),
                press = dynamicColor(context, android.R.color.system_accent1_200).copy(alpha = 0.08f),
                scrim = dynamicColor(context, android.R.color.system_neutral1_900).copy(alpha = 0.8f),
                accent = dynamicColor(context, android.R.color.system_accent1_200),
            )
        } else {
            // The light palette swaps the dark palette's neutral shades: 50 becomes the background
            // and 900 the text, and 700 and 200 trade roles. It uses accent 600 instead of 200.
            // The scrim alpha 0.84 matches 0xD6 (214/255, about 0.839) in the fixed light
            // palettes.
            Palette(
                dark = false,
                background = dynamicColor(context, android.R.color.system_neutral1_50),
                text = dynamicColor(context, android.R.color.system_neutral1_900),
                secondary = dynamicColor(context, android.R.color.system_neutral2_700),
                hairline = dynamicColor(context, android.R.color.system_neutral2_200),
                press = dynamicColor(context, android.R.color.system_accent1_600).copy(alpha = 0.08f),
                scrim = dynamicColor(context, android.R.color.system_neutral1_50).copy(alpha = 0.84f),
                accent = dynamicColor(context, android.R.color.system_accent1_600),
            )
        }

    /** The complete fixed set (four palettes). */
    internal val fixed: List<Palette> get() = listOf(minimalLight, minimalDark, localTypeLight, localTypeDark)
}
