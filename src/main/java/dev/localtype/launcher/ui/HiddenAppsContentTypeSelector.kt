/*
 * Maps a list position to the content type of the hidden-app row stored there.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.HiddenApps

class HiddenAppsContentTypeSelector(
    val contentType: (item: HiddenApps.Row) -> Any?,
    val items: List<HiddenApps.Row>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
