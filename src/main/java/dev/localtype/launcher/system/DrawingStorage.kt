package dev.localtype.launcher.system

/**
 * The drawing book on a [Disk]: the main file and a last-good copy of the last checked save.
 * Every change of [state] goes to [publish]. Calls must come from one thread at a time.
 */
class DrawingStorage(
    private val disk: Disk,
    private val publish: (DrawingState) -> Unit,
) {
    interface Disk {
        /** The file's bytes, or null when there is no such file. */
        fun read(name: String): ByteArray?
        fun write(name: String, bytes: ByteArray)
        /** Sets the file aside under a new name, so that it no longer takes its own. */
        fun preserve(name: String)
    }

    var state = DrawingState()
        private set

    /**
     * Reads the book; no file is an empty book. A book that reads only after clamping is written
     * back, the original set aside. An unreadable file leaves the phase FAILED and the file in
     * place.
     */
    fun load(): Result<Unit> {
        set(DrawingState())
        return runCatching {
            val read = disk.read(Drawings.FILE)?.let { DrawingBook.read(it.decodeToString()) }
            val book = read?.book ?: DrawingBook()
            if (read != null && read.changed) {
                disk.preserve(Drawings.FILE)
                save(book)
            }
            set(DrawingState(DrawingState.Phase.READY, book))
        }.onFailure {
            set(DrawingState(DrawingState.Phase.FAILED, canRestorePrevious = runCatching { previous() }.isSuccess))
        }
    }

    /** Puts the last-good copy in place of the main file, which is set aside. */
    fun restorePrevious(): Result<Unit> = runCatching {
        val book = previous()
        disk.preserve(Drawings.FILE)
        save(book)
        set(DrawingState(DrawingState.Phase.READY, book))
    }

    /** Saves [transform] of the loaded book; refused while the book isn't loaded. */
    fun change(transform: (DrawingBook) -> DrawingBook): Result<Unit> = runCatching {
        val book = checkNotNull(state.book?.takeIf { state.ready }) { "The saved drawings could not be read." }
        val next = transform(book)
        if (next != book) save(next)
        set(state.copy(book = next))
    }

    private fun previous(): DrawingBook =
        DrawingBook.decode(checkNotNull(disk.read(LAST_GOOD)) { "There is no previous copy." }.decodeToString())

    /** Writes the main file, checks it reads back the same, then makes it the last-good copy. */
    private fun save(book: DrawingBook) {
        val bytes = DrawingBook.encode(book).encodeToByteArray()
        require(bytes.size <= Drawings.MAX_BYTES) { "The saved drawings are too large." }
        disk.write(Drawings.FILE, bytes)
        check(disk.read(Drawings.FILE)?.contentEquals(bytes) == true) { "The saved drawings couldn't be checked." }
        disk.write(LAST_GOOD, bytes)
    }

    private fun set(value: DrawingState) {
        state = value
        publish(value)
    }

    private companion object {
        const val LAST_GOOD = "drawings.last-good.json"
    }
}
