package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.roundToInt

import kotlinx.coroutines.Job

/**
 * The cord's value and its running motion (an animation job or a coast).
 */
internal class CordState {
    var pos by mutableFloatStateOf(0f)
    var held by mutableIntStateOf(0) // pos rounded to a key index; [tick] fires when it changes
    var moving: Job? = null
    var coast by mutableStateOf<CordCoast?>(null)
    var tick: () -> Unit = {}
    /**
     * Held changes only when the rounded index changes, so going from 2.4 to 2.6 ticks once (2 to
     * 3), and going from 2.6 to 2.9 does not tick.
     */
    fun set(v: Float) { pos = v; val r = v.roundToInt(); if (r != held) { held = r; tick() } }
    fun stop() { moving?.cancel(); moving = null; coast = null }
    /**
     * A finished job left in moving does not count as busy.
     */
    val busy get() = coast != null || moving?.isActive == true
}
