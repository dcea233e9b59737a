package dev.localtype.launcher.ui

/** Default LazyList content type: none for every item. */
internal object NoKey : (Any?) -> Nothing? {
  /**
   * Null for every item puts all rows in one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
