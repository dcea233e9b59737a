package dev.localtype.launcher.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A launchable target.
 *
 * App-shaped targets carry an explicit Android user profile serial so apps from different
 * profiles stay distinguishable.
 */
@Serializable
sealed interface TileTarget {
    /** Key for this target. */
    val key: String

    /** An installed app component in a specific Android user profile. */
    @Serializable
    @SerialName("app")
    data class App(val profileSerial: Long, val component: String) : TileTarget {
        /**
         * Including the profile serial keeps one component in two profiles apart, e.g.
         * "app:0/a.b/.Main" and "app:10/a.b/.Main".
         */
        override val key: String get() = "app:$profileSerial/$component"
        /**
         * This is the text before the first '/', or the whole component if it has none.
         */
        val packageName: String get() = component.substringBefore('/')
    }

    /** A link with its display label. */
    @Serializable
    @SerialName("link")
    data class Link(val url: String, val label: String) : TileTarget {
        /**
         * The label is left out, so links sharing a URL share one key.
         */
        override val key: String get() = "link:$url"
    }

    /** A shortcut published by a package in a specific Android user profile. */
    @Serializable
    @SerialName("shortcut")
    data class Shortcut(
        val profileSerial: Long,
        val packageName: String,
        val shortcutId: String,
        val label: String,
    ) : TileTarget {
        override val key: String get() = "shortcut:$profileSerial/$packageName/$shortcutId"
    }
}
