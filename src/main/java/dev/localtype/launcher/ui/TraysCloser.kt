package dev.localtype.launcher.ui

import kotlinx.coroutines.flow.FlowCollector

/** Closes every tray whenever true is emitted. */
internal class TraysCloser(private val trays: Trays) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission does nothing; it never reopens any tray.
        if (value) trays.close()
    }
}
