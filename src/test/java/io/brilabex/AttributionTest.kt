/*
 * Checks the attribution path through GuardApp's conversion listener, against the backend that
 * HostApp starts. A known campaign stores its config and sends the next launch into the scan
 * onboarding, while an unknown one leaves all three stored values empty. The listener is called
 * directly, and its Rx result is awaited on the main looper through Host.idleUntil.
 */
package io.brilabex

import io.brilabex.data.local.UserDataSource
import io.brilabex.onboarding.ScanFragment
import io.brilabex.start.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttributionTest {

    private val app get() = RuntimeEnvironment.getApplication() as GuardApp

    @Test
    fun aCampaignsConfigIsStoredAndItsOnboardingOpensTheScan() {
        app.conversionListener.onConversionDataSuccess(mutableMapOf<String, Any>("campaign" to "scan_campaign"))
        assertTrue(Host.idleUntil { UserDataSource().isAttributionProcessed() })
        assertEquals("scan_campaign", UserDataSource().getUserAttribution())
        val config = UserDataSource().getUserAttributionData()!!
        assertTrue(config.enableOnboarding)
        assertFalse(config.isDefaultConfig)
        val activity = Host.launch().get()
        Host.wait(Duration.ofSeconds(5))
        assertTrue(Host.screen(activity) is ScanFragment)
    }

    @Test
    fun anUnknownCampaignStoresNothing() {
        app.conversionListener.onConversionDataSuccess(mutableMapOf<String, Any>("campaign" to "unknown_campaign"))
        // The condition never holds, so this runs the full wait of about five seconds and gives
        // the failed request time to land before the checks.
        Host.idleUntil { false }
        assertFalse(UserDataSource().isAttributionProcessed())
        assertNull(UserDataSource().getUserAttribution())
        assertNull(UserDataSource().getUserAttributionData())
    }
}
