package dev.localtype.launcher.ui

/** Maps an index to the content type of the item at that index. */
internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if p1 is outside 0 until items.size.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
