/*
 * Turns a per-item content-type function into a lookup by list position.
 */
package dev.localtype.launcher.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
