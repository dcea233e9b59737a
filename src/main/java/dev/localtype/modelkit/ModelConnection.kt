/*
 * Binds to a model service and hands its Messenger to whoever awaits service, or null when the
 * binding dies or the binder is null; dead marks the binding as not to be reused.
 */
package dev.localtype.modelkit

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import kotlinx.coroutines.CompletableDeferred

/** One binding to a model service, by package. */
class ModelConnection(val packageName: String) : ServiceConnection {
    @Volatile
    var dead = false
        private set
    /**
     * Completes only once, so later complete calls, such as after a reconnect, leave the first
     * answer standing.
     */
    val service = CompletableDeferred<Messenger?>()

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        service.complete(binder?.let { Messenger(it) })
    }

    /** Marks it so that it is not reused. */
    override fun onServiceDisconnected(name: ComponentName?) {
        dead = true
    }

    override fun onBindingDied(name: ComponentName?) {
        dead = true
        service.complete(null)
    }

    override fun onNullBinding(name: ComponentName?) {
        dead = true
        service.complete(null)
    }
}
