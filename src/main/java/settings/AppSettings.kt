package settings

import android.content.Context

/**
 * 个人信息页读取的应用设置，取自 common.AppSettings
 */
object AppSettings {
    /**
     * Never null in practice, because getSiteUrl falls back to an empty string.
     */
    fun getBaseUrl(context: Context): String? = common.AppSettings.getSiteUrl(context)

    fun getBackgroundColor(context: Context): Int = common.AppSettings.getThemeBgColor(context)

    fun getIconColor(context: Context): String = common.AppSettings.getThemePrimaryColor(context)

    fun getTextColor(context: Context): String = common.AppSettings.getHeaderColor(context)
}
