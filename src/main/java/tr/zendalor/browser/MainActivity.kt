/*
 * Builds the launcher screen in code (status text, code field, button), checks the licence on a
 * background thread and shows the outcome. Only an OK status starts HttpToSocksBridge. INVALID
 * drops the stored licence and asks for a code, while NETWORK keeps it. Activation runs on its own
 * thread, and on success it reruns the same check, so the bridge is started from one place only.
 * Every change to the status text goes through runOnUiThread, and onDestroy stops the bridge.
 */
package tr.zendalor.browser

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Başlatıcı ekran: lisansı denetler, geçerliyse köprüyü başlatır, değilse kod ister. */
class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var codeInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LicenseManager.init runs before any other LicenseManager call, including the
        // checkLicense started at the end of onCreate.
        LicenseManager.init(this)
        status = TextView(this).apply { text = "Lisans denetleniyor…" }
        codeInput = EditText(this).apply { hint = "Lisans kodu" }
        val activateButton = Button(this).apply {
            text = "Etkinleştir"
            setOnClickListener { activate(codeInput.text.toString()) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(codeInput)
            addView(activateButton)
        })
        checkLicense()
    }

    override fun onDestroy() {
        HttpToSocksBridge.stop()
        super.onDestroy()
    }

    /**
     * Each call starts a new thread for the server round trip. It is called from onCreate and from
     * activate's worker thread after a successful activation.
     */
    private fun checkLicense() = Thread {
        val message = when (LicenseManager.checkStatus()) {
            LicenseManager.Status.OK -> {
                HttpToSocksBridge.start()
                "Lisans etkin. Bitiş: ${LicenseManager.device()?.expiresAt ?: ""}"
            }
            LicenseManager.Status.INVALID -> {
                // Only NETWORK keeps the stored licence.
                LicenseManager.clearLicense()
                "Lisans kodunu girin."
            }
            LicenseManager.Status.NETWORK -> "Lisans sunucusuna ulaşılamıyor; lisans korunuyor."
        }
        // The TextView is only written on the UI thread, since this block runs on the worker
        // thread.
        runOnUiThread { status.text = message }
    }.start()

    private fun activate(code: String) {
        // Texts ending in "…" mark work in progress, and AndroidHost.settledStatus polls until the
        // text no longer ends that way.
        status.text = "Etkinleştiriliyor…"
        Thread {
            val result = try {
                LicenseManager.activate(code)
            } catch (_: Exception) {
                null
            }
            when {
                result == null -> runOnUiThread { status.text = "Lisans sunucusuna ulaşılamıyor." }
                // Success reruns checkLicense rather than starting the bridge here. Otherwise the
                // server's error text is shown as is, for example "XYZ-9 kodu geçersiz".
                result.ok -> checkLicense()
                else -> runOnUiThread { status.text = result.error }
            }
        }.start()
    }
}
