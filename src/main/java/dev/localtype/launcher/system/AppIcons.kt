package dev.localtype.launcher.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.os.UserManager
import android.util.LruCache

import androidx.core.graphics.drawable.toBitmap

import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.TileTarget

/**
 * App icons, badged for their profile, with each icon's dominant color.
 * Results are cached per app and size.
 */
object AppIcons {

    /** Both values are null when the app couldn't be resolved; that miss is cached too. */
    class Look(val icon: Bitmap?, val color: Int?)

    /**
     * Keyed by app key and pixel size, so one app shown at two sizes takes two of the 400 entries.
     */
    private val cache = LruCache<String, Look>(400)

    fun load(context: Context, target: TileTarget.App, sizePx: Int): Look {
        val key = target.key + "@" + sizePx
        /**
         * Misses are cached as Look(null, null) too, so an unresolved app is not retried until
         * clear.
         */
        cache.get(key)?.let { return it }
        val look = runCatching {
            val app = context.applicationContext
            val launcher = app.getSystemService(LauncherApps::class.java)
            val user = app.getSystemService(UserManager::class.java)
                .getUserForSerialNumber(target.profileSerial) ?: return@runCatching null
            val component = ComponentName.unflattenFromString(target.component) ?: return@runCatching null
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
            val activity = launcher.resolveActivity(intent, user) ?: return@runCatching null
            val dpi = app.resources.displayMetrics.densityDpi
            // Drawn at the screen density, then scaled to exactly sizePx square.
            val full = activity.getBadgedIcon(dpi).toBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            // The color is taken from a small thumbnail of the icon.
            val thumb = Bitmap.createScaledBitmap(full, 24, 24, true)
            val px = IntArray(24 * 24).also { thumb.getPixels(it, 0, 24, 0, 0, 24, 24) }
            Look(full, Hues.dominant(px))
        }.getOrNull() ?: Look(null, null)
        cache.put(key, look)
        return look
    }

    /** Drops every cached icon. */
    fun clear() {
        cache.evictAll()
    }
}
