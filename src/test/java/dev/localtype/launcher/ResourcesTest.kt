/*
 * Checks under Robolectric that the app's linked resources resolve. It pins one array's id to a
 * fixed value and reads back its first entry. It also checks that the app label matches the
 * app_name string, that a font loads, and that a library module's array has the same id in the
 * app's R.
 */
package dev.localtype.launcher

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The linked resources answer at the ids R.java gives. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resourcesResolveAtTheGivenIds() {
        assertEquals(0x7f010000, R.array.modelkit_callers)
        assertEquals("dev.localtype.keyboard", context.resources.getStringArray(R.array.modelkit_callers)[0])
        assertEquals(context.getString(R.string.app_name), context.applicationInfo.loadLabel(context.packageManager))
        assertNotNull(context.resources.getFont(R.font.ibm_plex_mono_500))
        assertEquals(dev.localtype.modelkit.R.array.modelkit_known_certs, R.array.modelkit_known_certs)
    }
}
