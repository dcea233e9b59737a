package dev.localtype.launcher.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.HomeActivity
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomePersistence
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A compose rule for the screens' tests: the empty activity it hosts the content in is made known
 * to Robolectric's package manager first, as the test manifest that would declare it isn't linked.
 */
fun composeHost(): Pair<RuleChain, ComposeContentTestRule> {
    val compose = createComposeRule()
    val chain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context: Context = ApplicationProvider.getApplicationContext()
                shadowOf(context.packageManager)
                    .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)
    return chain to compose
}

/** Lets the storage queue and the main thread finish, twice over for the work a result asks for. */
fun settle(context: Context) = repeat(2) {
    var done = false
    HomePersistence.of(context).snapshotWhenReady { done = true }
    while (!done) {
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Installs an app with a launcher activity, as the launcher lists it. Its package is its name unless
 * given: under Robolectric LauncherActivityInfo.getLabel finds every label blank and gives the package.
 */
fun installApp(context: Context, label: String, pkg: String = label) {
    val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    val activity = ActivityInfo().apply {
        packageName = pkg
        name = "$pkg.Main"
        nonLocalizedLabel = label
        applicationInfo = app
        exported = true
    }
    shadowOf(context.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = app; activities = arrayOf(activity) },
    )
    val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
    val info = ReflectionHelpers.callConstructor(
        LauncherActivityInfo::class.java,
        ClassParameter.from(Context::class.java, context),
        ClassParameter.from(LauncherActivityInfoInternal::class.java, internal),
    )
    shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
}

/** A controller over the real stores with its apps read; [opened] gets each package opened. */
fun readController(context: Context, opened: (String) -> Unit = {}): HomeController {
    val c = HomeController(Apps(context), LayoutStore(context), HomeSettings(context), opened, {})
    c.reloadApps()
    settle(context)
    while (!c.loaded) {
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return c
}

/** The stores that keep one instance a process start afresh, so each test has its own. */
fun freshInstances() {
    for (kept in listOf(HomePersistence::class.java, HabitBook::class.java, TodayState::class.java, ClockLineState::class.java)) {
        kept.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Starts the home as a Home press does, with [apps] installed first; gives it and its controller once the apps are read. */
fun startHome(vararg apps: String): Pair<HomeActivity, HomeController> {
    val context: Context = ApplicationProvider.getApplicationContext()
    freshInstances()
    apps.forEach { installApp(context, it) }
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
    val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    val controller: HomeController = ReflectionHelpers.getField(activity, "controller")
    while (!controller.loaded || controller.appList.size < apps.size) settle(context)
    return activity to controller
}

/** Starts the home as [startHome] does, on the settings [chosen] stores first, as a user's earlier choices left them. */
fun startHome(vararg apps: String, chosen: HomeSettings.() -> Unit): Pair<HomeActivity, HomeController> {
    val context: Context = ApplicationProvider.getApplicationContext()
    freshInstances()
    HomeSettings(context).chosen()
    settle(context)
    return startHome(*apps)
}

/** Turns experiments on as a debuggable build has them, so the retired looks can be chosen. */
fun experimentsOn() {
    val info = ApplicationProvider.getApplicationContext<Context>().applicationInfo
    info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
}

/** Holds the clock on the started home for the home menu. */
fun holdForMenu(compose: ComposeTestRule) = compose.onNode(SemanticsMatcher("holds for the home menu") {
    it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "home menu"
}).performTouchInput { longClick() }

/** Holds the clock on the started home for the home menu, and takes the menu's Settings. */
fun openSettings(compose: ComposeTestRule) {
    holdForMenu(compose)
    // The home's own bar has a Settings too; the menu's is drawn over it, last.
    compose.onAllNodesWithText("Settings").onLast().performClick()
    compose.waitForIdle()
}
