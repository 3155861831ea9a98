/*
 * Manages a device licence. A lazily created RSA-2048 key pair is the device identity; it is
 * encrypted with an AES-GCM key held in the Android keystore and kept in one preferences file. Its
 * public half is sent in OpenSSH form when a licence code is activated. Activation stores the
 * code, the server's device id and the expiry in a second, unencrypted preferences file, which
 * device() reads back and checkStatus uses to query the status endpoint. init must run first,
 * because both preference fields are lateinit. Network calls run synchronously on the calling
 * thread with fixed timeouts.
 */
package tr.zendalor.browser

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lisans yönetimi.
 *
 * - Lisans, lisans API'sine cihaz başına kaydedilir.
 * - Cihaz kimliği, RSA-2048 anahtar çiftinin açık kısmıdır. Anahtarlar yalnızca
 *   AndroidKeyStore'daki AES-GCM master anahtarıyla şifrelenmiş olarak saklanır.
 * - Anahtar yoksa ilk kullanımda üretilir; açık anahtar OpenSSH biçiminde
 *   etkinleştirme isteğiyle sunucuya gönderilir.
 */
object LicenseManager {
    /**
     * The property is read on every access, so setting it at run time redirects every later
     * request; without it the built-in default base is used.
     */
    private val API get() = System.getProperty("license.api", "https://license.vendor.example/v1")

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val MASTER_KEY = "kola_master"
    private const val SECURE_PREFS = "kola_secure"
    private const val PLAIN_PREFS = "kola_prefs"

    /**
     * Holds only base64 strings made by encrypt, under the keys priv and pub.
     */
    private lateinit var securePrefs: SharedPreferences
    private lateinit var plainPrefs: SharedPreferences

    /**
     * Must run before device, clearLicense, keyPair, activate or checkStatus, or the lateinit
     * fields throw on first access.
     */
    fun init(context: Context) {
        securePrefs = context.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
        plainPrefs = context.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)
    }

    data class Device(val licenseCode: String, val deviceId: String, val expiresAt: String)

    /**
     * Returns null unless both the code and the device id are stored; a missing expiry becomes an
     * empty string, not null.
     */
    fun device(): Device? {
        val code = plainPrefs.getString("license_code", null) ?: return null
        val devId = plainPrefs.getString("device_id", null) ?: return null
        return Device(code, devId, plainPrefs.getString("expires_at", "") ?: "")
    }

    /**
     * Only the activation data is removed; the encrypted key pair stays, so a later activation
     * sends the same public key.
     */
    fun clearLicense() {
        plainPrefs.edit().remove("license_code").remove("device_id").remove("expires_at").apply()
    }

    // --- Anahtar saklama: AndroidKeyStore AES-GCM master anahtarı ---

    private fun masterKey(): SecretKey {
        // An existing key under the alias is reused, so values encrypted in earlier runs stay
        // decryptable.
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (ks.getKey(MASTER_KEY, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        // Randomized encryption makes the keystore choose the IV itself, which is why encrypt
        // reads c.iv after init instead of passing one.
        gen.init(
            KeyGenParameterSpec.Builder(MASTER_KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return gen.generateKey()
    }

    // Veriyi master anahtarla AES-GCM ile şifreler; IV + şifreli metni base64 olarak döndürür.
    private fun encrypt(data: ByteArray): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, masterKey())
        // The layout is IV followed by ciphertext with the GCM tag; decrypt splits at 12 bytes,
        // the IV length the keystore generates for GCM.
        return Base64.getEncoder().encodeToString(c.iv + c.doFinal(data))
    }

    // İlk 12 bayt IV, kalanı şifreli metindir.
    private fun decrypt(b64: String): ByteArray {
        val raw = Base64.getDecoder().decode(b64)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag, doFinal throws instead of returning bytes if the stored value or the
        // master key no longer matches.
        c.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(128, raw.copyOfRange(0, 12)))
        return c.doFinal(raw.copyOfRange(12, raw.size))
    }

    /**
     * Volatile lets the unlocked first check in keyPair see a pair published by another thread.
     */
    @Volatile
    private var cached: KeyPair? = null

    /** Cihaz anahtar çiftini döndürür; yoksa üretir ve şifreli olarak saklar. */
    fun keyPair(): KeyPair {
        cached?.let { return it }
        synchronized(this) {
            // This second check under the lock stops two threads that both missed the cache from
            // each generating and storing a different pair.
            cached?.let { return it }
            val privB64 = securePrefs.getString("priv", null)
            val pubB64 = securePrefs.getString("pub", null)
            // Both halves must be stored for reuse; if either is missing, a fresh pair is
            // generated and overwrites both entries.
            if (privB64 != null && pubB64 != null) {
                val kf = KeyFactory.getInstance("RSA")
                val kp = KeyPair(
                    kf.generatePublic(X509EncodedKeySpec(decrypt(pubB64))),
                    kf.generatePrivate(PKCS8EncodedKeySpec(decrypt(privB64)))
                )
                cached = kp
                return kp
            }
            // Generated in software rather than in the keystore, so the private key's encoded
            // bytes can be exported and encrypted.
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA).apply { initialize(2048) }
            val fresh = gen.generateKeyPair()
            // apply writes in the background; until it finishes, the cached pair serves later
            // calls in this process.
            securePrefs.edit()
                .putString("priv", encrypt(fresh.private.encoded))
                .putString("pub", encrypt(fresh.public.encoded))
                .apply()
            cached = fresh
            return fresh
        }
    }

    /** authorized_keys için açık anahtar (OpenSSH biçimi, tek satır). */
    fun authorizedKeyLine(): String = toOpenSshLine(keyPair().public)

    /**
     * Builds the ssh-rsa blob: the key type, the exponent and the modulus, each written as a
     * 4-byte big-endian length followed by its bytes, then base64-encoded between the type name
     * and a fixed comment.
     */
    private fun toOpenSshLine(pub: PublicKey): String {
        val rsa = pub as RSAPublicKey
        val out = ByteArrayOutputStream()
        fun wstr(b: ByteArray) {
            out.write(byteArrayOf((b.size ushr 24).toByte(), (b.size ushr 16).toByte(), (b.size ushr 8).toByte(), b.size.toByte()))
            out.write(b)
        }
        fun mpint(v: BigInteger) {
            var bytes = v.toByteArray()
            // two's complement; strip superfluous leading sign byte then re-add if needed
            var i = 0; while (i < bytes.size - 1 && bytes[i] == 0.toByte()) i++
            bytes = bytes.copyOfRange(i, bytes.size)
            // Example: a modulus arriving as 00 C3 … is stripped to C3 …, then gets the zero back
            // because 0xC3 has its high bit set; exponent 65537 stays 01 00 01.
            if (bytes[0].toInt() and 0x80 != 0) bytes = byteArrayOf(0) + bytes
            wstr(bytes)
        }
        wstr("ssh-rsa".toByteArray(Charsets.US_ASCII))
        mpint(rsa.publicExponent)
        mpint(rsa.modulus)
        return "ssh-rsa " + Base64.getEncoder().encodeToString(out.toByteArray()) + " kola-android"
    }

    // --- Lisans API istekleri ---

    private fun postJson(path: String, body: String): Pair<Int, String> {
        val conn = URL(API + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // For a non-2xx code the error stream is read; if that stream is null, the body is an
        // empty string.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        return code to text
    }

    /**
     * Example: a detail of [{"msg":"a"},{}] gives "a, hata". Any other detail shape, or a body
     * that is not JSON, gives the generic server-error text.
     */
    private fun errorDetail(text: String): String = try {
        val detail = JSONObject(text).opt("detail")
        when (detail) {
            is String -> detail
            is JSONArray -> (0 until detail.length()).joinToString(", ") { detail.getJSONObject(it).optString("msg", "hata") }
            else -> "sunucu hatası"
        }
    } catch (_: Exception) {
        "sunucu hatası"
    }

    data class ActivateResult(val ok: Boolean, val error: String?, val expiresAt: String?)

    fun activate(code: String): ActivateResult {
        /**
         * Sends the trimmed code, the public key (creating the pair on first use) and the device
         * model cut to 64 characters.
         */
        val body = JSONObject()
            .put("code", code.trim())
            .put("pubkey", authorizedKeyLine())
            .put("device_name", (Build.MODEL ?: "android").take(64))
            .toString()
        val (status, text) = postJson("/activate", body)
        /**
         * Only 200 counts as success. A 200 body without device_id makes getString throw, and
         * network failures from postJson also propagate as exceptions.
         */
        if (status != 200) return ActivateResult(false, errorDetail(text), null)
        val resp = JSONObject(text)
        plainPrefs.edit()
            .putString("license_code", code.trim())
            .putString("device_id", resp.getString("device_id"))
            .putString("expires_at", resp.optString("expires_at", ""))
            .apply()
        return ActivateResult(true, null, resp.optString("expires_at", ""))
    }

    // --- Lisans durumu kontrolü ---

    enum class Status { OK, INVALID, NETWORK }

    /** Kayıtlı lisansı sunucuya sorar. */
    fun checkStatus(): Status {
        // Without a stored licence, INVALID is returned and no request is made.
        val dev = device() ?: return Status.INVALID
        return try {
            // A plain GET with the stored licence code in the path; the device id is not sent.
            val conn = URL("$API/status/${dev.licenseCode}").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // A 200 is OK only when status is active, and any other value is INVALID. 403 and 404
            // are INVALID; other codes and any exception, including bad JSON, give NETWORK.
            when (conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    if (JSONObject(body).optString("status") == "active") Status.OK else Status.INVALID
                }
                403, 404 -> Status.INVALID
                else -> Status.NETWORK
            }
        } catch (_: Exception) {
            Status.NETWORK
        }
    }

}
