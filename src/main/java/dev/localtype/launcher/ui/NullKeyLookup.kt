/*
 * A key function that ignores its item and always returns null.
 */
package dev.localtype.launcher.ui

private object NullKeyLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
