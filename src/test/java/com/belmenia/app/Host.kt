/*
 * login writes the preference keys that the app reads and sets the device code; idleUntil drives
 * the main looper until a condition holds.
 */
package com.belmenia.app

import android.content.Context
import android.os.Looper
import com.belmenia.app.utils.UserManager
import common.AppSettings
import device.identity.DeviceIdentity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part under Robolectric: what the app's settings and its missing login would leave. */
object Host {
    fun login(site: String?, uid: String?, deviceCode: String?, appTheme: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        // A null value removes the key, so login(null, null, null) leaves the site root empty and
        // the uid absent.
        app.getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AppSettings.KEY_SITE_URL, site).commit()
        app.getSharedPreferences(UserManager.PREFS, Context.MODE_PRIVATE).edit()
            .putString(UserManager.KEY_UID, uid).putBoolean(UserManager.KEY_APP_THEME, appTheme).commit()
        DeviceIdentity.getInstance().setDeviceCode(deviceCode)
    }

    /** Runs the main looper until done() holds, while IO work comes back. */
    fun idleUntil(done: () -> Boolean) {
        // 200 rounds of 10 ms allow about two seconds before the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the screen did not settle")
    }
}
