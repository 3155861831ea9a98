/*
 * Runs the real launcher flow under Robolectric through AndroidHost: it launches the manifest's
 * launcher activity, types codes, presses the button and reads the status once background work has
 * settled. Each test has its own LicenseApiStub, and storeLicense writes the licence before launch
 * so onCreate's check sees it. The tests cover no licence, a refused stored licence and an
 * unreachable server.
 */
package tr.zendalor.browser

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidHost
import stubs.LicenseApiStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val api = LicenseApiStub()

    @After
    fun closeApi() = api.close()

    private fun storeLicense() {
        RuntimeEnvironment.getApplication().getSharedPreferences("kola_prefs", Context.MODE_PRIVATE).edit()
            .putString("license_code", "ABC-123").putString("device_id", "dev-1").commit()
    }

    @Test
    fun launcherStartsMainActivityAndAsksForCode() {
        val activity = AndroidHost.launch(api)
        assertTrue(activity is MainActivity)
        assertEquals("Tarayıcı", activity.getString(R.string.app_name))
        assertEquals("Tarayıcı", activity.applicationInfo.loadLabel(activity.packageManager).toString())
        // With no stored licence the check gives INVALID, so the screen asks for a code.
        assertEquals("Lisans kodunu girin.", AndroidHost.settledStatus(activity))
    }

    @Test
    fun refusedLicenceIsDroppedAndRefusalsShowWithBridgeOff() {
        storeLicense()
        val activity = AndroidHost.launch(api)
        assertEquals("Lisans kodunu girin.", AndroidHost.settledStatus(activity))
        // The stub refuses the stored licence, so the INVALID branch has cleared it.
        assertNull(LicenseManager.device())

        AndroidHost.activate(activity, "XYZ-9")
        assertEquals("XYZ-9 kodu geçersiz", AndroidHost.settledStatus(activity))
        AndroidHost.activate(activity, "")
        // Only the code is blank here; the public key and device name are still sent.
        assertEquals("code alanı boş", AndroidHost.settledStatus(activity))

        // Status never became OK, so the bridge was never started and 8888 must refuse within 1 s.
        val refused = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8888), 1_000) } }
        assertTrue(refused.isFailure)
    }

    @Test
    fun unreachableServerKeepsLicenceAndActivationDoesNotCrash() {
        storeLicense()
        // Closed before launch, so the first check sees NETWORK and keeps the licence.
        api.close()
        val activity = AndroidHost.launch(api)
        assertEquals("Lisans sunucusuna ulaşılamıyor; lisans korunuyor.", AndroidHost.settledStatus(activity))
        assertNotNull(LicenseManager.device())

        AndroidHost.activate(activity, "XYZ-9")
        // The failed request throws inside activate, is caught as null and becomes this message.
        assertEquals("Lisans sunucusuna ulaşılamıyor.", AndroidHost.settledStatus(activity))
    }
}
