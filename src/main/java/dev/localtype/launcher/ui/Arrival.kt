package dev.localtype.launcher.ui

// One new row's arrival: where it starts from and when.
internal class Arrival(val from: Float, val at: Long)
