package dev.localtype.launcher.ui

import android.content.Context
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.TodayReader

/**
 * Reads the "opens" angle without throwing: any failure while reading yields null
 * instead of an [Opens].
 */
internal fun readOpensSafely(
    context: Context,
    apps: Apps,
    reader: TodayReader,
): Opens? = runCatching { readOpens(context, apps, reader) }.getOrNull()
