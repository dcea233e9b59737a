/*
 * Builds three fixed sets of text styles, one for each home-screen face setting, and hands back
 * the set that matches a setting. Every style comes from one private helper, so a single TypeSet
 * has a single font family throughout. The families and the sets are built once, when the object
 * is first used, and are then shared.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.R
import dev.localtype.launcher.system.HomeSettings

object Faces {

    /**
     * Each of the two bundled families declares only the Medium weight, plus an italic for the
     * serif.
     */
    private val cormorant = FontFamily(
        Font(R.font.cormorant_garamond_500, FontWeight.Medium),
        Font(R.font.cormorant_garamond_500_italic, FontWeight.Medium, FontStyle.Italic),
    )
    private val plexMono = FontFamily(Font(R.font.ibm_plex_mono_500, FontWeight.Medium))

    /**
     * A null line leaves the line height unspecified, so the text falls back to its default.
     * Spacing is in em and so scales with size: 0.02 at 13sp gives about 0.26sp.
     */
    private fun style(
        family: FontFamily,
        size: Int,
        line: Int? = null,
        weight: FontWeight = FontWeight.Medium,
        italic: Boolean = false,
        spacing: Double = 0.0,
    ): TextStyle = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontFamily = family,
        letterSpacing = spacing.em,
        lineHeight = line?.sp ?: TextUnit.Unspecified,
    )

    /**
     * The arguments are positional, so their order must follow TypeSet's constructor. The eighth
     * one is a bare number, 1.2 here and 1.0 in the other sets. The "lnum" feature asks the font
     * for lining figures on the largest style.
     */
    val serif = TypeSet(
        style(cormorant, 76, 80).copy(fontFeatureSettings = "lnum"),
        style(cormorant, 17, italic = true),
        style(cormorant, 19),
        style(cormorant, 22),
        style(cormorant, 27, 32),
        style(cormorant, 31, 36),
        style(cormorant, 18),
        1.2f,
        style(cormorant, 22),
        style(cormorant, 19, 26),
        style(cormorant, 17, 23),
    )

    val sans = TypeSet(
        style(FontFamily.SansSerif, 56, weight = FontWeight.Light),
        style(FontFamily.SansSerif, 13, weight = FontWeight.Normal, spacing = 0.01),
        style(FontFamily.SansSerif, 14, spacing = 0.01),
        style(FontFamily.SansSerif, 17),
        style(FontFamily.SansSerif, 21, 27, weight = FontWeight.Medium),
        style(FontFamily.SansSerif, 24, weight = FontWeight.Normal),
        style(FontFamily.SansSerif, 14),
        1.0f,
        style(FontFamily.SansSerif, 18, weight = FontWeight.Normal),
        style(FontFamily.SansSerif, 16, 23, weight = FontWeight.Normal),
        style(FontFamily.SansSerif, 14, 19, weight = FontWeight.Normal),
    )

    val mono = TypeSet(
        style(plexMono, 56, spacing = 0.02),
        style(plexMono, 13, spacing = 0.02),
        style(plexMono, 14, spacing = 0.02),
        style(plexMono, 16),
        style(plexMono, 19, 25),
        style(plexMono, 22),
        style(plexMono, 14),
        1.0f,
        style(plexMono, 17),
        style(plexMono, 15, 22),
        style(plexMono, 13, 19),
    )

    /**
     * This when has no else branch, so a new Face value will not compile until it is mapped here.
     */
    fun of(face: HomeSettings.Face): TypeSet = when (face) {
        HomeSettings.Face.SERIF -> serif
        HomeSettings.Face.SANS -> sans
        HomeSettings.Face.MONO -> mono
    }
}
