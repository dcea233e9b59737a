package dev.localtype.launcher.ui

/** Maps an index to the key of the item at that index. */
internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if p1 is outside 0 until items.size.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
