package dev.localtype.modelkit

/** What the model service can say of its model; the names travel as text in its replies. */
enum class GemmaStatus {
    MODEL_FILE_MISSING,
    INITIALIZING,
    READY,
    UNAVAILABLE,
}
