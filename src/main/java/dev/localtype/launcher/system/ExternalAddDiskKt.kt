/*
 * Reports whether a shortcut target is pinned: true or false when LauncherApps can answer, null
 * when the profile, permission or query prevents an answer, or when any call throws.
 */
@file:JvmName("ExternalAddDiskKt")

package dev.localtype.launcher.system

import android.content.Context
import android.content.pm.LauncherApps
import android.os.UserManager
import dev.localtype.launcher.core.TileTarget

fun pinnedByThisLauncher(context: Context, target: TileTarget.Shortcut): Boolean? =
    runCatching {
        val users = context.getSystemService(UserManager::class.java)
        val user = users.getUserForSerialNumber(target.profileSerial) ?: return null
        // A profile outside this user's set, still locked or in quiet mode cannot be queried, so
        // the answer is unknown rather than false.
        if (user !in users.userProfiles || !users.isUserUnlocked(user)) return null
        if (users.isQuietModeEnabled(user)) return null
        val apps = context.getSystemService(LauncherApps::class.java)
        if (!apps.hasShortcutHostPermission()) return null
        val query = LauncherApps.ShortcutQuery()
            .setPackage(target.packageName)
            .setShortcutIds(listOf(target.shortcutId))
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
        val rows = apps.getShortcuts(query, user) ?: return null
        rows.any { it.`package` == target.packageName && it.id == target.shortcutId && it.userHandle == user && it.isPinned }
    }.getOrNull()
