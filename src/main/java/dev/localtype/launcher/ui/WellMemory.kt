package dev.localtype.launcher.ui

/** The well's memory of itself across visits: last key and index. */
internal object WellMemory {
    /**
     * A process-wide singleton: these last while the process does, not beyond.
     */
    var key: String? = null
    var index: Int = 0
}
