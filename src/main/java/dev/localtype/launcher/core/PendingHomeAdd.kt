package dev.localtype.launcher.core

/**
 * The state machine behind adding an element to the Home Screen.
 *
 * Saving and clearing are asynchronous; each reports its outcome through a
 * callback, and only the first outcome of a call is applied.
 */
internal class PendingHomeAdd(
    private val save: ((ExternalHomeAdd.Outcome) -> Unit) -> Unit,
    private val clear: ((ExternalHomeAdd.Outcome) -> Unit) -> Unit = {
        it(ExternalHomeAdd.Outcome.RETRY)
    },
    private val changed: (State) -> Unit = {},
) {
    // SAVED, UNAVAILABLE and DISCARDED are final: neither add() nor discard() starts from them.
    enum class State { READY, SAVING, RETRY, SAVED, UNAVAILABLE, NEEDS_REQUEST, DISCARDED }

    var state = State.READY
        private set

    /** The sheet closed; no further add or discard is started after that. */
    private var dismissed = false

    /**
     * Add it. Starts from READY, RETRY or NEEDS_REQUEST; a save that throws
     * counts as RETRY.
     */
    fun add() {
        if (dismissed || state !in setOf(State.READY, State.RETRY, State.NEEDS_REQUEST)) return
        // Entering SAVING first makes a repeated add(), or a discard(), during the save return
        // early, since neither accepts SAVING.
        update(State.SAVING)
        // Latched so that only the first outcome reported for this call is applied.
        var responded = false
        val respond: (ExternalHomeAdd.Outcome) -> Unit = { outcome ->
            if (!responded) {
                responded = true
                update(
                    when (outcome) {
                        ExternalHomeAdd.Outcome.SAVED -> State.SAVED
                        ExternalHomeAdd.Outcome.RETRY -> State.RETRY
                        ExternalHomeAdd.Outcome.NEEDS_REQUEST -> State.NEEDS_REQUEST
                        ExternalHomeAdd.Outcome.UNAVAILABLE -> State.UNAVAILABLE
                        ExternalHomeAdd.Outcome.DISCARDED -> State.DISCARDED
                    },
                )
            }
        }
        try {
            save(respond)
        } catch (t: Exception) {
            // If save already responded before throwing, the latch drops this RETRY.
            respond(ExternalHomeAdd.Outcome.RETRY)
        }
    }

    /**
     * The confirmation dialog's positive button. Only acts in NEEDS_REQUEST; a
     * clear that throws counts as RETRY.
     */
    fun discard() {
        if (dismissed || state != State.NEEDS_REQUEST) return
        // SAVING here also blocks add() and a second discard() until the clear reports.
        update(State.SAVING)
        var responded = false
        val respond: (ExternalHomeAdd.Outcome) -> Unit = { outcome ->
            if (!responded) {
                responded = true
                // DISCARDED means the clear landed; every other outcome goes back
                // to NEEDS_REQUEST, the one state a further tap may act on.
                update(
                    if (outcome == ExternalHomeAdd.Outcome.DISCARDED) State.DISCARDED
                    else State.NEEDS_REQUEST,
                )
            }
        }
        try {
            clear(respond)
        } catch (t: Exception) {
            respond(ExternalHomeAdd.Outcome.RETRY)
        }
    }

    /** The sheet closed; stops any further add or discard. */
    fun dismiss() {
        // An add or discard already in flight still applies its outcome and calls changed after
        // this.
        dismissed = true
    }

    private fun update(next: State) {
        state = next
        // state is set before changed runs, so a listener reading state sees next.
        changed(next)
    }
}
