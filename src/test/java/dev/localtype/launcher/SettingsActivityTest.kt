/*
 * Drives the launcher's home under Robolectric with an empty Compose rule to exercise its settings
 * screens and home menu from end to end. Each test starts the home through shared helpers, taps
 * rows by their visible text, and then checks the HomeController's state or status line. Between
 * checks, until pumps the activity and sleeps. The pick helper answers each file or folder picker
 * by replying to the last activity started for a result with a document Uri. That Uri is served by
 * the nested Folder provider, whose streams map to files under the cache dir.
 */
package dev.localtype.launcher

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.provider.DocumentsContract.Document
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.core.os.bundleOf
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.SafetyCopy
import dev.localtype.launcher.system.TodaySettings
import dev.localtype.launcher.ui.HomeController
import dev.localtype.launcher.ui.StartingLauncherApps
import dev.localtype.launcher.ui.TodayState
import dev.localtype.launcher.ui.freshInstances
import dev.localtype.launcher.ui.installApp
import dev.localtype.launcher.ui.openSettings
import dev.localtype.launcher.ui.holdForMenu
import dev.localtype.launcher.ui.settle
import dev.localtype.launcher.ui.startHome
import dev.localtype.stubs.QuoteServer
import dev.localtype.stubs.ReleaseFeedServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Settings and the home menu, from the home: export, import with Undo, the safety copy, order, touch timing, access, updates and About. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The empty rule launches no activity itself; startHome starts the home, and the rule finds
     * the composition it shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the home and takes a starter set; gives it with its controller. */
    private fun laidOutHome(): Pair<HomeActivity, HomeController> {
        // The packages passed to startHome are the apps the Random starter set can lay out, and
        // tiles appear only once the home has settled, hence the wait.
        val (activity, controller) = startHome("org.example.atlas", "org.example.birch")
        compose.onNodeWithText("Random").performClick()
        until(activity, controller) { controller.layout.tiles.isNotEmpty() }
        return activity to controller
    }

    /** Lets the home's threads and storage work until [done], or fails with what the home said. */
    private fun until(activity: Activity, controller: HomeController, done: () -> Boolean) {
        // Checks at most 400 times, settling and sleeping 5 ms between checks, so a wait gives up
        // after about 2000 ms plus the settling time.
        repeat(400) {
            if (done()) return
            settle(activity)
            Thread.sleep(5)
        }
        // The message carries controller.status, the line the home last showed, so a stuck wait
        // shows what the home reported.
        fail("Still waiting; the home said: ${controller.status}")
    }

    /**
     * Matches on the start of the status, so a message followed by more detail still counts.
     */
    private fun said(activity: Activity, controller: HomeController, text: String) =
        until(activity, controller) { controller.status?.startsWith(text) == true }

    /** Opens Privacy and data through the home menu. */
    private fun openPrivacy() {
        openSettings(compose)
        // Scrolls the row into view first, since it may lie below the visible part of the settings
        // list.
        compose.onNodeWithText("Privacy and data").performScrollTo().performClick()
    }

    /** Opens About through the home menu. */
    private fun openAbout() {
        openSettings(compose)
        compose.onNodeWithText("About").performScrollTo().performClick()
    }

    /** Taps [row] and answers the picker it starts with [uri]. */
    private fun pick(activity: Activity, row: String, uri: Uri) {
        compose.onNodeWithText(row).performScrollTo().performClick()
        // Reads the intent the row started for a result; if the row started nothing this is null,
        // and the access throws.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers that same intent with RESULT_OK and the given Uri, as a choice in the system
        // picker would.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Starts the home on a fresh safety copy and chooses the test folder for it in Privacy and data. */
    private fun safetyCopyChosen(): Pair<HomeActivity, HomeController> {
        // The null receiver shows the field is static; clearing it gives this test a new
        // SafetyCopy rather than one kept from an earlier test in the process.
        SafetyCopy::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Registers Folder under its authority so the tree Uri's queries and create calls reach
        // it.
        Robolectric.buildContentProvider(Folder::class.java).create(Folder.AUTHORITY)
        val (activity, controller) = startHome("org.example.atlas")
        openPrivacy()
        // The tree's document id is root, which the safety-copy tests later expect in
        // controller.safetyFolder.
        pick(activity, "Choose a folder", DocumentsContract.buildTreeDocumentUri(Folder.AUTHORITY, "root"))
        return activity to controller
    }

    @Test
    fun anExportedLayoutImportsBackAndUndoTakesItBack() {
        val (activity, controller) = laidOutHome()
        // The tiles at export time, compared later with what the import brings back.
        val exported = controller.layout.tiles
        val document = Folder.document(activity, "layout.json")
        openPrivacy()
        pick(activity, "Export", document)
        said(activity, controller, "Layout exported.")
        // Removing one tile gives the import something to replace, and the wait below expects
        // exactly one fewer tile.
        controller.unpin(exported.first())
        until(activity, controller) { controller.layout.tiles.size == exported.size - 1 }
        val changed = controller.layout.tiles
        pick(activity, "Import", document)
        // The message counts the exported layout's tiles, the starter set's size.
        said(activity, controller, "Layout imported: ${exported.size} tiles.")
        assertEquals(exported, controller.layout.tiles)
        // Undo takes back only the import, so the layout returns to the one-tile-fewer state, not
        // to the starter set.
        compose.onNodeWithText("Undo").performScrollTo().performClick()
        said(activity, controller, "One change undone.")
        assertEquals(changed, controller.layout.tiles)
    }

    @Test
    fun aBrokenFileIsNotImported() {
        val (activity, controller) = laidOutHome()
        val before = controller.layout
        val document = Folder.document(activity, "broken.json")
        // Overwrites the empty file document() made with JSON cut off inside the tiles array, so
        // parsing must fail.
        File(activity.cacheDir, "folder/broken.json").writeText("{\"tiles\": [")
        openPrivacy()
        pick(activity, "Import", document)
        said(activity, controller, "That file wasn't imported. Nothing changed.")
        // The whole layout, not just its tiles, must equal the one before.
        assertEquals(before, controller.layout)
    }

    @Test
    fun theSafetyCopyIsWrittenToTheChosenFolderWhenTheHomeIsLeft() {
        val (activity, controller) = safetyCopyChosen()
        // Waits for the folder id root and a write time above zero before laying out tiles.
        until(activity, controller) { controller.safetyFolder == "root" && controller.safetyWrittenAt > 0 }
        controller.goHome()
        compose.onNodeWithText("Random").performClick()
        until(activity, controller) { controller.layout.tiles.isNotEmpty() }
        // onStop is called by reflection, and the file is polled rather than read once, since the
        // write may finish after the call returns.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onStop")
        // The file Folder.call created when the home made its copy document, under the cache dir's
        // folder directory.
        val copy = File(activity.cacheDir, "folder/locallauncher-safety-copy.json")
        until(activity, controller) { copy.readText().contains("org.example.atlas") }
    }

    /** Holds the clock for the home menu. */
    /** The Intent the home started last, as Android would be asked to show it. */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun theMenusWallpaperStartsTheChooser() {
        val (activity, controller) = startHome("org.example.atlas")
        holdForMenu(compose)
        // Wallpaper may match more than one node, so the first is taken.
        compose.onAllNodesWithText("Wallpaper").onFirst().performClick()
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the wallpaper intent in EXTRA_INTENT; the typed overload of
        // getParcelableExtra reads it.
        assertEquals(Intent.ACTION_SET_WALLPAPER, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        assertTrue(controller.wallpaper)
    }

    @Test
    fun aMenuOptionChangesTheHomeAndPutBackTakesItBack() {
        val (activity, controller) = startHome("org.example.atlas")
        holdForMenu(compose)
        compose.onNodeWithText("Mono").performScrollTo().performClick()
        // The face changes in memory at once, while the stored appearance map catches up later,
        // hence the wait on its MONO string.
        assertEquals(HomeSettings.Face.MONO, controller.face)
        until(activity, controller) { controller.homeAppearance["face"] == "MONO" }
        compose.onNodeWithText("Put back").performScrollTo().performClick()
        // Put back returns to SERIF, the face this home started with.
        until(activity, controller) { controller.face == HomeSettings.Face.SERIF }
    }

    @Test
    fun theMenusOrderNewestPutsTheLatestInstallFirst() {
        // Gives atlas a first install time of 1000 and birch 2000 in the shadow package info, so
        // Newest must put birch first.
        for ((app, at) in listOf("org.example.atlas" to 1_000L, "org.example.birch" to 2_000L)) {
            installApp(getApplicationContext(), app)
            shadowOf(getApplicationContext<Application>().packageManager).getInternalMutablePackageInfo(app).firstInstallTime = at
        }
        // No packages are passed, since the loop above installed them; the block sets the variant
        // before the home starts.
        val (activity, controller) = startHome { variant = HomeSettings.Variant.CHECKER }
        until(activity, controller) { controller.appList.size == 2 }
        holdForMenu(compose)
        compose.onNodeWithText("Newest").performScrollTo().performClick()
        // Each entry of lines pairs a heading with its apps; flattening the second parts and
        // mapping them through label gives the shown order, here the package names.
        assertEquals(listOf("org.example.birch", "org.example.atlas"), controller.lines.flatMap { it.second }.map(controller::label))
    }

    @Test
    fun theMenusOrderMostUsedPutsTheMostOpenedFirst() {
        val (activity, controller) = startHome("org.example.atlas", "org.example.birch") {
            variant = HomeSettings.Variant.CHECKER
            TodaySettings(getApplicationContext<Application>()).rememberHabits = true
        }
        // One recorded open of birch and none of atlas puts birch ahead under Most used.
        HabitBook.of(activity).recordOpen("org.example.birch")
        holdForMenu(compose)
        compose.onNodeWithText("Most used").performScrollTo().performClick()
        // The order is read off the main thread in the home's effect, which the compose clock resumes.
        until(activity, controller) {
            compose.waitForIdle()
            controller.lines.flatMap { it.second }.map(controller::label) == listOf("org.example.birch", "org.example.atlas")
        }
    }

    @Test
    fun habitsLeftOnlyInTheBackupOfAnUnfinishedSaveStillOrderMostUsed() {
        val context = getApplicationContext<Application>()
        // Starts from fresh instances before settings and habits are written directly through the
        // application context.
        freshInstances()
        TodaySettings(context).rememberHabits = true
        settle(context)
        HabitBook.of(context).recordOpen("org.example.birch")
        // A save cut short on an older Android leaves the habits only in the backup copy.
        val habits = File(context.noBackupFilesDir, HabitBook.FILE)
        // After the rename only the .bak file exists, so the home must read the backup to find
        // birch's open; renameTo returns false if no habits file was saved, which fails here.
        assertTrue(habits.renameTo(File(habits.path + ".bak")))
        val (activity, controller) = startHome("org.example.atlas", "org.example.birch") {
            variant = HomeSettings.Variant.CHECKER
            // MOST_USED is stored before the start, so the order must come from the habits at
            // launch, with no menu tap.
            lineOrder = HomeSettings.LineOrder.MOST_USED
        }
        until(activity, controller) {
            compose.waitForIdle()
            controller.lines.flatMap { it.second }.map(controller::label) == listOf("org.example.birch", "org.example.atlas")
        }
    }

    @Test
    @Config(shadows = [StartingLauncherApps::class])
    fun aLongerHoldInTouchTimingMakesAShorterHoldATap() {
        val (activity, controller) = laidOutHome()
        openSettings(compose)
        compose.onNodeWithText("Touch and gestures").performScrollTo().performClick()
        // A 1.2 s hold time makes the 900 ms press below shorter than a hold.
        compose.onNodeWithText("1.2 s").performScrollTo().performClick()
        settle(activity)
        controller.goHome()
        // Down, 900 ms and up: under 1.2 s, so this counts as a tap and starts the app.
        compose.onNodeWithText("org.example.atlas").performTouchInput { down(center); advanceEventTime(900); up() }
        // The tap's launch is read back as the next started activity's component package.
        assertEquals("org.example.atlas", started(activity).component?.packageName)
        compose.onNodeWithText("org.example.atlas").performTouchInput { longClick() }
        compose.onNodeWithText("Remove from home").assertExists()
    }

    @Test
    fun theHintLinesOtherHomeBecomesTheHomeAndItsUndoTakesItAndItsLineBack() {
        val (activity, controller) = startHome("org.example.atlas")
        // Tapping the tip skips it, and the Checker line is a later tip.
        compose.onNodeWithText("Hold the clock for the menu and Settings.").performClick()
        // The next tip comes once the first one's skip is stored.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Checker")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Checker").performClick()
        settle(activity)
        assertEquals(HomeSettings.Variant.CHECKER, controller.variant)
        // The status is read right after settle, with no wait, and must match exactly.
        assertEquals("Checker is your home now.", controller.status)
        compose.onNodeWithText("Undo").performClick()
        settle(activity)
        // Undo restores LIST, the variant before the switch, and clears the status to null.
        assertEquals(HomeSettings.Variant.LIST, controller.variant)
        assertEquals(null, controller.status)
    }

    @Test
    fun aSkippedTipShowsAgainFromAbout() {
        val (_, controller) = startHome("org.example.atlas")
        val tip = "Hold the clock for the menu and Settings."
        compose.onNodeWithText(tip).performClick()
        // The skipped tip is recorded under its key hold_clock.
        assertEquals(setOf("hold_clock"), controller.hintsDone)
        // Once stored: till then another store's save reads the committed choices back.
        settle(getApplicationContext())
        compose.onNodeWithText(tip).assertDoesNotExist()
        openAbout()
        compose.onNodeWithText("Show the home's tips again").performScrollTo().performClick()
        // hintsDone empties at once; the settle after it stores that before the home is shown
        // again.
        assertTrue(controller.hintsDone.isEmpty())
        settle(getApplicationContext())
        controller.goHome()
        compose.onNodeWithText(tip).assertExists()
    }

    @Test
    fun exportWithSettingsCarriesTheSettingsToAnotherHome() {
        val (activity, controller) = laidOutHome()
        // TodayState holds the Brief's market symbols, so the export must carry these as well as
        // the face.
        val today = TodayState.of(activity)
        controller.chooseFace(HomeSettings.Face.MONO)
        today.chooseMarkets("KO, NVDA")
        val document = Folder.document(activity, "move.json")
        openPrivacy()
        // This row writes the layout plus settings, while plain Export in the first test writes
        // only the layout.
        pick(activity, "Export with settings", document)
        said(activity, controller, "Layout and settings exported.")
        // Changing both to SANS and XOM after the export means the import must bring back MONO and
        // the two symbols.
        controller.chooseFace(HomeSettings.Face.SANS)
        today.chooseMarkets("XOM")
        pick(activity, "Import", document)
        // A file with settings is reported as a safety copy restore, counting the tiles of the
        // layout after the import.
        said(activity, controller, "Safety copy restored: ${controller.layout.tiles.size} tiles and your settings.")
        assertEquals(HomeSettings.Face.MONO, controller.face)
        // The running home's Brief reads the imported markets, with no restart.
        QuoteServer().use { quotes ->
            System.setProperty("launcher.markets.url", quotes.address)
            controller.goHome()
            // A right swipe on the root opens the Brief, which asks the local quote server for the
            // stored symbols.
            compose.onRoot().performTouchInput { swipeRight() }
            // Two quotes, one each for KO and NVDA; the replaced XOM alone would give one.
            until(activity, controller) { today.quotes.size == 2 }
            System.clearProperty("launcher.markets.url")
            assertEquals(listOf("KO", "NVDA"), quotes.asked)
            // The substring match on NVDA and a space finds the quote line whatever follows it.
            compose.onNodeWithText("NVDA ", substring = true).assertExists()
        }
    }

    @Test
    fun theSafetyCopyStops() {
        val (activity, controller) = safetyCopyChosen()
        until(activity, controller) { controller.safetyFolder == "root" }
        // Stop forgets the chosen folder, so safetyFolder goes from root to null.
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        until(activity, controller) { controller.safetyFolder == null }
        assertEquals("No more safety copies. The last one stays in its folder.", controller.status)
        // Once the copy is stopped, the folder row offers a new choice.
        compose.onNodeWithText("Choose a folder").performScrollTo().assertExists()
    }

    @Test
    fun usageAccessAndAppPermissionsOpenAndroidsPages() {
        val (activity, controller) = startHome("org.example.atlas")
        openPrivacy()
        // The row's text depends on whether usage can already be read, so the test uses the label
        // the screen will show.
        val usageRow = if (controller.canReadUsage) "Usage access settings" else "Allow usage access"
        compose.onNodeWithText(usageRow).performScrollTo().performClick()
        val usage = started(activity)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.action)
        // Both pages are opened for this app through a package: data Uri.
        assertEquals("package:${activity.packageName}", usage.dataString)
        compose.onNodeWithText("App permissions").performScrollTo().performClick()
        val permissions = started(activity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissions.action)
        assertEquals("package:${activity.packageName}", permissions.dataString)
    }

    @Test
    fun aboutShowsTheVersionAndItsReleaseNotes() {
        // Automatic update checks are off, so no check runs while About is shown.
        val (activity, _) = startHome { autoUpdateCheck = false }
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        openAbout()
        // The line is built from PackageInfo: versionName, empty if null, then longVersionCode in
        // parentheses.
        compose.onNodeWithText("Version ${info.versionName.orEmpty()} (${info.longVersionCode}).").assertExists()
        compose.onNodeWithText("Release notes").performScrollTo().performClick()
        // The row starts an intent whose data is the changelog page's address.
        assertEquals("https://downloads.example/apps/locallauncher/changelog.html", started(activity).dataString)
    }

    @Test
    fun aCheckByHandFindsANewerReleaseAndOpensTheDownloadPage() {
        // The feed announces 99.0, above the app's own version, so a check by hand must report it
        // as newer.
        ReleaseFeedServer(1_000_000, "99.0", emptyList()).use { feed ->
            System.setProperty("launcher.updates.url", feed.address)
            // The finally block clears the property even when an assertion fails, so later tests
            // don't reach this feed.
            try {
                val (activity, controller) = startHome { autoUpdateCheck = false }
                openAbout()
                compose.onNodeWithText("Check for updates").performScrollTo().performClick()
                // Waits up to 10 s for the button, which appears only after the feed has answered.
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("Open download page")).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Version 99.0 is out.").assertExists()
                compose.onNodeWithText("Open download page").performScrollTo().performClick()
                assertEquals("https://releases.example/downloads/apps/locallauncher/", started(activity).dataString)
            } finally {
                System.clearProperty("launcher.updates.url")
            }
        }
    }

    /**
     * A picked folder: the files of one directory under the cache dir, listed and created the way
     * a documents provider answers, their streams handed to Robolectric's content resolver.
     */
    class Folder : ContentProvider() {
        override fun onCreate() = true
        /**
         * Lists each file in cacheDir/folder as a row whose document id and display name are both
         * the file name; a missing directory gives no rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
                File(context!!.cacheDir, "folder").list().orEmpty().forEach { addRow(arrayOf(it, it)) }
            }
        /**
         * Answers the create-document call DocumentsContract sends, whatever the method name: it
         * makes the file through document and returns its Uri built from the parent tree Uri in
         * the extras.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
            document(context!!, name)
            val parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
            return bundleOf(DocumentsContract.EXTRA_URI to DocumentsContract.buildDocumentUriUsingTree(parent, name))
        }
        /**
         * Every document reports JSON as its type.
         */
        override fun getType(uri: Uri) = "application/json"
        /**
         * Data moves only through the streams registered in document, so insert, delete and update
         * change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            /**
             * The authority both the provider and the Uris built in document use.
             */
            const val AUTHORITY = "dev.localtype.launcher.test.folder"

            /** The document [name] in the folder, as a tree's document Uri whose streams reach its file. */
            fun document(context: android.content.Context, name: String): Uri {
                // Makes the directory and an empty file when missing; createNewFile keeps an
                // existing file, so content written earlier survives.
                val file = File(context.cacheDir, "folder/$name").apply { parentFile!!.mkdirs(); createNewFile() }
                // The tree uses the same root id as safetyCopyChosen, so Uris built here and in
                // call match.
                val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, name)
                // The shadow resolver opens this Uri's streams through these suppliers, each
                // opening the file anew; outputStream truncates, so every write replaces the whole
                // file.
                shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
                return uri
            }
        }
    }
}
