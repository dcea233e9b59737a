package dev.localtype.launcher.ui

import kotlinx.coroutines.Job

/** App-open state: the pending launch job and a serial counter. */
internal class Glides {
    /**
     * Null while no launch job is pending.
     */
    var apps: Job? = null
    var serial: Int = 0
}
