package dev.localtype.launcher.core.today

/** An app with its score, the reason for it, and the app it followed, if any. */
data class Scored(
    val packageName: String,
    val score: Double,
    val why: Why,
    val after: String? = null,
)
