package dev.localtype.launcher.ui

/** LazyList content type lookup by index for the tile list. */
internal class TileContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException when index is outside items; items must match the list's
   * count.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
