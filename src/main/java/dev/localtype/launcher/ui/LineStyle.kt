package dev.localtype.launcher.ui

/** The width and dash pattern a line is drawn with. */
class LineStyle(val width: Float, val dash: FloatArray?)
