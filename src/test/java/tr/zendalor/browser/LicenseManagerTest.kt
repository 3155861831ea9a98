/*
 * Robolectric tests of LicenseManager against LicenseApiStub, which refuses every code, using an
 * in-memory AndroidKeyStore provider. Before each test the provider is registered, LicenseManager
 * is initialised, its cached key pair is cleared, and license.api is pointed at a fresh stub. The
 * tests cover the device key's OpenSSH form and how it persists, how activation refusals are
 * reported, and how server answers map to Status values.
 */
package tr.zendalor.browser

import android.content.Context
import java.io.DataInputStream
import java.math.BigInteger
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import stubs.AndroidKeyStoreProvider
import stubs.LicenseApiStub

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = LicenseApiStub()

    @Before
    fun setUp() {
        // Registered first, so the provider is in place before init and every key call.
        AndroidKeyStoreProvider.register()
        LicenseManager.init(app)
        dropCachedPair()
        System.setProperty("license.api", api.url)
    }

    @After
    fun closeApi() = api.close()

    // What a restart of the app does to the in-memory pair.
    private fun dropCachedPair() =
        LicenseManager::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)

    @Test
    fun deviceKeyIsOpenSshLineStoredEncryptedAndKeptAcrossRestart() {
        // Expected shape: "ssh-rsa <base64 blob> kola-android".
        val line = LicenseManager.authorizedKeyLine().split(" ")
        assertEquals(listOf("ssh-rsa", "kola-android"), listOf(line[0], line[2]))
        val blob = DataInputStream(Base64.getDecoder().decode(line[1]).inputStream())
        // Reads one field of the SSH wire format: a 4-byte big-endian length, then that many
        // bytes. The order is key type, public exponent, modulus.
        fun field() = ByteArray(blob.readInt()).also { blob.readFully(it) }
        val pair = LicenseManager.keyPair()
        assertEquals("ssh-rsa", String(field()))
        // BigInteger(bytes) reads two's complement, so the modulus needs its leading zero byte to
        // come out positive.
        assertEquals(BigInteger.valueOf(65537), BigInteger(field()))
        assertEquals((pair.public as RSAPublicKey).modulus, BigInteger(field()))

        val stored = app.getSharedPreferences("kola_secure", Context.MODE_PRIVATE)
        // The prefs must not hold the plain Base64 of either key.
        assertNotEquals(Base64.getEncoder().encodeToString(pair.private.encoded), stored.getString("priv", null))
        assertNotEquals(Base64.getEncoder().encodeToString(pair.public.encoded), stored.getString("pub", null))

        dropCachedPair()
        // With the cache dropped, the pair must be read back from storage and be identical, not a
        // new pair.
        val again = LicenseManager.keyPair()
        assertArrayEquals(pair.public.encoded, again.public.encoded)
        assertArrayEquals(pair.private.encoded, again.private.encoded)
    }

    @Test
    fun activateReportsServerDetailAndStoresNothing() {
        // The stub echoes "XYZ-9" without spaces, so the code is expected to be trimmed before
        // sending. A refusal must leave no device stored.
        val refused = LicenseManager.activate(" XYZ-9 ")
        assertFalse(refused.ok)
        assertEquals("XYZ-9 kodu geçersiz", refused.error)
        assertNull(LicenseManager.device())

        ShadowBuild.setModel("")
        // An empty model blanks device_name, and " " blanks the code. The stub's two messages come
        // back joined with ", ", with no pubkey fault because the key is sent.
        assertEquals("code alanı boş, device_name alanı boş", LicenseManager.activate(" ").error)
    }

    @Test
    fun checkStatusAndStoredLicence() {
        assertEquals(LicenseManager.Status.INVALID, LicenseManager.checkStatus())

        app.getSharedPreferences("kola_prefs", Context.MODE_PRIVATE).edit()
            .putString("license_code", "ABC-123").putString("device_id", "dev-1").commit()
        assertEquals(LicenseManager.Device("ABC-123", "dev-1", ""), LicenseManager.device())
        // The stub answers 404 for every status query, which must map to INVALID.
        assertEquals(LicenseManager.Status.INVALID, LicenseManager.checkStatus())

        api.close()
        // A closed server must give NETWORK rather than INVALID.
        assertEquals(LicenseManager.Status.NETWORK, LicenseManager.checkStatus())

        LicenseManager.clearLicense()
        assertNull(LicenseManager.device())
    }
}
