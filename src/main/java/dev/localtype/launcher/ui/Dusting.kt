package dev.localtype.launcher.ui

/** A "dust everything" request: when it started and the density shown before it. */
internal class Dusting(val at: Long, val before: Float)
