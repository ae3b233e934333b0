/*
 * Checks that the app id and udid obtained at first start carry over to a second AppIdService.
 * Once its onAppCreated has run, that service reports the same ids.
 */
package com.obnomex.app.buy

import app.appid.AppIdService
import com.obnomex.app.AppHost
import com.obnomex.p4p.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    @Test
    fun `the device gets its app id from the platform and keeps it across a new start`() {
        AppHost.firstStart()
        val id = App.get().appIdManager.userId
        assertNotNull(id.appId)
        val next = AppIdService()
        next.onAppCreated()
        AppHost.idle()
        assertEquals(id.appId, next.userId.appId)
        assertEquals(id.udid, next.userId.udid)
        // A further fetch from the platform must leave the app id already kept unchanged.
        next.performAppIdGet()
        AppHost.idle()
        assertEquals(id.appId, next.userId.appId)
    }
}
