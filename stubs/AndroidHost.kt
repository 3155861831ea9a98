// The host's side of the README's start command, standing in for the device around the app: it
// registers the key store stand-in, starts the licence API stand-in and points `license.api` at
// it, then launches the manifest's launcher activity under Robolectric, as Android would.
// `-Dcode=...` types that code and presses "Etkinleştir".
package stubs

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidHost {
    @Test
    fun start() {
        LicenseApiStub().use { api ->
            val activity = launch(api)
            println("Ekran: ${settledStatus(activity)}")
            System.getProperty("code")?.let {
                activate(activity, it)
                println("Ekran: ${settledStatus(activity)}")
            }
        }
    }

    companion object {
        fun launch(api: LicenseApiStub): Activity {
            AndroidKeyStoreProvider.register()
            System.setProperty("license.api", api.url)
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(cls, intent).setup().get()
        }

        private fun view(activity: Activity, index: Int) =
            (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)

        /** Types [code] and presses the button, as the user does. */
        fun activate(activity: Activity, code: String) {
            (view(activity, 1) as EditText).setText(code)
            (view(activity, 2) as Button).performClick()
        }

        /** The status text once the background work is done (passing texts end in "…"). */
        fun settledStatus(activity: Activity): String {
            val status = view(activity, 0) as TextView
            val end = System.currentTimeMillis() + 20_000
            while (status.text.endsWith("…") && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return status.text.toString()
        }
    }
}
