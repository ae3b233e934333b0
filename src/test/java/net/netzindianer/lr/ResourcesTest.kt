package net.netzindianer.lr

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The resources that aapt2 linked are the ones Robolectric loads for the app's package. A plain
 * Application stands in until NPGApp is in the build.
 */
@RunWith(RobolectricTestRunner::class)

class ResourcesTest {
    @Test
    fun appResourcesLoad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("net.netzindianer.lr", context.packageName)
        assertEquals(context.getString(R.string.app_name), context.applicationInfo.loadLabel(context.packageManager))
    }
}
