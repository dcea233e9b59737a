package dev.localtype.launcher.core.today

/**
 * Looks up the point of a US zip code in a table of `zip lat lon` lines,
 * sorted by zip.
 */
object ZipCodes {

    /** The 5-digit zip in [text] (`ZIP` or `ZIP-XXXX`), or null. */
    fun zipIn(text: String): String? =
        Regex("^\\s*(\\d{5})(?:-\\d{4})?\\s*$").find(text)?.groupValues?.get(1)

    /**
     * The latitude and longitude of [zip] in [lines], or null if it is
     * missing or malformed. Comment lines start with `#`; since the lines
     * are sorted, the scan stops as soon as it is past [zip].
     */
    fun find(zip: String, lines: Sequence<String>): Pair<Double, Double>? {
        for (line in lines) {
            // Skips comments and lines too short to hold five digits, a space and a value.
            if (line.startsWith("#") || line.length < 7) continue
            val key = line.substring(0, 5)
            // String order equals numeric order because every key is exactly five digits, so once
            // a key is past the zip the sorted table can't hold it.
            if (key < zip) continue
            if (key > zip) return null
            val parts = line.split(' ')
            // Only the first line for the zip is read; if it is malformed, the lookup gives null
            // without trying later lines.
            if (parts.size != 3) return null
            val lat = parts[1].toDoubleOrNull()
            val lon = parts[2].toDoubleOrNull()
            return if (lat != null && lon != null) lat to lon else null
        }
        return null
    }
}
