/*
 * Wraps the framework services a launcher needs: listing launchable apps across every user
 * profile, tagging each app with the everyday jobs it answers, starting tiles, opening system
 * screens, and reading or pinning shortcuts. Tile targets store a profile serial number rather
 * than a UserHandle, so most calls first turn that serial back into a profile through user() and
 * give up with false or an empty result when it no longer exists. load() depends on jobKinds(),
 * which in turn uses ask() to map each AppJob to the intent that finds its apps. The shortcut
 * calls all check canUseShortcuts() first, and watch() returns an unregister function that the
 * caller must keep and later call.
 */
package dev.localtype.launcher.system

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppJob
import dev.localtype.launcher.core.AppKind
import dev.localtype.launcher.core.DisplayText
import dev.localtype.launcher.core.SearchShortcut
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import java.text.Collator

/** The shortcut as a tile target; a blank label falls back to the shortcut id. */
fun ShortcutInfo.toTarget(profileSerial: Long): TileTarget.Shortcut = TileTarget.Shortcut(
    profileSerial, `package`, id,
    DisplayText.clean(shortLabel ?: longLabel).ifBlank { DisplayText.clean(id) },
)

/**
 * The one place the launcher talks to PackageManager, UserManager and
 * LauncherApps. Framework calls that fail degrade to "not present" rather
 * than crashing.
 */
class Apps(context: Context) {
    // The application context is held instead of the one passed in, so an Activity handed to the
    // constructor is not kept alive by this object.
    private val appContext = context.applicationContext
    private val launcherApps = appContext.getSystemService(LauncherApps::class.java)
    private val userManager = appContext.getSystemService(UserManager::class.java)

    // getUserForSerialNumber gives null when no profile has that serial, for example after a work
    // profile has been removed; every caller treats that as a miss.
    private fun user(serial: Long) = userManager.getUserForSerialNumber(serial)

    /**
     * Every launchable activity across this user and any work/private profiles,
     * in label order. Duplicates are collapsed by target key.
     */
    fun load(): List<AppEntry> {
        // The collator follows the default locale, so label order matches the user's language
        // rather than raw character codes.
        val collator = Collator.getInstance()
        val me = android.os.Process.myUserHandle()
        // Built once per load, as a map from package name to kind, so the per-activity lookup
        // below is a plain map read.
        val kinds = jobKinds()
        // Each profile is listed separately and tagged with its own serial. The flattened list
        // then keeps only the first entry for each target key, and ties in label are broken by the
        // component string, so two apps both labelled "Mail" always come out in the same order.
        return userManager.userProfiles.flatMap { profile ->
            val serial = userManager.getSerialNumberForUser(profile)
            // If listing one profile fails, that profile adds no apps and the others still load.
            runCatching { launcherApps.getActivityList(null, profile) }
                .getOrDefault(emptyList())
                .mapNotNull { info ->
                    // Leave the launcher itself out.
                    if (info.componentName.packageName == appContext.packageName) return@mapNotNull null
                    // A blank label falls back to the last segment of the package name, so
                    // "com.example.notes" is shown as "notes" after cleaning.
                    val label = DisplayText.clean(info.label).ifBlank {
                        DisplayText.clean(info.componentName.packageName.substringAfterLast('.'))
                    }
                    // work is true for any profile other than the one this process runs in.
                    AppEntry(
                        target = TileTarget.App(serial, info.componentName.flattenToString()),
                        label = label,
                        work = profile != me,
                        kind = AppKind.of(
                            packageName = info.componentName.packageName,
                            label = label,
                            category = info.applicationInfo.run {
                                // The category read is guarded, and -1 stands in as "no category"
                                // when it can't be read.
                                runCatching { category }.getOrDefault(-1)
                            },
                            game = info.applicationInfo.flags
                                and android.content.pm.ApplicationInfo.FLAG_IS_GAME != 0,
                            job = kinds[info.componentName.packageName],
                        ),
                        system = info.applicationInfo.flags
                            and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0,
                        installed = runCatching { info.firstInstallTime }.getOrDefault(0L),
                    )
                }
        }
            .distinctBy { it.target.key }
            .sortedWith { a, b -> collator.compare(a.label, b.label).let { if (it != 0) it else a.target.component.compareTo(b.target.component) } }
    }

    /**
     * Packages answering the everyday platform jobs (dialer, messages, camera,
     * browser, maps, gallery, calendar, alarms, mail, contacts, music, files,
     * calculator), without the launcher itself and Settings.
     */
    fun commonPackages(): List<String> {
        // Each intent below is resolved on its own, and the position of the intent in the list
        // decides the position of its package in the result.
        val pm = appContext.packageManager
        // When the system resolver ("android") answers, take the first
        // matching activity instead.
        fun unrelabeled(intent: Intent): String? {
            val first = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName ?: return null
            if (first != "android") return first
            // With no default handler set, the first activity in the order PackageManager returns
            // is used.
            return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .firstOrNull()?.activityInfo?.packageName
        }
        // makeMainSelectorActivity builds a MAIN intent whose selector carries the category, which
        // is the form the platform resolves app categories with.
        fun main(category: String): Intent =
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category)
        // Intents that throw or resolve to nothing are dropped; distinct keeps the first position,
        // so an app that is both dialer and contacts appears once, in the dialer slot.
        return listOf(
            Intent(Intent.ACTION_DIAL),
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
            Intent("android.media.action.STILL_IMAGE_CAMERA"),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")),
            main(Intent.CATEGORY_APP_GALLERY),
            main(Intent.CATEGORY_APP_CALENDAR),
            Intent(AlarmClock.ACTION_SHOW_ALARMS),
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            main(Intent.CATEGORY_APP_CONTACTS),
            main(Intent.CATEGORY_APP_MUSIC),
            main(Intent.CATEGORY_APP_FILES),
            main(Intent.CATEGORY_APP_CALCULATOR),
        ).mapNotNull { intent -> runCatching { unrelabeled(intent) }.getOrNull() }
            .filter { it != appContext.packageName && it != "com.android.settings" }
            .distinct()
    }

    /** Packages whose activities can do a job, the default handler first. */
    fun answering(job: AppJob): List<String> {
        val pm = appContext.packageManager
        // A null ask (NOTE before API 34) means no app can be listed for the job.
        val ask = ask(job) ?: return emptyList()
        // Service jobs (VPN, passwords, keyboard) have no activities to start, so they list
        // nothing here.
        if (ask.service) return emptyList()
        // For BROWSER the default is resolved from a web link, while the full list below still
        // comes from the browser category intent.
        val intent = if (job == AppJob.BROWSER) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
        } else {
            ask.intent
        }
        // A resolved package of "android" is the system resolver, meaning no default is set, so no
        // preferred package is kept.
        val preferred = runCatching {
            pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        }.getOrNull()?.takeIf { it != "android" }
        val all = runCatching {
            // Flags 0, unlike MATCH_DEFAULT_ONLY above, so activities without the DEFAULT category
            // are listed too.
            pm.queryIntentActivities(ask.intent, 0).map { it.activityInfo.packageName }
        }.getOrDefault(emptyList())
        // The preferred package goes first and distinct drops its second appearance: preferred "b"
        // with all ["a", "b"] gives ["b", "a"].
        return (listOfNotNull(preferred) + all).distinct()
            .filter { it != appContext.packageName }
    }

    // AppJob.kinds is handed, for each job, the packages that answer it, and gives back a map
    // keyed by package name that load() reads per activity.
    private fun jobKinds(): Map<String, AppKind> {
        val pm = appContext.packageManager
        return AppJob.kinds { job ->
            val ask = ask(job) ?: return@kinds emptyList()
            runCatching {
                // Service jobs must be queried as services; an activity query for a service
                // interface intent would list nothing.
                if (ask.service) {
                    pm.queryIntentServices(ask.intent, 0).map { it.serviceInfo.packageName }
                } else {
                    pm.queryIntentActivities(ask.intent, 0).map { it.activityInfo.packageName }
                }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * An intent that finds the apps doing a job, and whether it resolves to
     * services rather than activities.
     */
    private class Ask(val intent: Intent, val service: Boolean = false)

    // Shorthand for jobs found by an app category through a main selector intent.
    private fun ask(category: String) =
        Ask(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category))

    // Being an expression, this when must cover every AppJob, so a new job needs a branch here
    // before the code compiles.
    private fun ask(job: AppJob): Ask? = when (job) {
        AppJob.DIAL -> Ask(Intent(Intent.ACTION_DIAL))
        AppJob.SMS -> Ask(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))
        AppJob.MESSAGING -> ask(Intent.CATEGORY_APP_MESSAGING)
        AppJob.EMAIL -> Ask(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        AppJob.EMAIL_APP -> ask(Intent.CATEGORY_APP_EMAIL)
        AppJob.CONTACTS -> ask(Intent.CATEGORY_APP_CONTACTS)
        AppJob.CAMERA -> Ask(Intent("android.media.action.STILL_IMAGE_CAMERA"))
        AppJob.GALLERY -> ask(Intent.CATEGORY_APP_GALLERY)
        AppJob.BROWSER -> ask(Intent.CATEGORY_APP_BROWSER)
        AppJob.MAPS -> ask(Intent.CATEGORY_APP_MAPS)
        /**
         * A geo: URI with an empty query finds map apps that open locations, next to the MAPS
         * category above.
         */
        AppJob.GEO -> Ask(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")))
        AppJob.WEATHER -> ask(Intent.CATEGORY_APP_WEATHER)
        AppJob.MUSIC -> ask(Intent.CATEGORY_APP_MUSIC)
        AppJob.CALENDAR -> ask(Intent.CATEGORY_APP_CALENDAR)
        AppJob.NEW_EVENT -> Ask(
            Intent(Intent.ACTION_INSERT).setDataAndType(
                CalendarContract.Events.CONTENT_URI,
                "vnd.android.cursor.dir/event",
            ),
        )
        // CREATE_NOTE exists from API 34; older releases have nothing to ask.
        AppJob.NOTE -> if (Build.VERSION.SDK_INT >= 34) Ask(Intent("android.intent.action.CREATE_NOTE")) else null
        AppJob.FITNESS -> ask(Intent.CATEGORY_APP_FITNESS)
        AppJob.ALARMS -> Ask(Intent(AlarmClock.ACTION_SHOW_ALARMS))
        AppJob.NEW_ALARM -> Ask(Intent(AlarmClock.ACTION_SET_ALARM))
        AppJob.TIMER -> Ask(Intent(AlarmClock.ACTION_SET_TIMER))
        AppJob.CALCULATOR -> ask(Intent.CATEGORY_APP_CALCULATOR)
        AppJob.FILES -> ask(Intent.CATEGORY_APP_FILES)
        AppJob.SETTINGS -> Ask(Intent(Settings.ACTION_SETTINGS))
        AppJob.APP_STORE -> ask(Intent.CATEGORY_APP_MARKET)
        AppJob.HOME -> ask(Intent.CATEGORY_HOME)
        /**
         * These three jobs are bound services rather than screens, so they are marked service and
         * only used for tagging apps in jobKinds().
         */
        AppJob.VPN -> Ask(Intent(VpnService.SERVICE_INTERFACE), service = true)
        AppJob.PASSWORDS ->
            Ask(Intent(android.service.autofill.AutofillService.SERVICE_INTERFACE), service = true)
        AppJob.KEYBOARD -> Ask(Intent(android.view.inputmethod.InputMethod.SERVICE_INTERFACE), service = true)
    }

    /** Whether usage access has been granted. */
    fun canReadUsage(): Boolean = runCatching {
        // Usage access is an app-op, not a runtime permission, so it is checked through
        // AppOpsManager for this app's own uid and package; only MODE_ALLOWED counts as granted.
        appContext.getSystemService(AppOpsManager::class.java)
            .unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                appContext.packageName,
            ) == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    /** Package ranking for the drawer: foreground time over the last 4 weeks. */
    fun mostUsedPackages(): List<String>? {
        // Null, not an empty list, tells callers that access is missing rather than that nothing
        // was used.
        if (!canReadUsage()) return null
        val stats = appContext.getSystemService(UsageStatsManager::class.java)
        val now = System.currentTimeMillis()
        val aggregated = runCatching {
            // The 1000L makes the arithmetic Long: 28 days is 2,419,200,000 ms, which would
            // overflow an Int.
            stats.queryAndAggregateUsageStats(now - 1000L * 60 * 60 * 24 * 28, now)
        }.getOrNull()
        // A failed query gives an empty list, and apps with zero foreground time are left out of
        // the ranking.
        return aggregated.orEmpty().values
            .filter { it.totalTimeInForeground > 0 }
            .sortedByDescending { it.totalTimeInForeground }
            .map { it.packageName }
    }

    // bounds is the on-screen rect the launch starts from. The early returns inside runCatching
    // leave open() itself with false, since runCatching is inline.
    fun open(tile: Tile, bounds: Rect? = null): Boolean = runCatching {
        when (val t = tile.target) {
            is TileTarget.App -> {
                val profile = user(t.profileSerial) ?: return false
                val component = ComponentName.unflattenFromString(t.component) ?: return false
                // Launching through LauncherApps with the profile lets a work-profile app start
                // from the personal launcher.
                launcherApps.startMainActivity(component, profile, bounds, null)
            }
            is TileTarget.Shortcut -> {
                val profile = user(t.profileSerial) ?: return false
                // Shortcuts are started by package and id in the owning profile; the failures this
                // can raise are turned into false below.
                launcherApps.startShortcut(t.packageName, t.shortcutId, bounds, null, profile)
            }
            is TileTarget.Link ->
                appContext.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(t.url))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
        }
        // Reached only when the start call returned without throwing.
        true
    }.getOrElse {
        // Targets that can't be started report false; anything else propagates.
        when (it) {
            is ActivityNotFoundException, is SecurityException,
            is IllegalStateException, is IllegalArgumentException -> false
            else -> throw it
        }
    }

    /** Pull down the notification shade; false if the platform refuses. */
    fun showNotifications(): Boolean = runCatching {
        // The status bar service is looked up by name and its method called by reflection; any
        // failure, such as a missing method or a refused permission, gives false.
        val statusBar = appContext.getSystemService("statusbar") ?: return false
        Class.forName("android.app.StatusBarManager")
            .getMethod("expandNotificationsPanel")
            .invoke(statusBar)
        true
    }.getOrDefault(false)

    /** The clock app's alarm list. */
    fun openAlarms(): Boolean = runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not an Activity.
        appContext.startActivity(
            Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    }.getOrDefault(false)

    /** The system's own App info screen. */
    fun showDetails(target: TileTarget.App): Boolean = runCatching {
        // A target whose profile or component can no longer be resolved gives false without
        // opening anything.
        val profile = user(target.profileSerial) ?: return false
        val component = ComponentName.unflattenFromString(target.component) ?: return false
        launcherApps.startAppDetailsActivity(component, profile, null, null)
        true
    }.getOrDefault(false)

    /** Hand off to the platform uninstaller (profile-explicit — work apps included). Unprivileged by design: the system asks the human. */
    fun uninstall(target: TileTarget.App): Boolean = runCatching {
        // The package URI names the app and EXTRA_USER names its profile, so the uninstaller works
        // on the right copy when the same package is in several profiles.
        val profile = user(target.profileSerial) ?: return false
        val component = ComponentName.unflattenFromString(target.component) ?: return false
        appContext.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.fromParts("package", component.packageName, component.className))
                .putExtra(Intent.EXTRA_USER, profile)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    }.getOrDefault(false)

    /**
     * The app's notification settings, opened only when something handles
     * the intent. Not offered for work-profile apps.
     */
    fun showNotificationSettings(target: TileTarget.App, work: Boolean): Boolean {
        // Work-profile apps give false at once, without building or resolving the intent.
        if (work) return false
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, target.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Resolving first means a device without this settings screen gets false instead of a
        // thrown exception.
        if (intent.resolveActivity(appContext.packageManager) == null) return false
        return runCatching {
            appContext.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    /**
     * How long an action should stay on screen: the given time stretched to
     * the user's accessibility timeout for text and controls, or the given
     * time itself if that can't be read.
     */
    fun actionTimeout(ms: Int): Long = runCatching {
        // The Int answer is widened to Long; if the service can't be reached, the given time is
        // returned unchanged.
        appContext.getSystemService(AccessibilityManager::class.java)
            .getRecommendedTimeoutMillis(ms, 0b110)
            .toLong()
    }.getOrDefault(ms.toLong())

    /**
     * "serial/package" keys of apps publishing enabled launcher shortcuts,
     * across every profile. Empty without host permission.
     */
    fun packagesWithShortcuts(): Set<String> {
        // Without host permission every shortcut query would fail, so an empty set is returned up
        // front.
        if (!canUseShortcuts()) return emptySet()
        // Dynamic, pinned and manifest shortcuts all count when deciding whether a package has
        // any.
        val query = LauncherApps.ShortcutQuery().setQueryFlags(
            LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
                LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST,
        )
        // A set, so a package with many shortcuts appears once per profile: serial 0 and package
        // "com.example.app" give "0/com.example.app".
        val packages = HashSet<String>()
        for (profile in userManager.userProfiles) {
            val serial = userManager.getSerialNumberForUser(profile)
            // A profile whose query fails adds no keys; the other profiles are still read.
            runCatching { launcherApps.getShortcuts(query, profile) }.getOrNull()
                .orEmpty()
                .filter { it.isEnabled }
                .mapTo(packages) { "$serial/${it.`package`}" }
        }
        return packages
    }

    /** Enabled pinned and manifest shortcuts across every profile, for search. */
    fun searchableShortcuts(): List<SearchShortcut> {
        if (!canUseShortcuts()) return emptyList()
        // Unlike packagesWithShortcuts, dynamic shortcuts are left out of search.
        val query = LauncherApps.ShortcutQuery()
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST)
        return buildList {
            for (profile in userManager.userProfiles) {
                val serial = userManager.getSerialNumberForUser(profile)
                runCatching { launcherApps.getShortcuts(query, profile) }.getOrNull()
                    .orEmpty()
                    .filter { it.isEnabled }
                    .forEach { info ->
                        add(SearchShortcut(
                            target = info.toTarget(serial),
                            manifest = info.isDeclaredInManifest,
                            activity = info.activity?.flattenToString(),
                        ))
                    }
            }
        }
    }

    // False whenever the check itself throws, so callers never see an exception from it.
    fun canUseShortcuts(): Boolean =
        runCatching { launcherApps.hasShortcutHostPermission() }.getOrDefault(false)

    /** Enabled shortcuts one app publishes, in the publisher's own rank order. */
    fun shortcuts(app: TileTarget.App): List<TileTarget.Shortcut> {
        // Returns empty when access is missing or the app's profile is gone.
        if (!canUseShortcuts()) return emptyList()
        val profile = user(app.profileSerial) ?: return emptyList()
        val query = LauncherApps.ShortcutQuery().setPackage(app.packageName).setQueryFlags(
            LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
                LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST,
        )
        // Sorted by ascending rank, the order the publisher gave its shortcuts.
        return runCatching { launcherApps.getShortcuts(query, profile) }.getOrNull()
            .orEmpty()
            .filter { it.isEnabled }
            .sortedBy { it.rank }
            .map { it.toTarget(app.profileSerial) }
    }

    /**
     * Hold the publishers' pinned shortcuts to exactly the tiles the user has:
     * unpinning a shortcut tile (or deleting it) doesn't touch the real
     * shortcut, so the pins are brought in line with the tiles here.
     */
    fun syncPinned(tiles: List<Tile>) {
        // Without host permission pins can't be changed, so nothing is done.
        if (!canUseShortcuts()) return
        val pinned = tiles.mapNotNull { it.target as? TileTarget.Shortcut }
        // Grouped by profile serial and package, because pinShortcuts works per package within one
        // profile.
        val groups = pinned.groupBy { it.profileSerial to it.packageName }
        for (profile in userManager.userProfiles) {
            val serial = userManager.getSerialNumberForUser(profile)
            // Publishers are the packages with pins in this profile plus the packages named by
            // this profile's shortcut tiles; if the pinned query fails, only tile packages are
            // visited this round.
            val publishers = runCatching {
                launcherApps.getShortcuts(
                    LauncherApps.ShortcutQuery().setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED),
                    profile,
                )
            }.getOrNull().orEmpty().map { it.`package` } +
                groups.keys.filter { (s, _) -> s == serial }.map { (_, p) -> p }
            // pinShortcuts replaces this launcher's pinned set for the package, so a package with
            // no tiles gets an empty list and loses all its pins: tiles holding "a" while "a" and
            // "b" are pinned leave only "a" pinned.
            for (packageName in publishers.toSet()) {
                val ids = groups[serial to packageName].orEmpty().map { it.shortcutId }.distinct()
                // A failure for one package is ignored and the loop moves on to the next.
                runCatching { launcherApps.pinShortcuts(packageName, ids, profile) }
            }
        }
    }

    /** Calls back (on the main thread) whenever anything installed, removed or updated. */
    fun watch(onChange: () -> Unit, onShortcuts: () -> Unit = onChange): () -> Unit {
        // Every package event goes to onChange; onShortcuts defaults to the same function when no
        // separate one is given.
        val callback = object : LauncherApps.Callback() {
            override fun onPackageRemoved(packageName: String, user: UserHandle) = onChange()
            override fun onPackageAdded(packageName: String, user: UserHandle) = onChange()
            override fun onPackageChanged(packageName: String, user: UserHandle) = onChange()
            override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = onChange()
            override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = onChange()
            // Shortcut changes have their own callback.
            override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) = onShortcuts()
        }
        // The Handler on the main looper is what puts the callbacks on the main thread.
        launcherApps.registerCallback(callback, Handler(Looper.getMainLooper()))
        // The callback stays registered until the returned function is called.
        return { launcherApps.unregisterCallback(callback) }
    }

    /** Serial number of a user profile. */
    fun serialFor(user: UserHandle): Long = userManager.getSerialNumberForUser(user)
}
