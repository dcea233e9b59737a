package dev.localtype.launcher.ui

/** A steady size plus a size per word. */
internal class WordsSizes(val steady: Float, val sizeOf: Map<String, Float>)
