package dev.localtype.launcher.core

/**
 * The handoff note between the rotor and the search strip: the text the next
 * search should start with, and whether it came from typing.
 */
class SearchSeed {
    data class Start(val text: String, val typing: Boolean)

    private var held: String? = null
    private var next: Start? = null

    /**
     * This replaces any pending start.
     */
    fun typed(text: String) { next = Start(text, typing = true) }

    /** Keeps a query aside until [resume]. */
    fun hold(query: String) { held = query }

    /** Hands back the held query, if there is one. */
    fun resume() { next = held?.let { Start(it, typing = false) }; held = null }

    /** The pending start, or an empty one; clears it either way. */
    fun take(): Start = (next ?: EMPTY).also { next = null }

    private companion object { val EMPTY = Start("", false) }
}
