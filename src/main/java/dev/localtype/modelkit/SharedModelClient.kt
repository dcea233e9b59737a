package dev.localtype.modelkit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asks the [SharedModelService] of [packageName], which must be signed with one of [certs] (hex
 * SHA-256 digests). The binding is kept for [LINGER_MS] after the last question, so the model stays
 * loaded between lines that come close together.
 */
class SharedModelClient(
    context: Context,
    private val packageName: String,
    private val certs: List<String>,
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger()
    private val lock = Any()
    private var connection: ModelConnection? = null

    /** What the service said to a status question. */
    sealed interface Peer {
        data class Answered(val status: GemmaStatus) : Peer
        /** The service turned the question away, or its package isn't signed as expected. */
        data object Refused : Peer
        data object Silent : Peer
    }

    /** The model's status; asking also starts a load of a model that isn't loaded. */
    suspend fun status(): Peer {
        if (!trusted()) return Peer.Refused
        val reply = ask(SharedModelService.MSG_STATUS, Bundle().apply { putBoolean(SharedModelService.KEY_LOAD, true) }, TIMEOUT_MS)
            ?: return Peer.Silent
        if (reply.getBoolean(SharedModelService.KEY_REFUSED)) return Peer.Refused
        val status = GemmaStatus.entries.firstOrNull { it.name == reply.getString(SharedModelService.KEY_STATUS) }
        return status?.let { Peer.Answered(it) } ?: Peer.Silent
    }

    /** One line, or null when the service is busy, refuses or doesn't answer within [timeoutMs]. */
    suspend fun generate(prompt: String, sampling: Sampling, maxTokens: Int, timeoutMs: Long): String? {
        if (!trusted()) return null
        val reply = ask(
            SharedModelService.MSG_GENERATE,
            Bundle().apply {
                putString(SharedModelService.KEY_TEXT, prompt)
                putInt("topK", sampling.topK)
                putDouble("topP", sampling.topP)
                putDouble("temperature", sampling.temperature)
                putInt("seed", sampling.seed)
                putInt(SharedModelService.KEY_MAX_TOKENS, maxTokens)
            },
            timeoutMs,
        ) ?: return null
        if (reply.getBoolean(SharedModelService.KEY_BUSY) || reply.getBoolean(SharedModelService.KEY_REFUSED)) return null
        return reply.getString(SharedModelService.KEY_RESULT)
    }

    /** Lets the service go now. */
    fun unbind() {
        main.removeCallbacks(letGo)
        val held = synchronized(lock) { connection.also { connection = null } } ?: return
        runCatching { context.unbindService(held) }
    }

    private val letGo = Runnable { unbind() }

    private fun trusted(): Boolean = certs.any { cert ->
        runCatching {
            context.packageManager.hasSigningCertificate(packageName, unhex(cert), PackageManager.CERT_INPUT_SHA256)
        }.getOrDefault(false)
    }

    /** The bound service's [Messenger], binding first when there is no live binding. */
    private suspend fun messenger(): Messenger? {
        val current = synchronized(lock) {
            connection?.takeIf { !it.dead } ?: ModelConnection(packageName).also { fresh ->
                connection?.let { runCatching { context.unbindService(it) } }
                val intent = Intent().setComponent(ComponentName(packageName, SharedModelService::class.java.name))
                val bound = runCatching { context.bindService(intent, fresh, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
                connection = fresh.takeIf { bound }
                if (!bound) fresh.service.complete(null)
            }
        }
        return current.service.await()
    }

    private suspend fun ask(what: Int, data: Bundle, timeoutMs: Long): Bundle? {
        main.removeCallbacks(letGo)
        try {
            return withTimeoutOrNull(timeoutMs) {
                val service = messenger() ?: return@withTimeoutOrNull null
                val id = ids.incrementAndGet()
                val answer = CompletableDeferred<Bundle>()
                val replies = Messenger(Handler(main.looper) { message ->
                    if (message.what == what && message.arg1 == id) answer.complete(message.data)
                    true
                })
                val sent = Message.obtain(null, what, id, 0).apply {
                    this.data = data
                    replyTo = replies
                }
                if (runCatching { service.send(sent) }.isFailure) return@withTimeoutOrNull null
                answer.await()
            }
        } finally {
            main.postDelayed(letGo, LINGER_MS)
        }
    }

    private companion object {
        /** How long a status question may take, bind included. */
        const val TIMEOUT_MS = 15_000L
        /** How long the binding outlives the last question. */
        const val LINGER_MS = 150_000L
    }
}
