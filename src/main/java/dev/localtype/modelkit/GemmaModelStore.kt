package dev.localtype.modelkit

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/** Owns Gemma files and receipts independently of Android storage APIs. */
class GemmaModelStore(
    directory: File,
    private val pinned: PinnedModel = GemmaArtifact.MODEL,
) {
    val model = File(directory, pinned.fileName)
    val partial = File(directory, "${pinned.fileName}.part")
    private val receipt = File(directory, "${pinned.fileName}.verified")

    /**
     * The receipt includes the model's modification time, so any later rewrite of the model
     * invalidates it. An unreadable receipt counts as not installed.
     */
    fun isInstalled(): Boolean = with(model) {
        isFile && length() == pinned.bytes && receipt.isFile &&
                runCatching { receipt.readText() == receiptText() }.getOrDefault(false)
    }

    fun activate(checkCancelled: () -> Unit) {
        try {
            pinned.verify(partial, checkCancelled)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IllegalStateException) {
            // Only a completed-but-invalid file is unusable. Other failures keep
            // the partial bytes so a later download can resume them.
            partial.delete()
            throw error
        }
        model.parentFile?.mkdirs()
        // The model is moved before the receipt is written, so the receipt records the moved
        // file's time. A crash in between leaves a model without a matching receipt, which is not
        // installed.
        Files.move(
            partial.toPath(), model.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
        // Writing to a temporary file and then moving it means readers never see a half-written
        // receipt.
        val temporary = File(receipt.parentFile, "${receipt.name}.new")
        temporary.writeText(receiptText())
        Files.move(
            temporary.toPath(), receipt.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * True even when only a receipt remains.
     */
    fun hasModelFiles(): Boolean = model.exists() || receipt.exists()
    fun hasFiles(): Boolean = hasModelFiles() || partial.exists()

    /** Deletes the model, its partial download and its receipt. */
    @Throws(IOException::class)
    fun remove() = remove { Files.deleteIfExists(it.toPath()) }

    /** Discards interrupted download bytes. */
    @Throws(IOException::class)
    fun removePartial() = removePartial { Files.deleteIfExists(it.toPath()) }

    @Throws(IOException::class)
    internal fun removePartial(delete: (File) -> Unit) = deleteChecked(partial, delete)

    @Throws(IOException::class)
    internal fun remove(delete: (File) -> Unit) {
        // Stops at the first file that survives deletion, so later files in the list stay.
        listOf(model, partial, receipt).forEach { deleteChecked(it, delete) }
    }

    @Throws(IOException::class)
    private fun deleteChecked(file: File, delete: (File) -> Unit) {
        // Fails if the file is still there after the delete attempt.
        delete(file)
        if (file.exists()) throw IOException("Some Gemma files could not be removed. Try again.")
    }

    private fun receiptText(): String =
        "${pinned.sha256}\n${pinned.bytes}\n${model.lastModified()}\n"
}
