package dev.localtype.launcher.ui

/** Maps an index to the content type of the item at that index. */
internal class ItemContentTypeLookup3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The type comes from the item itself, so items must match the rendered list.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
