/*
 * Drives the user settings screen. A valid save posts the nickname and avatar updates, stores both
 * and closes the screen. Blank or overlong nicknames stop before any request. A failed reply shows
 * its message, stores nothing and enables save again.
 */
package com.belmenia.app

import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import com.belmenia.app.ui.activity.userSetting
import com.belmenia.app.utils.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserSettingTest {
    private val server = TestServer()
    /**
     * Builds a new UserManager on each read, over the same preferences the screen wrote.
     */
    private val user get() = UserManager.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.close()

    private fun start(nickname: String): userSetting {
        // Every start logs in as uid 42 with no device code.
        Host.login(server.url, "42", null)
        val a = Robolectric.buildActivity(userSetting::class.java).setup().get()
        a.findViewById<EditText>(R.id.R2).setText(nickname)
        return a
    }

    private fun pickAvatar(a: userSetting, index: Int) {
        a.findViewById<View>(R.id.l0).performClick()
        ShadowDialog.getLatestDialog().findViewById<GridLayout>(R.id.m).getChildAt(index).performClick()
    }

    @Test
    fun saveSendsNicknameAndPickedAvatarThenStoresBothAndCloses() {
        server.replies["/vc/api/user/update-nickname"] = 200 to """{"code":0}"""
        server.replies["/vc/api/user/update-headimg"] = 200 to """{"code":0}"""
        val a = start("Neo")
        pickAvatar(a, 5)
        a.findViewById<View>(R.id.y0).performClick()
        Host.idleUntil { a.isFinishing }
        // Compared as sets, so the order of the two updates is not checked; uid goes as a number
        // and the avatar index as a string.
        assertEquals(
            setOf("/vc/api/user/update-nickname {\"uid\":42,\"nickname\":\"Neo\"}", "/vc/api/user/update-headimg {\"uid\":42,\"headimg\":\"5\"}"),
            server.requests.toSet()
        )
        assertEquals("Neo", user.getNickname())
        assertEquals(5, user.getAvatarIndex())
        assertTrue(ShadowToast.showedToast("已保存"))
    }

    @Test
    fun nicknameRulesStopTheSave() {
        // A nickname of only spaces counts as empty.
        start("  ").findViewById<View>(R.id.y0).performClick()
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())
        // Thirteen characters is one more than the twelve allowed.
        start("1234567890123").findViewById<View>(R.id.y0).performClick()
        assertEquals("昵称最长 12 个字符", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun aFailedReplyShowsItsMessageStoresNothingAndReenablesSave() {
        server.replies["/vc/api/user/update-nickname"] = 200 to """{"code":0}"""
        server.replies["/vc/api/user/update-headimg"] = 200 to """{"code":1,"msg":"头像不可用"}"""
        val a = start("Neo")
        val save = a.findViewById<View>(R.id.y0)
        save.performClick()
        // Save is disabled at once on click, before any reply returns, and the wait below ends
        // when it is enabled again.
        assertFalse(save.isEnabled)
        Host.idleUntil { save.isEnabled }
        assertEquals("头像不可用", ShadowToast.getTextOfLatestToast())
        // Even though the nickname update succeeded, nothing is stored when the avatar update
        // fails.
        assertNull(user.getNickname())
        assertFalse(a.isFinishing)
    }
}
