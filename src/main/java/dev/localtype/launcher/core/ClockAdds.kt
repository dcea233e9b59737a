package dev.localtype.launcher.core

/** Which things may ride under the clock. */
data class ClockAdds(
    val date: Boolean = false,
    val weather: Boolean = false,
    val sun: Boolean = false,
) {
    /** Anything at all under the clock? */
    val any: Boolean get() = date || weather || sun

    /** Does anything need a place (location permission)? */
    val needsPlace: Boolean get() = weather || sun
}
