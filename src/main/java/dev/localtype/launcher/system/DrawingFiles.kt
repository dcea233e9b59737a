/*
 * Reads and writes the two allowed drawings files inside a directory, choosing between the primary
 * file, its `.bak` copy and its `.new` copy. Before a write, `preserveFiles` renames any stale
 * copies to unique set-aside names, and then the caller's `atomicWrite` runs. Reads are capped at
 * 4,194,304 bytes by `bounded`.
 */
package dev.localtype.launcher.system

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

/**
 * Reads and writes the two drawings files inside [directory].
 *
 * Writes go through [atomicWrite]. This adapter decides which top-level
 * file may be read or written and sets existing files aside before replacement.
 */
class DrawingFiles(
    private val directory: File,
    private val atomicWrite: (File, ByteArray) -> Unit,
) : DrawingStorage.Disk {
    /**
     * Any other name fails `require` with IllegalArgumentException, so callers can never reach
     * paths outside these two files.
     */
    private fun file(name: String): File {
        require(name == "drawings.json" || name == "drawings.last-good.json")
        return File(directory, name)
    }

    override fun read(name: String): ByteArray? {
        val target = file(name)
        val attempt = File("${target.path}.bak")
        // A `.bak` copy takes priority over the primary file, which is why `write` and `preserve`
        // move it out of the way.
        val source = if (attempt.lstatNofollow() != null) attempt
        else if (target.lstatNofollow() != null) target
        else if (File("${target.path}.new").lstatNofollow() != null) {
            // A lone `.new` file means an interrupted write, so it is kept rather than being
            // treated as no data.
            throw IOException("An unfinished drawing file is kept for recovery.")
        } else return null

        val attributes = source.lstatNofollow()
        // Links are not followed, so a symlink or directory here fails the check.
        check(attributes != null && attributes.isRegularFile) {
            "The drawing file cannot be read."
        }
        return source.inputStream().use {
            bounded(it, 4_194_304)
        }
    }

    override fun write(name: String, bytes: ByteArray) {
        require(bytes.size <= 4_194_304)
        val target = file(name)
        val attempt = File("${target.path}.bak")
        val temporary = File("${target.path}.new")
        val preserve = buildList {
            // When a `.bak` exists, the current primary is set aside as well. Afterwards only the
            // freshly written primary remains for `read` to pick up.
            if (attempt.lstatNofollow() != null) add(target)
            add(attempt)
            add(temporary)
        }
        preserveFiles(preserve)
        atomicWrite(target, bytes)
    }

    override fun preserve(name: String) {
        val target = file(name)
        // Reads prefer the `.bak` file over the primary, so it is kept as well.
        preserveFiles(listOf(target, File("${target.path}.bak"), File("${target.path}.new")))
    }

    private fun preserveFiles(files: List<File>) {
        for (file in files.filter { it.lstatNofollow() != null }) {
            val destination = File(directory, "drawings.set-aside-${UUID.randomUUID()}-${file.name}")
            // A random UUID makes a collision unlikely. An existing destination or a failed rename
            // stops the process before `atomicWrite` runs.
            if (destination.lstatNofollow() != null || !file.renameTo(destination))
                throw IllegalStateException("The original drawings could not be kept.")
        }
    }

    private fun File.lstatNofollow(): BasicFileAttributes? =
        try {
            // Only a missing file yields null; other I/O errors propagate.
            Files.readAttributes(toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (_: NoSuchFileException) {
            null
        }

    companion object {
        internal fun bounded(input: InputStream, limit: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (out.size() <= limit) {
                val read = input.read(buffer, 0, minOf(buffer.size, limit + 1 - out.size()))
                if (read < 0) break
                if (read == 0) throw IOException("The drawing file could not be read.")
                out.write(buffer, 0, read)
            }
            if (out.size() > limit) throw IllegalArgumentException("The saved drawings are too large.")
            return out.toByteArray()
        }
    }
}
