package dev.localtype.modelkit

/**
 * The model this app downloads, and where from. The address, size and SHA-256 are settings (Java
 * system properties) so that another copy of the file can be pinned; until the size and SHA-256 are
 * given, every download is refused at its check.
 */
object GemmaArtifact {
    const val DEFAULT_ADDRESS =
        "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm"

    val ADDRESS: String = System.getProperty("localtype.model.url", DEFAULT_ADDRESS)

    val MODEL = PinnedModel(
        fileName = "gemma-4-E2B-it.litertlm",
        bytes = System.getProperty("localtype.model.bytes")?.toLongOrNull() ?: 0L,
        sha256 = System.getProperty("localtype.model.sha256", ""),
        displayName = "Gemma 4 E2B",
    )
}
