/*
 * Calls readUseOrder with the same arguments and returns null instead if it throws anything, so
 * callers get either a UseOrder or null.
 */
package dev.localtype.launcher.ui

import android.content.Context
import dev.localtype.launcher.core.UseOrder
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.TodayReader

private fun readUseOrderOrNull(
    context: Context,
    apps: Apps,
    reader: TodayReader,
    ordersByUse: Boolean,
): UseOrder? = runCatching {
    readUseOrder(context, apps, reader, ordersByUse)
}.getOrNull()
