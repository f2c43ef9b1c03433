/*
 * Runs one activity named by system properties under Robolectric and prints its visible view tree,
 * the latest toast and, if the screen closed, a fresh copy. start seeds the preferences through
 * Host.login, builds the screen and waits for requests. It can then type a nickname, pick an
 * avatar and press save. settle follows each step that calls the server.
 */
package com.belmenia.app

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts one screen under Robolectric as the app's host would and prints what it shows (see README):
 * mvn -q test -Dtest=Launcher -Dscreen=<activity> -Dserver=<url> [-Duid=] [-DdeviceCode=] [-DappTheme=true]
 * and on userSetting what a user does there: [-Dnickname=] [-Davatar=<0..19>] [-Dsave=true].
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val p = System.getProperties()

    @Test
    fun start() {
        // A missing appTheme property reads as false, since String?.toBoolean is true only for
        // "true" in any letter case.
        Host.login(p.getProperty("server"), p.getProperty("uid"), p.getProperty("deviceCode"), p.getProperty("appTheme").toBoolean())
        // The screen property must name a class in com.belmenia.app.ui.activity that extends
        // Activity, or Class.forName or asSubclass throws.
        val screen = Class.forName("com.belmenia.app.ui.activity." + p.getProperty("screen")).asSubclass(Activity::class.java)
        val a = Robolectric.buildActivity(screen).setup().get()
        settle()
        p.getProperty("nickname")?.let { a.findViewById<EditText>(R.id.R2).setText(it) }
        p.getProperty("avatar")?.let {
            a.findViewById<View>(R.id.l0).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            println("avatar dialog:")
            show(dialog.findViewById(R.id.n2), "  ")
            // The avatar value is a child index into R.id.m, so an index past the last child gives
            // null and a NullPointerException.
            dialog.findViewById<GridLayout>(R.id.m).getChildAt(it.toInt()).performClick()
        }
        if (p.getProperty("save").toBoolean()) {
            a.findViewById<View>(R.id.y0).performClick()
            settle()
        }
        println(p.getProperty("screen") + ":")
        show(a.findViewById(android.R.id.content), "  ")
        println("toast: " + ShadowToast.getTextOfLatestToast())
        // A finished screen is built again, so the output shows what it reads back from the stored
        // preferences.
        if (a.isFinishing) {
            println("screen closed; opened again:")
            show(Robolectric.buildActivity(screen).setup().get().findViewById(android.R.id.content), "  ")
        }
    }

    // Lets the screen's requests to the server come back.
    private fun settle() = repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    private fun name(v: View, d: Drawable) = shadowOf(d).createdFromResId.let { if (it > 0) v.resources.getResourceEntryName(it) else "?" }

    private fun show(v: View, indent: String) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (v.visibility != View.VISIBLE) return
        var line = if (v.id > 0) v.resources.getResourceEntryName(v.id) else v.javaClass.simpleName
        when (val bg = v.background) {
            is ColorDrawable -> line += " background=#%08X".format(bg.color)
            null -> {}
            else -> line += " background=" + name(v, bg)
        }
        // The mask drops alpha, so 0xFF336699 prints as #336699, while backgrounds keep all eight
        // digits.
        if (v is TextView) line += " \"${v.text}\" colour=#%06X".format(v.currentTextColor and 0xFFFFFF)
        if (v is EditText) line += " hint \"${v.hint}\""
        if (v is ImageView && v.drawable != null) line += " image=" + name(v, v.drawable)
        println(indent + line)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
