package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

/**
 * A group of apps.
 *
 * [kinds] empty with [other] false is a letters group; anything else is
 * [byKind]. [hue] is an optional tint, and [own] the kind the group was
 * made from, if any.
 */
@Serializable
data class Group(
    val name: String,
    val kinds: List<AppKind> = emptyList(),
    val other: Boolean = false,
    val hue: Int? = null,
    val own: AppKind? = null,
) {
    // Whether the group is made up by app kind.
    val byKind get() = other || kinds.isNotEmpty()
    // Whether the group was made from a kind.
    val fromKind get() = other || own != null
}
