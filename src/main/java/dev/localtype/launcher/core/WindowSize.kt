package dev.localtype.launcher.core

/**
 * Adaptive-layout window-size classes using Material 3's breakpoints (dp).
 */
data class WindowSize(val widthDp: Float, val heightDp: Float) {

    constructor(widthDp: Int, heightDp: Int) : this(widthDp.toFloat(), heightDp.toFloat())

    enum class Width  { COMPACT, MEDIUM, EXPANDED }
    enum class Height { COMPACT, MEDIUM, EXPANDED }

    /**
     * Lower bounds are inclusive: 600 dp is MEDIUM and 840 dp is EXPANDED.
     */
    val widthClass: Width get() = when {
        widthDp < MEDIUM_WIDTH_DP    -> Width.COMPACT
        widthDp < EXPANDED_WIDTH_DP  -> Width.MEDIUM
        else                         -> Width.EXPANDED
    }

    /**
     * Likewise 480 dp is MEDIUM and 900 dp is EXPANDED.
     */
    val heightClass: Height get() = when {
        heightDp < MEDIUM_HEIGHT_DP    -> Height.COMPACT
        heightDp < EXPANDED_HEIGHT_DP  -> Height.MEDIUM
        else                           -> Height.EXPANDED
    }

    /**
     * Viewport is very short (below [SHORT_DP]).
     */
    val short: Boolean get() = heightDp < SHORT_DP

    /**
     * Split-screen / large-phone landscape — wider than tall and short on height.
     */
    val split: Boolean get() = widthDp > heightDp && short

    /**
     * Very narrow window (< 360 dp wide).
     */
    val narrow: Boolean get() = widthDp < NARROW_DP

    /**
     * Adaptive frame width in dp.
     *
     * Returns [widthDp] when [fills] is true, in split mode or on compact widths;
     * otherwise the width is clamped to [COLUMN_DP].
     *
     * @param fills When true, return the full window width.
     */
    fun frameWidthDp(fills: Boolean): Float =
        if (fills || split || widthClass == Width.COMPACT) widthDp
        else minOf(widthDp, COLUMN_DP)

    companion object {
        // SHORT_DP sits above MEDIUM_HEIGHT_DP, so a window 500 dp tall is MEDIUM yet still
        // [short].
        const val SHORT_DP              = 520f
        const val NARROW_DP             = 360f
        // Equals MEDIUM_WIDTH_DP, so a non-compact frame that is neither filled nor split is
        // always exactly 600 dp: a 1000 x 800 window gets 600.
        const val COLUMN_DP             = 600f

        const val MEDIUM_WIDTH_DP    = 600f
        const val MEDIUM_HEIGHT_DP   = 480f
        const val EXPANDED_WIDTH_DP  = 840f
        const val EXPANDED_HEIGHT_DP = 900f
    }
}
