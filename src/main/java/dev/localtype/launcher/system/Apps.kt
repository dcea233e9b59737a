package dev.localtype.launcher.system

import android.content.pm.ShortcutInfo

import dev.localtype.launcher.core.DisplayText
import dev.localtype.launcher.core.TileTarget

/** The shortcut as a tile target; a blank label falls back to the shortcut id. */
fun ShortcutInfo.toTarget(profileSerial: Long): TileTarget.Shortcut = TileTarget.Shortcut(
    profileSerial, `package`, id,
    DisplayText.clean(shortLabel ?: longLabel).ifBlank { DisplayText.clean(id) },
)
