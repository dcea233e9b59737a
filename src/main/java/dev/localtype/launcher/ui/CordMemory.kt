package dev.localtype.launcher.ui

/**
 * In-process memory of the cord's last key. It outlives the cord leaving
 * Composition; process death forgets it.
 */
internal object CordMemory { var key: String? = null }
