/*
 * Loads a LiteRT-LM engine for whichever model file GemmaModelFiles reports as active, and runs
 * one-prompt generations on it. ensureLoaded must succeed before generate returns text, and
 * generate returns null while no engine is held. The engine, loadedPath and failedPath fields are
 * shared with status, which reads them to report progress. A path that failed on every backend is
 * not retried until forgetFailure runs.
 */
package dev.localtype.modelkit

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig

class GemmaEngine(private val context: Context) {
  @Volatile private var engine: Engine? = null
  @Volatile private var loadedPath: String? = null
  /**
   * Set to the model path once every chosen backend has failed; ensureLoaded then skips that path
   * until forgetFailure clears it.
   */
  @Volatile private var failedPath: String? = null
  private val files = GemmaModelFiles(context)

  fun status(): GemmaStatus {
    val model = files.active() ?: return GemmaStatus.MODEL_FILE_MISSING
    return when {
      // Ready only if the loaded engine belongs to the file that is active now; after a switch to
      // another file, status reports INITIALIZING until that file loads.
      engine != null && loadedPath == model.absolutePath -> GemmaStatus.READY
      failedPath == model.absolutePath -> GemmaStatus.UNAVAILABLE
      else -> GemmaStatus.INITIALIZING
    }
  }

  fun ensureLoaded() {
    val model = files.active()
    if (model == null) {
      close()
      return
    }
    if (
      (engine != null && loadedPath == model.absolutePath) || failedPath == model.absolutePath
    ) {
      return
    }
    close()
    // The NPU is tried only once per model: the marker is written before the
    // attempt and removed on success, so a leftover marker skips it next time.
    val marker = files.npuAttemptMarker(model)
    val acceleratedAllowed = isAcceleratorBuild(files.activeName())
    val backends =
      when {
        // Files not named as accelerator builds try the GPU, then the CPU, and stop at the first
        // that initializes.
        !acceleratedAllowed -> BACKENDS()
        // Accelerator builds try only the NPU, and only while no marker is left over; with a
        // marker the list is empty, so the path is marked failed at once.
        !marker.exists() -> listOf(Backend.NPU(context.applicationInfo.nativeLibraryDir))
        else -> emptyList()
      }
    for (backend in backends) {
      val usesApplicationNpu = backend::class.simpleName == "NPU"
      if (usesApplicationNpu) marker.writeText("attempted")
      val candidate =
        Engine(
          EngineConfig(
            modelPath = model.absolutePath,
            backend = backend,
            cacheDir = context.cacheDir.absolutePath,
          )
        )
      val startedAt = SystemClock.elapsedRealtime()
      try {
        candidate.initialize()
        Log.i(
          TAG,
          "Engine ready on ${backend::class.simpleName} in " +
            "${SystemClock.elapsedRealtime() - startedAt} ms",
        )
        if (usesApplicationNpu) marker.delete()
        engine = candidate
        loadedPath = model.absolutePath
        return
      } catch (error: Throwable) {
        Log.w(TAG, "Engine failed on ${backend::class.simpleName}: ${error.message}")
        // A failed candidate is closed, and any error from close is ignored, before the next
        // backend is tried.
        runCatching { candidate.close() }
      }
    }
    failedPath = model.absolutePath
  }

  fun generate(prompt: String, sampling: Sampling, maxTokens: Int): String? {
    val candidate = engine ?: return null
    return try {
      val conversation =
        candidate.createConversation(
          ConversationConfig(
            samplerConfig =
              SamplerConfig(
                topK = sampling.topK,
                topP = sampling.topP,
                temperature = sampling.temperature,
                seed = sampling.seed,
              ),
            maxOutputToken = maxTokens,
          )
        )
      // use closes the conversation after one reply, so each call starts without earlier turns.
      conversation.use { it.sendMessage(prompt).toString() }
    } catch (error: Throwable) {
      Log.w(TAG, "Generation failed: ${error::class.java.simpleName}")
      // Dropping the engine lets the next ensureLoaded rebuild it, since failedPath is left
      // unchanged.
      close()
      null
    }
  }

  fun close() {
    runCatching { engine?.close() }
    engine = null
    loadedPath = null
  }

  /** Allows the next load to retry a model that failed to initialize. */
  fun forgetFailure() {
    failedPath = null
  }

  companion object {
    private const val TAG = "LocalTypeModel"
    /**
     * A lambda, so each load gets new GPU and CPU backend objects.
     */
    private val BACKENDS = { listOf(Backend.GPU(), Backend.CPU()) }

    /** Vendor accelerators are limited to the build made for their specific SoCs. */
    fun isAcceleratorBuild(fileName: String?): Boolean =
      fileName?.contains("_Google_Tensor_", ignoreCase = true) == true ||
        fileName?.contains("_qualcomm_", ignoreCase = true) == true ||
        fileName?.contains(".qualcomm.", ignoreCase = true) == true ||
        fileName?.contains("mediatek", ignoreCase = true) == true
  }
}
