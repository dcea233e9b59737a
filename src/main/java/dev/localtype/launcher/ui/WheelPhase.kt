package dev.localtype.launcher.ui

/** Stages of the wheel; [WheelState.rest] returns it to [REST]. */
internal enum class WheelPhase { REST, AIM, SHOWN }
