package dev.localtype.launcher.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import dev.localtype.launcher.core.today.LineTries
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.modelkit.ModelConnection

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Talks to the LocalType model service through a bound [Messenger].
 *
 * `door()` decides which install may be bound at all, and every answer is passed to
 * `SharedModel.line` before it is offered as a line.
 */
class LocalTypeModel(context: Context) : TodayWriter {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger()

    /** Only debuggable builds trace. */
    private val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    internal fun trace(what: String) {
        if (debuggable) Log.d("LocalTypeModel", what)
    }

    /** The most recent state learned from the service, or why no door was open. */
    @Volatile
    var lastState: SharedModel.State? = null
        private set

    /** Told `true` when a write starts waiting for the model to load, `false` when it stops. */
    @Volatile
    var onLoading: ((Boolean) -> Unit)? = null

    /** Which LocalType installs may be bound, narrowed step by step. */
    fun door(): SharedModel.Door {
        val pm = context.packageManager

        // Known packages that are installed.
        val present = SharedModel.PACKAGES.filterTo(mutableSetOf()) { package_ ->
            runCatching { pm.getPackageInfo(package_, 0) }.isSuccess
        }

        // Those that own a signature-level permission guarding an exported service.
        val watched = present.filterTo(mutableSetOf()) { package_ ->
            val line = runCatching {
                // A permission name that no package declares throws here and counts as absent.
                pm.getPermissionInfo(SharedModel.permission(package_), 0)
            }.getOrNull()

            // The permission must be declared by this same package and have signature protection.
            // A permission of the same name from another app does not count.
            line != null
                    && line.packageName == package_
                    && line.protection == PermissionInfo.PROTECTION_SIGNATURE
                    && service(package_) != null
        }

        // A signature permission is granted only when this app is signed with the same certificate
        // as the declaring package.
        val granted = watched.filterTo(mutableSetOf()) { package_ ->
            context.checkSelfPermission(SharedModel.permission(package_)) ==
                    PackageManager.PERMISSION_GRANTED
        }

        val debug = context.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE != 0

        // Trusted certificate digests, given as hex strings.
        val certs = SharedModel.trustedCerts(debug).map { cert ->
            cert.chunked(2)
                .map { byte -> byte.toInt(16).toByte() }
                .toByteArray()
        }

        // Granted packages signed with one of the trusted certificates.
        val trusted = granted.filterTo(mutableSetOf()) { package_ ->
            certs.any { cert ->
                runCatching {
                    pm.hasSigningCertificate(
                        package_,
                        cert,
                        PackageManager.CERT_INPUT_SHA256
                    )
                }.getOrDefault(false)
            }
        }

        return SharedModel.door(Build.VERSION.SDK_INT, present, watched, granted, trusted)
    }

    /** The first known service of [package_] that is exported and guarded by its permission. */
    private fun service(package_: String): ComponentName? =
        SharedModel.SERVICES.firstNotNullOfOrNull { klass ->
            val component = ComponentName(package_, klass)

            // A missing component throws, and that service is skipped.
            runCatching {
                context.packageManager.getServiceInfo(component, 0)
            }.getOrNull()?.takeIf { service ->
                service.exported && service.permission == SharedModel.permission(package_)
            }?.let { component }
        }

    /** Logs only how many reasons there were, never the answer. */
    fun traceRefusal(reasons: Int) {
        trace("line check refused the answer ($reasons reasons)")
    }

    suspend fun state(): SharedModel.State {
        val open = when (val door = door()) {
            is SharedModel.Door.Shut -> return door.why
            is SharedModel.Door.Open -> door
        }

        // Fifteen seconds covers the bind and the status question together. A timeout or a missing
        // reply gives NO_ANSWER, and unlike write this does not touch lastState.
        return withTimeoutOrNull(15_000) {
            connected(open) { service ->
                ask(service, 1, Bundle())?.let {
                    SharedModel.state(it.status, it.refused)
                }
            }
        } ?: SharedModel.State.NO_ANSWER
    }

    /**
     * One line, or nothing. [mayLoad] lets the service start the model and wait
     * for it, in which case the time allowed grows to match the load.
     */
    override suspend fun write(
        prompt: String,
        mayLoad: Boolean,
        sampling: LineTries.Sampling,
    ): String? {
        // Rejected before door(), so an oversized prompt never causes a bind.
        if (!SharedModel.fits(prompt)) {
            trace("prompt doesn't fit (${prompt.length} chars)")
            return null
        }

        val open = when (val door = door()) {
            is SharedModel.Door.Open -> door
            is SharedModel.Door.Shut -> {
                lastState = door.why
                trace("no door")
                return null
            }
        }

        // The clock starts before binding, so the 90 s load limit includes the bind.
        val began = System.currentTimeMillis()
        var held = false

        /** Whether `onLoading(true)` was sent, so that it is always undone. */
        var waiting = false

        // This is 15 s, or 105 s with mayLoad. The poll loop below stops 90 s after began, which
        // leaves about 15 s of the 105 for generate.
        val allowed = 15_000L + if (mayLoad) 90_000L else 0L

        try {
            return withTimeoutOrNull(allowed) {
                connected(open, linger = { held }) { service ->
                    val answer = ask(service, 1, statusRequest(mayLoad))
                        ?: run {
                            lastState = SharedModel.State.NO_ANSWER
                            trace("status: no reply")
                            return@connected null
                        }

                    var reply = answer
                    var state = SharedModel.state(reply.status, reply.refused)

                    trace("status: $state loads=${reply.loads} after ${System.currentTimeMillis() - began} ms")

                    if (mayLoad && SharedModel.waitsForLoad(state, reply.loads)) {
                        waiting = true
                        onLoading?.invoke(true)

                        // Ask again every second until loaded, for at most 90 s from the start.
                        while (
                            SharedModel.waitsForLoad(state, reply.loads) &&
                            System.currentTimeMillis() - began < 90_000L
                        ) {
                            delay(1_000)

                            reply = ask(service, 1, statusRequest(mayLoad))
                                ?: break

                            state = SharedModel.state(reply.status, reply.refused)
                        }

                        trace("after the load: $state at ${System.currentTimeMillis() - began} ms")
                    }

                    lastState = state
                    // Any state other than READY ends here, and generate is never sent.
                    if (state != SharedModel.State.READY) return@connected null
                    // Only a load followed by READY keeps the connection for 20 s. linger reads
                    // this only after generate returns.
                    if (mayLoad) held = true

                    val generate = ask(
                        service,
                        5,
                        Bundle().apply {
                            putString("text", prompt)

                            putInt("topK", sampling.topK)
                            putDouble("topP", sampling.topP)
                            putDouble("temperature", sampling.temperature)
                            putInt("seed", sampling.seed)
                        },
                    )

                    if (generate == null) {
                        trace("generate: no reply")

                        return@connected null
                    }

                    trace(
                        "generate: busy=${generate.busy} refused=${generate.refused} " +
                                "result=${generate.result?.length ?: "none"} chars " +
                                "after ${System.currentTimeMillis() - began} ms"
                    )

                    SharedModel.line(generate.result, generate.busy, generate.refused)
                }
            }.also { line ->
                if (line == null) trace("no line after ${System.currentTimeMillis() - began} ms")
            }
        } finally {
            // This runs on success, on timeout and on cancellation, so every true is followed by
            // one false.
            if (waiting) onLoading?.invoke(false)
        }
    }

    /** A status request; with [load] it also asks the service to load the model. */
    private fun statusRequest(load: Boolean): Bundle =
        Bundle().apply {
            if (load) {
                putBoolean("load", true)
            }
        }

    /**
     * The connection we are holding open, if any. take() hands it to one caller only.
     */
    private val heldLock = Any()
    private var held: ModelConnection? = null

    private fun take(): ModelConnection? =
        synchronized(heldLock) { held.also { held = null } }

    /**
     * Runs [use] on the service's [Messenger], binding unless the held connection can be
     * reused. Afterwards the connection is held for 20 s if [linger] asks for it and it is
     * still alive; otherwise it is unbound.
     */
    private suspend fun <T> connected(
        door: SharedModel.Door.Open,
        linger: () -> Boolean = { false },
        use: suspend (Messenger) -> T,
    ): T? {
        // A pending letGo must not unbind a connection that is about to be reused.
        main.removeCallbacks(letGo)

        // take() clears the slot, so two concurrent callers can never both reuse one binding. A
        // binding to another package, or a dead one, is unbound.
        val reused = take()?.let {
            if (it.packageName == door.packageName && !it.dead) it else {
                runCatching { context.unbindService(it) }
                null
            }
        }

        val connection = reused ?: ModelConnection(door.packageName)
        var kept = false

        try {
            if (reused == null) {
                val intent = Intent().setComponent(
                    service(door.packageName) ?: return null,
                )

                // bindService may throw as well as return false. Either way the finally block
                // still tries an unbind.
                if (!runCatching { context.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
                        .getOrDefault(false)
                ) {
                    return null
                }
            }

            // No timeout of its own; the caller's bounds the wait.
            val service = connection.service.await() ?: return null

            return use(service).also {
                // linger is asked only after use returns normally. A throw or a timeout leaves
                // kept false, and the binding is unbound.
                kept = linger() && !connection.dead
            }
        } finally {
            if (kept) {
                // The connection is stored before letGo is posted, so letGo always finds it unless
                // connected took it first.
                val previous = synchronized(heldLock) { held.also { held = connection } }
                if (previous != null && previous !== connection) {
                    runCatching { context.unbindService(previous) }
                }
                main.postDelayed(letGo, 20_000)
            } else {
                runCatching { context.unbindService(connection) }
            }
        }
    }

    /** Unbinds a held connection that nobody reused in time. */
    private val letGo = Runnable {
        // Whichever of letGo and connected calls take() first owns the connection. If connected
        // took it, this does nothing.
        val connection = take() ?: return@Runnable

        val failure = runCatching { context.unbindService(connection) }.exceptionOrNull()
        trace("letting LocalType's door go" + (failure?.let { ": $it" } ?: ""))
    }

    /** One question, one answer. The id ties the answer to the question. */
    private suspend fun ask(
        service: Messenger,
        what: Int,
        data: Bundle,
    ): Reply? {
        // Ids are unique in the process. A late answer to an earlier question, for example one
        // that timed out, never matches and cannot complete this one.
        val id = ids.incrementAndGet()
        val answer = CompletableDeferred<Reply>()

        // Replies are handled on the main thread and nowhere else.
        val replies = Messenger(Handler(main.looper) { message ->
            if (message.what == what && message.arg1 == id) {
                val from = message.data

                answer.complete(
                    Reply(
                        status = runCatching { from.getString("status") }.getOrNull(),
                        result = runCatching { from.getString("result") }.getOrNull(),
                        busy = runCatching { from.getBoolean("busy") }.getOrDefault(false),
                        refused = runCatching { from.getBoolean("refused") }.getOrDefault(false),
                        loads = runCatching { from.getBoolean("loads") }.getOrDefault(false),
                    ),
                )
            }

            // Other messages are swallowed too.
            true
        })

        val sent = Message.obtain(null, what, id, 0).apply {
            this.data = data
            replyTo = replies
        }

        // A dead service makes send throw, and that is reported as no answer.
        if (runCatching { service.send(sent) }.isFailure) return null

        // This has no timeout of its own. The caller's withTimeoutOrNull bounds it.
        return answer.await()
    }

    private class Reply(
        val status: String?,
        val result: String?,
        val busy: Boolean,
        val refused: Boolean,
        val loads: Boolean,
    )
}
