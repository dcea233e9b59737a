package dev.localtype.modelkit

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The model behind a bound [Messenger]. This app is always served; another app only while sharing
 * is on, when R.array.modelkit_callers names it and it is signed with a certificate in
 * R.array.modelkit_known_certs. While a line is being written, callers in
 * R.array.modelkit_priority_callers wait their turn and the others hear busy.
 *
 * Each reply carries the question's `what` and `arg1`.
 */
class SharedModelService : Service() {
    private lateinit var engine: GemmaEngine
    /** Loads and lines run one at a time, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    /** Lines asked for and not yet answered. */
    private val writing = AtomicInteger()
    @Volatile private var loading = false
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { handle(it); true })

    override fun onCreate() {
        super.onCreate()
        engine = GemmaEngine(this)
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        worker.execute { engine.close() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun handle(message: Message) {
        val replyTo = message.replyTo ?: return
        val what = message.what
        val id = message.arg1
        val data = message.data
        val caller = caller(message.sendingUid)
        if (caller == null) {
            answer(replyTo, what, id) { putBoolean(KEY_REFUSED, true) }
            return
        }
        when (what) {
            MSG_STATUS -> {
                val status = engine.status()
                if (data.getBoolean(KEY_LOAD) && status == GemmaStatus.INITIALIZING && !loading) {
                    loading = true
                    worker.execute {
                        try {
                            engine.ensureLoaded()
                        } finally {
                            loading = false
                        }
                    }
                }
                answer(replyTo, what, id) {
                    putString(KEY_STATUS, status.name)
                    putBoolean(KEY_LOADS, status == GemmaStatus.INITIALIZING && loading)
                }
            }
            MSG_GENERATE -> {
                if (writing.get() > 0 && !caller.priority) {
                    answer(replyTo, what, id) { putBoolean(KEY_BUSY, true) }
                    return
                }
                val prompt = data.getString(KEY_TEXT)
                val sampling = Sampling(
                    data.getInt("topK"), data.getDouble("topP"), data.getDouble("temperature"), data.getInt("seed"),
                )
                val maxTokens = data.getInt(KEY_MAX_TOKENS, MAX_TOKENS)
                writing.incrementAndGet()
                worker.execute {
                    val text = try {
                        prompt?.let { engine.generate(it, sampling, maxTokens) }
                    } finally {
                        writing.decrementAndGet()
                    }
                    answer(replyTo, what, id) { putString(KEY_RESULT, text) }
                }
            }
        }
    }

    private class Caller(val priority: Boolean)

    /** Who sent a message, or null when they may not ask. */
    private fun caller(uid: Int): Caller? {
        if (uid == Process.myUid()) return Caller(priority = false)
        if (!ModelSharing.enabled(this)) return null
        val callers = resources.getStringArray(R.array.modelkit_callers)
        val certs = resources.getStringArray(R.array.modelkit_known_certs).map(::unhex)
        val known = packageManager.getPackagesForUid(uid).orEmpty().firstOrNull { name ->
            name in callers && certs.any { cert ->
                runCatching {
                    packageManager.hasSigningCertificate(name, cert, PackageManager.CERT_INPUT_SHA256)
                }.getOrDefault(false)
            }
        } ?: return null
        return Caller(priority = known in resources.getStringArray(R.array.modelkit_priority_callers))
    }

    private fun answer(to: Messenger, what: Int, id: Int, fill: Bundle.() -> Unit) {
        val reply = Message.obtain(null, what, id, 0).apply { data = Bundle().apply(fill) }
        // A caller that has gone away can't be told.
        runCatching { to.send(reply) }
    }

    companion object {
        const val MSG_STATUS = 1
        const val MSG_GENERATE = 5
        const val KEY_LOAD = "load"
        const val KEY_STATUS = "status"
        const val KEY_LOADS = "loads"
        const val KEY_TEXT = "text"
        const val KEY_MAX_TOKENS = "maxTokens"
        const val KEY_RESULT = "result"
        const val KEY_BUSY = "busy"
        const val KEY_REFUSED = "refused"
        /** The longest line, in tokens, for a caller that names no limit. */
        const val MAX_TOKENS = 48
    }
}
