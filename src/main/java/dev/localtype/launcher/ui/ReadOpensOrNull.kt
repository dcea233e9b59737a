package dev.localtype.launcher.ui

import android.content.Context
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.TodayReader

/** Reads the opens; a failed read gives null. */
internal fun readOpensOrNull(context: Context, apps: Apps, reader: TodayReader): Opens? =
    runCatching { readOpens(context, apps, reader) }.getOrNull()
