package dev.localtype.launcher.ui

/** Maps an index to the key of the item at that index. */
internal class ItemKeyLookup2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * p1 must lie in 0 until items.size, or this throws.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
