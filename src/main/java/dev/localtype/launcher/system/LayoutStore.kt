/*
 * Gives screens the shared HomePersistence instance for a context.
 */
package dev.localtype.launcher.system

import android.content.Context

/** Durable home-editing state. */
class LayoutStore(context: Context) {
    val persistence = HomePersistence.of(context)
}
