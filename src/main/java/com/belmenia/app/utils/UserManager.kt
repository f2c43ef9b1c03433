/*
 * Reads and writes the signed-in user's fields in the private preferences file PREFS, going
 * straight to SharedPreferences on every call with no cached copy. Writes use apply, so they are
 * visible at once and reach disk later. getInstance builds a new instance on each call, and
 * sessionProvider can be replaced.
 */
package com.belmenia.app.utils

import android.content.Context

/**
 * 当前登录用户，保存在 SharedPreferences 中；uid 由登录写入
 */
class UserManager private constructor(context: Context) {

    fun interface SessionProvider {
        fun from(context: Context): UserManager
    }

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getUid(): String? = prefs.getString(KEY_UID, null)

    fun getUserId(): String? = getUid()

    fun getNickname(): String? = prefs.getString(KEY_NICKNAME, null)

    fun setNickname(nickname: String) = prefs.edit().putString(KEY_NICKNAME, nickname).apply()

    /**
     * 0 when no avatar has been stored.
     */
    fun getAvatarIndex(): Int = prefs.getInt(KEY_AVATAR, 0)

    fun setAvatarIndex(index: Int) = prefs.edit().putInt(KEY_AVATAR, index).apply()

    fun isAppThemeEnabled(): Boolean = prefs.getBoolean(KEY_APP_THEME, false)

    fun isLightMode(): Boolean = isAppThemeEnabled()

    companion object {
        const val PREFS = "user"
        const val KEY_UID = "uid"
        const val KEY_NICKNAME = "nickname"
        const val KEY_AVATAR = "avatar_index"
        const val KEY_APP_THEME = "app_theme"

        var sessionProvider = SessionProvider { getInstance(it) }

        fun getInstance(context: Context) = UserManager(context)
    }
}
