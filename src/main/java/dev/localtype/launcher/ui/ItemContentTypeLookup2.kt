package dev.localtype.launcher.ui

/** Maps an index to the content type of the item at that index. */
internal class ItemContentTypeLookup2(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * p1 must lie in 0 until items.size, or this throws.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
