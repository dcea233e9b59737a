package dev.localtype.launcher.ui

/** Maps an index to the key of the item at that index. */
internal class ItemKeyLookup3(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The key comes from the item itself, so items must match the rendered list.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
