package dev.localtype.launcher.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomePersistence
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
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

/** The stores that keep one instance a process start afresh, so each test has its own. */
fun freshInstances() {
    for (kept in listOf(HomePersistence::class.java, HabitBook::class.java, TodayState::class.java, ClockLineState::class.java)) {
        kept.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** An app on the phone, as LauncherApps lists it. */
fun installApp(context: Context, packageName: String) {
    val activity = ActivityInfo().also {
        it.packageName = packageName
        it.name = "$packageName.Main"
        it.applicationInfo = ApplicationInfo().also { app -> app.packageName = packageName }
    }
    val states = Class.forName("android.content.pm.IncrementalStatesInfo")
    val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
    val internal = ReflectionHelpers.callConstructor(
        internalClass,
        ClassParameter.from(ActivityInfo::class.java, activity),
        ClassParameter(states, ReflectionHelpers.callConstructor(states,
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Float::class.javaPrimitiveType, 1f),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L))),
        ClassParameter.from(UserHandle::class.java, Process.myUserHandle()),
    )
    val info = ReflectionHelpers.callConstructor(
        LauncherActivityInfo::class.java,
        ClassParameter.from(Context::class.java, context),
        ClassParameter(internalClass, internal),
    )
    shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
}
