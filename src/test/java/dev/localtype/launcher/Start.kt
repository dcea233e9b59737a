package dev.localtype.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.ui.installApp
import dev.localtype.stubs.ForecastServer
import dev.localtype.stubs.QuoteServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app's first screen under Robolectric as its Android host, prints the texts it shows
 * and saves a picture of its window in target/. Not a test: its name is none that Maven runs by
 * default, so it runs only when named:
 *
 *     mvn -B -q -o test -Dtest=Start -Dlink=https://example.com/page -Dname=Example
 *
 * With a link, the link is shared with the app as another app shares it (ACTION_SEND, the name as
 * its subject); without one, the app is started as the home (the HOME intent), with a few apps
 * installed and the look named by -Dlook (a HomeSettings.Variant, e.g. -Dlook=ROSE) stored first.
 * The screen is the activity the manifest gives the intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The forecast and the quotes can't be reached from here: their stand-ins answer instead.
        ForecastServer().also { System.setProperty("launcher.weather.url", it.address) }
        QuoteServer().also { System.setProperty("launcher.markets.url", it.address) }
        val link = System.getProperty("link")
        val intent = if (link != null) {
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link)
                .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("name"))
        } else {
            val context = ApplicationProvider.getApplicationContext<Context>()
            listOf("Atlas", "Birch", "Cedar", "Dune", "Ember").forEach { installApp(context, it, "org.example.${it.lowercase()}") }
            System.getProperty("look")?.let { HomeSettings(context).variant = HomeSettings.Variant.valueOf(it) }
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        }
        show(intent.setPackage(BuildConfig.APPLICATION_ID))
    }

    private fun show(intent: Intent) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val name = requireNotNull(context.packageManager.resolveActivity(intent, 0)) {
            "No activity of the app takes $intent"
        }.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(name) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${screen.simpleName}${if (activity.isFinishing) " (closed)" else ""}")
        if (activity.isFinishing) return

        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) } }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/${screen.simpleName}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${png.absolutePath}")
    }
}
