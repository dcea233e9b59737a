/*
 * Holds Compose helpers for the launcher home screen: a modifier that paints the navigation-bar
 * insets over its content, a lookup of hint text for each home variant, and three accessibility
 * checks. The touch-exploration check holds its value in state that a system listener updates for
 * as long as the composable stays in composition. The pointer-assist and outline checks read the
 * enabled accessibility services only when the `resumes` counter changes, so a caller sees
 * settings changes only after it bumps that counter. The outline check merges a touch-exploration
 * flag that its caller supplies with its own readings.
 */
package dev.localtype.launcher.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import dev.localtype.launcher.system.HomeSettings

/** Paints each side's navigation-bar inset in [color], over the content. */
@Composable
internal fun Modifier.navigationBackground(color: Color): Modifier {
    val navigationBars = WindowInsets.navigationBars
    // Keying the lambda on the insets and the colour gives drawWithContent the same lambda across
    // recompositions until either changes.
    val draw: ContentDrawScope.() -> Unit = remember(navigationBars, color) {
        {
            // The content draws first, so the inset rectangles land on top of it.
            drawContent()
            // Inset sizes come back as whole pixels; left and right take the layout direction, so
            // each bar is placed on its physical side.
            val left = navigationBars.getLeft(this, layoutDirection).toFloat()
            val top = navigationBars.getTop(this).toFloat()
            val right = navigationBars.getRight(this, layoutDirection).toFloat()
            val bottom = navigationBars.getBottom(this).toFloat()
            // A rectangle is drawn only for a side whose inset is positive, so a side with no
            // navigation bar stays untouched.
            if (left > 0f) drawRect(color, size = Size(left, size.height))
            if (top > 0f) drawRect(color, size = Size(size.width, top))
            if (right > 0f) {
                drawRect(color, topLeft = Offset(size.width - right, 0f), size = Size(right, size.height))
            }
            if (bottom > 0f) {
                // For example, a 48 px bottom inset on a 1080 × 2400 area fills the rectangle from
                // y = 2352 to y = 2400 across the full 1080 px width.
                drawRect(color, topLeft = Offset(0f, size.height - bottom), size = Size(size.width, bottom))
            }
        }
    }
    return drawWithContent(draw)
}

/**
 * The `when` has no else branch, so it must name every variant; LIST and PLANE get no hint text.
 */
internal fun variantHint(variant: HomeSettings.Variant): String =
    when (variant) {
        HomeSettings.Variant.LIST, HomeSettings.Variant.PLANE -> ""
        HomeSettings.Variant.HEX -> "By group: tap a group. Every app: drag, pinch, hold a cell."
        HomeSettings.Variant.RADIAL -> "Slide out to a kind, then along its apps; let go on one."
        HomeSettings.Variant.DRAW -> "Draw a shape to open its tile; hold a tile to teach one."
        HomeSettings.Variant.ARRIVALS -> "Counts show with Remember my app habits on."
        HomeSettings.Variant.ROSE -> "Tap a petal for its apps."
        HomeSettings.Variant.PATHS ->
            "Tap a name, or slide toward it and let go. Return to the middle to cancel."
        HomeSettings.Variant.MARGIN -> "Slide along the ruler, onto a name, and let go."
        HomeSettings.Variant.PARTING -> "Tap or slide on a group; its apps come to the top."
        HomeSettings.Variant.INDEX -> "Press a name, slide to the one you want, lift."
        HomeSettings.Variant.CHECKER ->
            "Tap a group heading for all its apps, or an app name to open it. Back returns."
        HomeSettings.Variant.MANDAZA -> "Tap a petal of the mandala for its apps."
        HomeSettings.Variant.REELS -> "Turn the groups to the line; tap any app."
        HomeSettings.Variant.ALMANAC -> "Tap a group's name for all its apps."
        HomeSettings.Variant.DUST -> "Ages and dust show with Remember my app habits on."
        HomeSettings.Variant.SHATTER -> "Tap a petal to break it into its apps. Closing mends it."
        HomeSettings.Variant.ROTOR -> "Turn the groups, then their apps, under one mark."
        HomeSettings.Variant.FILTER -> "Your own tags: tap one for its apps, two for the apps with both."
        HomeSettings.Variant.TRAIL -> "Your tiles, each with the apps you linked to it under Related."
        HomeSettings.Variant.PEOPLE -> "Names you type, each with the apps you use with that person."
        HomeSettings.Variant.MOBILE -> "The groups hang in balance; a tap hangs a group's apps."
        HomeSettings.Variant.PATERNOSTER ->
            "Every app in order of use on an endless lift, read at one line."
        HomeSettings.Variant.MARBLES -> "A marble for each app, sized by how often you open it."
        HomeSettings.Variant.LENS -> "Every app by group on one page, read through a lens."
        HomeSettings.Variant.ACCORDION -> "Each group's first apps; tap a group to open it in place."
        HomeSettings.Variant.PLATES -> "The groups as a pile of plates; tap a tab or slide the front one away."
        HomeSettings.Variant.GEAR -> "Every app on the rim of a gear; turn it past the notch."
        HomeSettings.Variant.FAN -> "Groups on a rail at the edge; tap or drag one in to fan out its apps."
        HomeSettings.Variant.WELL -> "A dot for each app; turn the field or tap a group's name to bring one into the well."
        HomeSettings.Variant.CORD -> "Every app hung on a cord; slide it, then tap any name to open it."
        HomeSettings.Variant.FLAPS -> "A flap for each group showing one app; tap it for the next, or open it."
    }

/** Whether touch exploration is on, kept current by a listener on the accessibility manager. */
@Composable
internal fun rememberTouchExploration(): Boolean {
    val context = LocalContext.current
    // If the system returns no AccessibilityManager, the state stays false and no listener is ever
    // registered.
    val manager = remember { context.getSystemService(AccessibilityManager::class.java) }
    // The initial value is read once; after that only the listener changes it.
    val state = remember { mutableStateOf(manager?.isTouchExplorationEnabled == true) }
    // The listener is removed on dispose, so it never outlives the composition; a different
    // manager re-registers it.
    DisposableEffect(manager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener {
            state.value = it
        }
        manager?.addTouchExplorationStateChangeListener(listener)
        onDispose { manager?.removeTouchExplorationStateChangeListener(listener) }
    }
    return state.value
}

/** Whether Switch Access or Voice Access is among the enabled accessibility services,
 * read again whenever [resumes] changes. */
@Composable
internal fun rememberPointerAssist(resumes: Int): Boolean {
    val context = LocalContext.current
    val manager = remember { context.getSystemService(AccessibilityManager::class.java) }
    // The service list is read again only when `resumes` changes, so a service turned on meanwhile
    // goes unnoticed until then.
    return remember(resumes) {
        val enabled = (manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?: emptyList())
        // Services are matched by a case-insensitive substring of their id, and FEEDBACK_ALL_MASK
        // lists services of every feedback type.
        enabled.any {
            it.id.contains("switchaccess", ignoreCase = true) ||
                it.id.contains("voiceaccess", ignoreCase = true)
        }
    }
}

/** Whether row outlines draw. `On` and `Off` decide it directly. `Auto` draws them when touch
 * exploration is on, Switch Access is enabled, high-contrast text is on, or the system font
 * weight is raised; the service list and the contrast setting are read again when [resumes]
 * changes. */
@Composable
internal fun rememberOutlines(
    setting: HomeSettings.Outlines,
    touchExploration: Boolean,
    resumes: Int,
): Boolean {
    // ON returns true and OFF returns false straight away, without reading any system setting.
    if (setting != HomeSettings.Outlines.AUTO) return setting == HomeSettings.Outlines.ON
    val context = LocalContext.current
    val config = LocalConfiguration.current
    val manager = remember { context.getSystemService(AccessibilityManager::class.java) }
    // Only Switch Access counts here; Voice Access alone, which does count in
    // rememberPointerAssist, does not turn outlines on.
    val switchAccess = remember(resumes) {
        val list = manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?: emptyList()
        list.any { it.id.contains("switchaccess", ignoreCase = true) }
    }
    val highContrast = remember(resumes) {
        // If the setting is absent it defaults to 0, and if reading it throws, the result is
        // false; in either case high contrast counts as off.
        runCatching {
            Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1
        }.getOrDefault(false)
    }
    // A raised system font weight (Android 12 and later) counts as bold text.
    val boldText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        config.fontWeightAdjustment > 0
    // Any single signal is enough to draw outlines; they stay off only when all four are false.
    return touchExploration || switchAccess || highContrast || boldText
}
