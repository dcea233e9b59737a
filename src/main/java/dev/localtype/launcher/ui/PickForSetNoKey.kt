/*
 * A function that gives null for every argument, whatever it is.
 */
package dev.localtype.launcher.ui

object PickForSetNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
