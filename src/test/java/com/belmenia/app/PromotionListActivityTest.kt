/*
 * Checks that the promotion list posts this device's code and shows the decrypted entries. A
 * missing device code, an empty site root or a failed reply must each leave the empty view and a
 * toast.
 */
package com.belmenia.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belmenia.app.ui.activity.PromotionListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromotionListActivityTest {
    private val server = TestServer()

    @After
    fun tearDown() {
        server.close()
        // Clears what login stored, so later tests do not inherit the site, uid or device code.
        Host.login(null, null, null)
    }

    private fun start() = Robolectric.buildActivity(PromotionListActivity::class.java).setup().get()

    private fun emptyShown(a: PromotionListActivity) = a.findViewById<View>(R.id.E2).visibility == View.VISIBLE

    @Test
    fun listsTheUsersThisDeviceReferred() {
        // This reply is encrypted with the app key, and the screen still lists both entries from
        // it.
        server.replies["/vc/api/user/get-recommend-list"] = 200 to encrypt(
            """{"code":0,"data":[{"deviceCode":"D2","recommendAt":"2026-01-02"},{"deviceCode":"D3","recommendAt":"2026-01-03"}]}"""
        )
        Host.login(server.url, "1", "D1")
        val list = start().findViewById<RecyclerView>(R.id.N6)
        Host.idleUntil { list.childCount == 2 }
        // Each recorded request is the path, a space and the body; here the body is JSON holding
        // the device code D1.
        assertEquals("/vc/api/user/get-recommend-list {\"deviceCode\":\"D1\"}", server.requests.single())
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals("2026-01-03", list.getChildAt(1).findViewById<TextView>(android.R.id.text2).text)
    }

    @Test
    fun showsTheEmptyViewAndAToastWhenItCannotLoad() {
        Host.login(server.url, "1", null)
        val noDevice = start()
        Host.idleUntil { emptyShown(noDevice) }
        assertTrue(ShadowToast.showedToast("本地设备识别码为空,请先登录"))

        Host.login("", "1", "D1")
        val noSite = start()
        Host.idleUntil { emptyShown(noSite) }
        assertTrue(ShadowToast.showedToast("网站根地址未配置"))
        // Checked only after the first two starts, so neither the missing device code nor the
        // empty site root sent a request.
        assertTrue(server.requests.isEmpty())

        // With status 500 the screen shows the failure toast and the empty view.
        server.replies["/vc/api/user/get-recommend-list"] = 500 to "{}"
        Host.login(server.url, "1", "D1")
        val failed = start()
        Host.idleUntil { emptyShown(failed) }
        assertTrue(ShadowToast.showedToast("请求失败"))
    }
}
