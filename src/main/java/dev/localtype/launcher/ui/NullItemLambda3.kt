package dev.localtype.launcher.ui

// Maps any item to null.
internal object NullItemLambda3 : (Any?) -> Nothing? { override fun invoke(p1: Any?) = null }
