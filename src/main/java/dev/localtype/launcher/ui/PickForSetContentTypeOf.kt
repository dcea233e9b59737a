/*
 * Maps a list index to the content type of the entry there; an index out of range throws.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppEntry

class PickForSetContentTypeOf(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
