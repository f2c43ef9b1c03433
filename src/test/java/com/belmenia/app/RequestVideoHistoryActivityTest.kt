/*
 * Checks that the film request history asks the server by uid and lists the entries of the reply,
 * and that without a uid it shows the empty view. Also checks that the app_theme flag chooses
 * between the stored background colour and a fixed dark one.
 */
package com.belmenia.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belmenia.app.ui.activity.RequestVideoHistoryActivity
import common.AppSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestVideoHistoryActivityTest {
    private val server = TestServer()

    @After
    fun tearDown() = server.close()

    private fun start() = Robolectric.buildActivity(RequestVideoHistoryActivity::class.java).setup().get()

    /**
     * Reads the colour of the ColorDrawable behind R.id.g7; a background of any other kind throws
     * ClassCastException.
     */
    private fun background(a: RequestVideoHistoryActivity) = (a.findViewById<View>(R.id.g7).background as ColorDrawable).color

    @Test
    fun listsTheUsersFilmRequests() {
        // This reply is plain JSON, unlike the encrypted promotion reply.
        server.replies["/vc/api/qiupians"] = 200 to """{"code":0,"data":{"list":[
            {"id":1,"name":"A","type":"movie","status":0,"createdAt":"2026-01-01"},
            {"id":2,"name":"B","type":"tv","status":1,"createdAt":"2026-01-02"}]}}"""
        Host.login(server.url, "7", null)
        val list = start().findViewById<RecyclerView>(R.id.N6)
        Host.idleUntil { list.childCount == 2 }
        // The trailing space is the empty body, so the uid travels only in the query string of a
        // GET.
        assertEquals("/vc/api/qiupians?uid=7 ", server.requests.single())
        assertEquals("B", list.getChildAt(1).findViewById<TextView>(android.R.id.text1).text)
    }

    @Test
    fun showsTheEmptyViewWhenNotLoggedIn() {
        Host.login(server.url, null, null)
        val a = start()
        Host.idleUntil { a.findViewById<View>(R.id.E2).visibility == View.VISIBLE }
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun themeSwitchPicksTheSettingsOrTheDarkBackground() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.PREFS, 0).edit()
            .putString(AppSettings.KEY_THEME_BG_COLOR, "#336699").commit()
        // With appTheme true the screen uses KEY_THEME_BG_COLOR, here #336699; with false it
        // ignores that key and shows #121212.
        Host.login(server.url, null, null, appTheme = true)
        assertEquals(Color.parseColor("#336699"), background(start()))
        Host.login(server.url, null, null, appTheme = false)
        assertEquals(Color.parseColor("#121212"), background(start()))
    }
}
