package dev.localtype.modelkit

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/** A model file known by its exact size and SHA-256 (lower-case hex). */
class PinnedModel(
    val fileName: String,
    val bytes: Long,
    val sha256: String,
    val displayName: String,
) {
    /**
     * Throws IllegalStateException when [file] is not this model; [checkCancelled] is called
     * between reads and may throw to stop the check.
     */
    fun verify(file: File, checkCancelled: () -> Unit) {
        check(file.length() == bytes) { "Gemma's file wasn't the expected size, so it was deleted." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            input.eachChunk(checkCancelled) { buffer, read -> digest.update(buffer, 0, read) }
        }
        check(hex(digest.digest()) == sha256.lowercase()) {
            "Gemma's file didn't match its SHA-256, so it was deleted."
        }
    }
}

/** Reads to the end in chunks, calling [checkCancelled] before each read. */
internal fun InputStream.eachChunk(checkCancelled: () -> Unit, chunk: (ByteArray, Int) -> Unit) {
    val buffer = ByteArray(1 shl 16)
    while (true) {
        checkCancelled()
        val read = read(buffer)
        if (read < 0) return
        chunk(buffer, read)
    }
}

internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

internal fun unhex(hex: String): ByteArray =
    hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
