/*
 * Turns a per-item key function into a lookup by list position.
 */
package dev.localtype.launcher.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
