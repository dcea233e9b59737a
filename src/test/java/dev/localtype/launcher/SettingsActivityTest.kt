package dev.localtype.launcher

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.bundleOf
import dev.localtype.launcher.system.SafetyCopy
import dev.localtype.launcher.ui.HomeController
import dev.localtype.launcher.ui.openSettings
import dev.localtype.launcher.ui.settle
import dev.localtype.launcher.ui.startHome
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Privacy and data, from the home menu: export, import with Undo, and the safety copy. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the home and takes a starter set; gives it with its controller. */
    private fun laidOutHome(): Pair<HomeActivity, HomeController> {
        val (activity, controller) = startHome("org.example.atlas", "org.example.birch")
        compose.onNodeWithText("Random").performClick()
        until(activity, controller) { controller.layout.tiles.isNotEmpty() }
        return activity to controller
    }

    /** Lets the home's threads and storage work until [done], or fails with what the home said. */
    private fun until(activity: Activity, controller: HomeController, done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            settle(activity)
            Thread.sleep(5)
        }
        fail("Still waiting; the home said: ${controller.status}")
    }

    private fun said(activity: Activity, controller: HomeController, text: String) =
        until(activity, controller) { controller.status?.startsWith(text) == true }

    /** Opens Privacy and data through the home menu. */
    private fun openPrivacy() {
        openSettings(compose)
        compose.onNodeWithText("Privacy and data").performScrollTo().performClick()
    }

    /** Taps [row] and answers the picker it starts with [uri]. */
    private fun pick(activity: Activity, row: String, uri: Uri) {
        compose.onNodeWithText(row).performScrollTo().performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun anExportedLayoutImportsBackAndUndoTakesItBack() {
        val (activity, controller) = laidOutHome()
        val exported = controller.layout.tiles
        val document = Folder.document(activity, "layout.json")
        openPrivacy()
        pick(activity, "Export", document)
        said(activity, controller, "Layout exported.")
        controller.unpin(exported.first())
        until(activity, controller) { controller.layout.tiles.size == exported.size - 1 }
        val changed = controller.layout.tiles
        pick(activity, "Import", document)
        said(activity, controller, "Layout imported: ${exported.size} tiles.")
        assertEquals(exported, controller.layout.tiles)
        compose.onNodeWithText("Undo").performScrollTo().performClick()
        said(activity, controller, "One change undone.")
        assertEquals(changed, controller.layout.tiles)
    }

    @Test
    fun aBrokenFileIsNotImported() {
        val (activity, controller) = laidOutHome()
        val before = controller.layout
        val document = Folder.document(activity, "broken.json")
        File(activity.cacheDir, "folder/broken.json").writeText("{\"tiles\": [")
        openPrivacy()
        pick(activity, "Import", document)
        said(activity, controller, "That file wasn't imported. Nothing changed.")
        assertEquals(before, controller.layout)
    }

    @Test
    fun theSafetyCopyIsWrittenToTheChosenFolderWhenTheHomeIsLeft() {
        SafetyCopy::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.buildContentProvider(Folder::class.java).create(Folder.AUTHORITY)
        val (activity, controller) = startHome("org.example.atlas")
        openPrivacy()
        pick(activity, "Choose a folder", DocumentsContract.buildTreeDocumentUri(Folder.AUTHORITY, "root"))
        until(activity, controller) { controller.safetyFolder == "root" && controller.safetyWrittenAt > 0 }
        controller.goHome()
        compose.onNodeWithText("Random").performClick()
        until(activity, controller) { controller.layout.tiles.isNotEmpty() }
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onStop")
        val copy = File(activity.cacheDir, "folder/locallauncher-safety-copy.json")
        until(activity, controller) { copy.readText().contains("org.example.atlas") }
    }

    /**
     * A picked folder: the files of one directory under the cache dir, listed and created the way
     * a documents provider answers, their streams handed to Robolectric's content resolver.
     */
    class Folder : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
                File(context!!.cacheDir, "folder").list().orEmpty().forEach { addRow(arrayOf(it, it)) }
            }
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
            document(context!!, name)
            val parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
            return bundleOf(DocumentsContract.EXTRA_URI to DocumentsContract.buildDocumentUriUsingTree(parent, name))
        }
        override fun getType(uri: Uri) = "application/json"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "dev.localtype.launcher.test.folder"

            /** The document [name] in the folder, as a tree's document Uri whose streams reach its file. */
            fun document(context: android.content.Context, name: String): Uri {
                val file = File(context.cacheDir, "folder/$name").apply { parentFile!!.mkdirs(); createNewFile() }
                val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, name)
                shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
                return uri
            }
        }
    }
}
