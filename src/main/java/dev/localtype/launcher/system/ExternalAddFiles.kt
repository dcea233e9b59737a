/*
 * Stores one pending external home addition as a single file with ".bak" and ".new" siblings,
 * serving as the disk behind ExternalHomeAdd. Reads use the backup sibling first, then the main
 * file, and refuse when only the ".new" sibling is present. Every read is capped at a caller-given
 * byte limit. Before each write, existing material that may hold recovery data is copied to a
 * uniquely named set-aside file and hash-checked, so the overwrite never removes the only copy.
 * Writing and deleting go through the injected atomic functions, and delete then confirms that no
 * sibling is left.
 */
package dev.localtype.launcher.system

import dev.localtype.launcher.core.ExternalHomeAdd
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.UUID

/** System interface to pending-addition durability with salvage, verification, and atomic commit. */
class ExternalAddFiles(
    private val directory: File,
    private val atomicWrite: (File, ByteArray) -> Unit,
    private val atomicDelete: (File) -> Unit,
) : ExternalHomeAdd.Disk {
    private val file = File(directory, "home_external_add.json")
    private val backup = File(file.path + ".bak")
    private val pending = File(file.path + ".new")

    /**
     * Gives null only when the path is absent. Because of NOFOLLOW_LINKS, a symbolic link reports
     * its own attributes and is not a regular file, so callers reject it.
     */
    private fun attributes(path: File) = try {
        Files.readAttributes(path.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    } catch (e: NoSuchFileException) {
        null
    }

    override fun read(limit: Int): ByteArray? {
        val source = when {
            // When a ".bak" sibling exists it is read in preference to the main file.
            attributes(backup) != null -> backup
            attributes(file) != null -> file
            attributes(pending) != null -> throw IllegalStateException("An interrupted addition file is kept for recovery.")
            else -> return null
        }
        val readable = attributes(source)
        if (readable == null || !readable.isRegularFile) {
            throw IllegalStateException("The unfinished addition cannot be read.")
        }
        return source.inputStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Reads at most one byte past the limit, enough to tell an oversized file apart.
            while (output.size() <= limit) {
                // Never asks for more than limit + 1 bytes in total. For example, with limit
                // 10000, after two full reads the size is 8192, so the request is min(4096, 1809)
                // = 1809 bytes. If the file is longer, the size reaches 10001 and the loop ends.
                val read = input.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
                if (read < 0) break
                // Each request asks for at least one byte, so a zero-byte read would otherwise
                // loop forever; here it fails instead.
                check(read > 0)
                output.write(buffer, 0, read)
            }
            if (output.size() > limit) throw IllegalStateException("The pending addition is too large.")
            output.toByteArray()
        }
    }

    override fun write(bytes: ByteArray) {
        require(bytes.size <= 16384)
        // Without a backup, only a stray ".new" file is set aside. With a backup, all three
        // siblings are copied before the main file is replaced.
        val salvage = if (attributes(backup) == null) listOf(pending) else listOf(file, backup, pending)
        for (source in salvage) {
            val attributes = attributes(source) ?: continue
            if (!attributes.isRegularFile) throw IllegalStateException("Unexpected recovery material is kept untouched.")
            // Uses the same 16384-byte cap that write applies to new content.
            if (attributes.size() > 16384L) {
                throw IllegalStateException("Oversized recovery material is kept untouched.")
            }
            // The random UUID keeps each set-aside name distinct. createNewFile returns false for
            // an existing name, so the check refuses to copy over anything already there.
            val copy = File(directory, "home_external_add.set-aside-${UUID.randomUUID()}-${source.name}")
            check(copy.createNewFile())
            source.inputStream().use { input ->
                copy.outputStream().use { output ->
                    input.copyTo(output)
                    // Syncs the copy to storage before it is hashed and trusted.
                    output.fd.sync()
                }
            }
            // Reads both files back in full. On a mismatch it throws before atomicWrite, so the
            // main file is left as it was.
            if (!source.hash().contentEquals(copy.hash())) {
                throw IllegalStateException("The previous addition couldn't be kept.")
            }
        }
        atomicWrite(file, bytes)
    }

    override fun delete() {
        atomicDelete(file)
        // Fails with IllegalStateException if the main file, the backup or the pending sibling
        // still exists after atomicDelete.
        check(listOf(file, backup, pending).all { attributes(it) == null })
    }

    /**
     * Streams the whole file through SHA-256 in 4096-byte chunks. Memory use does not grow with
     * file size.
     */
    private fun File.hash(): ByteArray = MessageDigest.getInstance("SHA-256").let { digest ->
        inputStream().use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest()
    }
}
