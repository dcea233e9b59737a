/*
 * Gives a file-private function that returns the larger of two Long values.
 */
package dev.localtype.launcher.ui

/**
 * Equal arguments return that same value.
 */
private val ReadRecordMax: (Long, Long) -> Long = { a, b -> maxOf(a, b) }
