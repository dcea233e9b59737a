package dev.localtype.launcher.ui

/** Default item key: none. */
object PieSliceNoKey : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? {
        // Returns null for every item; the `Nothing?` return type allows no other value.
        return null
    }
}
