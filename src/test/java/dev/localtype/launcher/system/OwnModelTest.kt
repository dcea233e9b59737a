/*
 * Tests OwnModel against a SharedModelService built by Robolectric, whose binder is either handed
 * to bindService or messaged directly. Once the app is signed with its own release certificate and
 * weights are imported, a closing line comes back through the service. Status questions sent under
 * a chosen calling uid show two things: another package's uid is refused until sharing is on, and
 * a uid whose package is not on the callers list is refused even then. Removing the own copy
 * deletes the model and partial files and resets download progress to IDLE.
 */
package dev.localtype.launcher.system

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.today.LineTries
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.ModelDownloadProgress
import dev.localtype.modelkit.ModelDownloads
import dev.localtype.modelkit.SharedModelService
import dev.localtype.stubs.ShadowSigningPackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The launcher's own Gemma, run by its SharedModelService over the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * onBind's binder is made once per test instance and serves both bindService and the Messenger
     * in askAs.
     */
    private val service = Robolectric.buildService(SharedModelService::class.java).create().get().onBind(Intent())

    @Test
    fun writesTheClosingLineThroughItsOwnService() {
        // This package is signed with OWN_RELEASE_CERT before OwnModel binds.
        ShadowSigningPackageManager.sign(context.packageName, SharedModel.OWN_RELEASE_CERT)
        // Binding to the SharedModelService component now returns the binder created above.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, SharedModelService::class.java), service,
        )
        // A short byte stream is imported as the model file named gemma.litertlm.
        GemmaModelFiles(context).import("weights".byteInputStream(), "gemma.litertlm")
        val own = OwnModel(context)
        // The first status question starts the load; the line is written once it is READY.
        assertEquals(
            "A quiet Tuesday evening.",
            whileLooping { own.write("It is Tuesday evening.\nClosing line:", mayLoad = true, LineTries.EXACT) },
        )
    }

    @Test
    fun servesLocalTypeOnlyWhileSharingIsOn() {
        // 10_123 is the uid the test gives to SharedModel.RELEASE, which is signed with
        // RELEASE_CERT.
        val keyboard = 10_123
        shadowOf(context.packageManager).setPackagesForUid(keyboard, SharedModel.RELEASE)
        ShadowSigningPackageManager.sign(SharedModel.RELEASE, SharedModel.RELEASE_CERT)
        val replies = mutableListOf<Bundle>()
        // Each reply arrives on the main looper, and its data bundle is collected.
        val back = Messenger(Handler(Looper.getMainLooper()) { replies += it.data; true })
        fun askAs(uid: Int): Bundle {
            // The calling uid is set only around send and is put back to this process right after,
            // so later calls count as the app's own.
            ShadowBinder.setCallingUid(uid)
            Messenger(service).send(Message.obtain(null, SharedModelService.MSG_STATUS, 1, 0).apply { replyTo = back })
            ShadowBinder.setCallingUid(Process.myUid())
            // Idling the main looper delivers the reply before the last bundle is read.
            shadowOf(Looper.getMainLooper()).idle()
            return replies.last()
        }
        val own = OwnModel(context)
        // Before sharing, the keyboard's uid gets KEY_REFUSED rather than a status.
        assertTrue(askAs(keyboard).getBoolean(SharedModelService.KEY_REFUSED))
        // The app's own uid gets a status, MODEL_FILE_MISSING, since no weights were imported in
        // this test.
        assertEquals("MODEL_FILE_MISSING", askAs(Process.myUid()).getString(SharedModelService.KEY_STATUS))

        own.shareWithLocalType(true).getOrThrow()
        assertTrue(own.sharing)
        // With sharing on, the keyboard's uid is answered with the same status as the app's own.
        assertEquals("MODEL_FILE_MISSING", askAs(keyboard).getString(SharedModelService.KEY_STATUS))
        // A package the callers list doesn't name is refused all the same.
        shadowOf(context.packageManager).setPackagesForUid(10_124, "com.example.other")
        assertTrue(askAs(10_124).getBoolean(SharedModelService.KEY_REFUSED))
    }

    @Test
    fun removeOwnCopyDeletesItsFilesAndResetsTheDownload() {
        // The parent folder is made first, so both the model file and the partial file can be
        // written.
        val store = GemmaModelFiles(context).downloaded
        store.model.parentFile!!.mkdirs()
        store.model.writeText("weights")
        store.partial.writeText("part")
        // Progress is set to FAILED so that the reset to IDLE shows.
        ModelDownloads.writeProgress(context, ModelDownloadProgress(ModelDownloadProgress.State.FAILED, message = "Stopped."))
        val own = OwnModel(context)
        assertTrue(own.hasFiles())
        own.removeOwnCopy().getOrThrow()
        assertFalse(own.hasFiles())
        assertEquals(0L, own.partialBytes())
        assertEquals(ModelDownloadProgress.State.IDLE, own.progress().state)
    }
}
