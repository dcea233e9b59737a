package dev.localtype.launcher.ui

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomePersistence
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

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
