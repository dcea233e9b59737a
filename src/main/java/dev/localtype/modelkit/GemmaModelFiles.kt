package dev.localtype.modelkit

import android.content.Context
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Single owner of Gemma storage locations and acceleration state. */
class GemmaModelFiles(private val context: Context) {
  /** Keyboard-owned model storage, kept out of Auto Backup. */
  val directory: File
    get() = File(context.noBackupFilesDir, "models")

  /* An imported model is stored under a fixed name; its original file name
     is recorded in a file beside it. */
  val imported: File
    get() = File(directory, IMPORTED_FILE_NAME)
  val importedName: File
    get() = File(directory, "$IMPORTED_FILE_NAME.name")
  val downloaded: GemmaModelStore
    get() = GemmaModelStore(directory)

  /**
   * Legacy migration runs first. A non-empty imported file wins over a downloaded one.
   */
  fun active(): File? {
    migrateLegacy()
    return if (imported.isFile && imported.length() > 0) imported
    else downloaded.takeIf { it.isInstalled() }?.model
  }

  fun activeName(): String? {
    val file = active() ?: return null
    // A missing or blank recorded name falls back to the fixed file name.
    return if (file == imported) importedName.takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }
      ?: imported.name
    else downloaded.model.name
  }

  /**
   * Copies [input] in as the imported model and records [name] beside it. A file that breaks
   * [ModelImportRules] is not kept, and the model imported before stays.
   */
  fun import(input: InputStream, name: String) {
    directory.mkdirs()
    val temporary = File(directory, "$IMPORTED_FILE_NAME.new")
    try {
      temporary.outputStream().use { input.copyTo(it) }
      ModelImportRules.check(name, temporary.length())
      Files.move(
        temporary.toPath(), imported.toPath(),
        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
      )
    } finally {
      temporary.delete()
    }
    importedName.writeText(name)
  }

  /**
   * The marker is per file name, so each model gets its own NPU attempt.
   */
  fun npuAttemptMarker(file: File): File = File(directory, "${file.name}.npu-attempt")

  private fun migrateLegacy() {
    val legacy = File(context.filesDir, IMPORTED_FILE_NAME)
    // Skipped when an imported file already exists. If the rename fails, the legacy file is
    // deleted rather than kept.
    if (!legacy.isFile || imported.isFile) return
    directory.mkdirs()
    if (!legacy.renameTo(imported)) legacy.delete()
  }

  companion object {
    const val IMPORTED_FILE_NAME = "keyboard-gemma.litertlm"
  }
}
