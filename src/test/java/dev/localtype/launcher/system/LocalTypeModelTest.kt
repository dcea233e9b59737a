/*
 * Runs LocalTypeModel against LocalTypeStandIn installed under Robolectric, wrapping each call in
 * whileLooping so the main looper delivers binding and reply messages. A granted install answers a
 * status question, then a generate request, and the line comes back. Without the grant, or when
 * the service is signed with DEBUG_CERT, the door stays shut, the state is NOT_ALLOWED and the
 * service receives nothing. When mayLoad is true, a service still initialising is waited for, and
 * onLoading reports the wait.
 */
package dev.localtype.launcher.system

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.today.LineTries
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.stubs.LocalTypeStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Borrowing LocalType's model, from the stand-in service (stubs/LocalTypeStandIn.kt). */
@RunWith(RobolectricTestRunner::class)
class LocalTypeModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The prompt ends with "Closing line:", and every test expects the same written line back.
     */
    private val prompt = "It is Friday noon.\nClosing line:"

    @Test
    fun writesThroughTheTrustedService() {
        val localType = LocalTypeStandIn()
        localType.install(context, granted = true)
        val model = LocalTypeModel(context)
        assertEquals("A quiet Friday noon.", whileLooping { model.write(prompt, mayLoad = false, LineTries.EXACT) })
        assertEquals(SharedModel.State.READY, model.lastState)
        // The service sees a status message first and then the generate message, in that order.
        assertEquals(listOf(SharedModel.MSG_STATUS, SharedModel.MSG_GENERATE), localType.received)
    }

    @Test
    fun doorStaysShutWithoutTheGrantOrAKnownCertificate() {
        val ungranted = LocalTypeStandIn()
        ungranted.install(context, granted = false)
        val model = LocalTypeModel(context)
        // With no grant, write returns null even though mayLoad is true.
        assertNull(whileLooping { model.write(prompt, mayLoad = true, LineTries.EXACT) })
        assertEquals(SharedModel.State.NOT_ALLOWED, model.lastState)
        assertTrue(ungranted.received.isEmpty())

        // This install is granted, but its DEBUG_CERT signature still leaves door() shut.
        val stranger = LocalTypeStandIn(SharedModel.VERIFICATION)
        stranger.install(context, granted = true, certificate = SharedModel.DEBUG_CERT)
        assertEquals(SharedModel.Door.Shut(SharedModel.State.NOT_ALLOWED), model.door())
        assertTrue(stranger.received.isEmpty())
    }

    @Test
    fun waitsWhileTheModelLoadsWhenAllowedTo() {
        // The service first reports INITIALIZING, and the line still arrives because mayLoad lets
        // write wait.
        val localType = LocalTypeStandIn(status = "INITIALIZING")
        localType.install(context, granted = true)
        val model = LocalTypeModel(context)
        val loading = mutableListOf<Boolean>()
        model.onLoading = { loading += it }
        assertEquals("A quiet Friday noon.", whileLooping { model.write(prompt, mayLoad = true, LineTries.EXACT) })
        // True is reported when the wait begins and false when it ends.
        assertEquals(listOf(true, false), loading)
    }
}
