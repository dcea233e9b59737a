package dev.localtype.modelkit

/** Where the model download stands, with the bytes it holds so far. */
data class ModelDownloadProgress(
    val state: State,
    val bytes: Long = 0L,
    /** Why a FAILED download stopped, in words for the user. */
    val message: String? = null,
) {
    enum class State { IDLE, QUEUED, DOWNLOADING, VERIFYING, FAILED }

    /** Queued for a network, downloading or verifying. */
    val isActive: Boolean
        get() = state == State.QUEUED || state == State.DOWNLOADING || state == State.VERIFYING
}
