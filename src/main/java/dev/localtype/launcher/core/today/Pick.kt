package dev.localtype.launcher.core.today

/**
 * A chosen app with its reason; unlike `Scored`, it carries no score.
 */
data class Pick(
    val packageName: String,
    val why: Why,
    /** The app this pick followed, if any. */
    val after: String? = null,
)
