package dev.localtype.launcher.ui

/** LazyList key lookup by index: applies [key] to the item at that position. */
internal class ItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException when index is outside items; items must match the list's
   * count.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
