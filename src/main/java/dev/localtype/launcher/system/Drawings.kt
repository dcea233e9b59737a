/*
 * Keeps saved drawings in one process-wide instance whose storage work runs on a single daemon
 * thread, so loads and saves never overlap; loading starts on creation and each published state
 * reaches state.
 */
package dev.localtype.launcher.system

import android.content.Context
import android.util.AtomicFile
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.TileTarget
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Drawings private constructor(context: Context) {

    /**
     * Tasks run in submission order, and the daemon thread never keeps the process alive.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { job ->
        Thread(job, "home-drawings").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * SupervisorJob keeps a failed background load from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableState = MutableStateFlow(DrawingState())

    val state: StateFlow<DrawingState> = mutableState

    private val storage = DrawingStorage(
        disk = DrawingFiles(context.noBackupFilesDir) { base, bytes ->
            val file = AtomicFile(base)
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                // Flushes the bytes to the device before finishWrite swaps the new file in, so a
                // crash leaves the old or new contents whole.
                stream.fd.sync()
                file.finishWrite(stream)
            } catch (e: Exception) {
                // Drops the partial file, keeping the old one, and rethrows so the save fails.
                file.failWrite(stream)
                throw e
            }
        },
        publish = { mutableState.value = it },
    )

    init {
        scope.launch { storage.load() }
    }

    suspend fun book(): DrawingBook = withContext(dispatcher) {
        // If the storage still reports LOADING, loads here and throws that load's error instead of
        // the ready check's.
        if (storage.state.phase == DrawingState.Phase.LOADING) storage.load().getOrThrow()
        check(storage.state.ready) { "The saved drawings could not be read." }
        checkNotNull(storage.state.book)
    }

    suspend fun retry(): Result<Unit> = withContext(dispatcher) {
        storage.load()
    }

    suspend fun restorePrevious(): Result<Unit> = withContext(dispatcher) {
        storage.restorePrevious()
    }

    suspend fun save(
        key: String,
        drawings: List<Drawing>,
        preset: ShapePreset?,
        target: TileTarget?,
        starter: StarterDrawing?,
        starterOn: Boolean,
    ): Result<Unit> = withContext(dispatcher) {
        storage.change { value ->
            val next = value.with(key, drawings, preset, target)
            // With no starter, starterOn is ignored.
            if (starter == null) next else next.withStarter(starter, starterOn)
        }
    }

    companion object {
        const val FILE = "drawings.json"
        const val MAX_BYTES = 4 * 1024 * 1024

        @Volatile
        private var instance: Drawings? = null

        fun of(context: Context): Drawings =
            instance ?: synchronized(this) {
                // Rechecked under the lock so racing threads build only one instance.
                instance ?: Drawings(context.applicationContext).also { instance = it }
            }
    }
}
