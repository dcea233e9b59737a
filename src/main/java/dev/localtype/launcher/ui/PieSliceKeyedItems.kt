package dev.localtype.launcher.ui

/** Maps an item index to the key of the item at that index. */
class PieSliceKeyedItems(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {

    /**
     * A non-Number argument throws ClassCastException. Long and Double values are truncated by
     * `toInt`.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? {
        // An index outside `items` throws IndexOutOfBoundsException.
        return key.invoke(items[index])
    }
}
