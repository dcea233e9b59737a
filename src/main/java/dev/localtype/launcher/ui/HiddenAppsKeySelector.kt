/*
 * Turns a list position into the key of the hidden-app row stored there.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.HiddenApps

class HiddenAppsKeySelector(
    val key: (item: HiddenApps.Row) -> Any,
    val items: List<HiddenApps.Row>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
