package dev.localtype.modelkit

import java.util.Locale

/** What a model file must be to be taken in, and how its size is written. */
object ModelImportRules {
    /** The only kind of file the engine loads. */
    const val EXTENSION = ".litertlm"

    /** Throws IllegalArgumentException, in words for the user, when the file can't be the model. */
    fun check(name: String, bytes: Long) {
        require(name.endsWith(EXTENSION, ignoreCase = true)) { "Choose a $EXTENSION file." }
        require(bytes > 0) { "That file is empty." }
    }

    /** A size in decimal units, as Android writes file sizes: "512 B", "3.1 MB", "2.6 GB". */
    fun formatBytes(bytes: Long): String {
        val units = listOf("B", "kB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1000 && unit < units.lastIndex) {
            value /= 1000
            unit++
        }
        return if (unit == 0) "$bytes B"
        else String.format(Locale.US, if (value < 10) "%.1f %s" else "%.0f %s", value, units[unit])
    }
}
