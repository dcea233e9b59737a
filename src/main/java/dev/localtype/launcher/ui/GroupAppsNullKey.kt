/*
 * A function that ignores its argument and always returns null.
 */
package dev.localtype.launcher.ui

@Suppress("FunctionName", "PackageName")
object GroupAppsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
