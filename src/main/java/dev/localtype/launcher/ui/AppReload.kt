package dev.localtype.launcher.ui

// Tracks one app list load at a time; a reload requested while a load
// runs marks that load's result as not current.
class AppReload {
    var current = false
        private set
    private var loading = false
    private var requestedAgain = false

    // Returns false and remembers the request if a load is already running.
    fun start(): Boolean {
        if (loading) {
            requestedAgain = true
            return false
        }
        // Not current while a load runs.
        current = false
        loading = true
        return true
    }

    fun finish(): Boolean {
        loading = false
        // False means a start came in during this load; that load never ran, so the caller
        // reloads.
        current = !requestedAgain
        requestedAgain = false
        return current
    }
}
