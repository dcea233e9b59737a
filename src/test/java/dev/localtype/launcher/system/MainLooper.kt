package dev.localtype.launcher.system

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] off the main thread while this (main) thread runs what is posted to the main
 * looper: the binding callbacks and the Messenger replies that [block] waits for.
 */
fun <T> whileLooping(block: suspend () -> T): T {
    val work = CoroutineScope(Dispatchers.Default).async { block() }
    while (!work.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { work.await() }
}
