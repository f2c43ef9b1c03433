/*
 * Reads the site root and theme colours from the private app_settings preferences, falling back to
 * a fixed default when a key is missing or null.
 */
package common

import android.content.Context
import android.graphics.Color

/**
 * 应用设置：网站根地址与主题颜色，保存在 SharedPreferences 中
 */
object AppSettings {
    const val PREFS = "app_settings"
    const val KEY_SITE_URL = "site_url"
    const val KEY_THEME_BG_COLOR = "theme_bg_color"
    const val KEY_THEME_PRIMARY_COLOR = "theme_primary_color"
    const val KEY_HEADER_COLOR = "header_color"

    private fun get(context: Context, key: String, default: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, default) ?: default

    /**
     * An empty result means that no site root has been stored.
     */
    fun getSiteUrl(context: Context): String = get(context, KEY_SITE_URL, "")

    fun getServerUrl(context: Context): String = getSiteUrl(context)

    /**
     * Color.parseColor throws IllegalArgumentException when the stored text is not a colour; the
     * other two colours are returned unparsed.
     */
    fun getThemeBgColor(context: Context): Int = Color.parseColor(get(context, KEY_THEME_BG_COLOR, "#FFFFFF"))

    fun getThemePrimaryColor(context: Context): String = get(context, KEY_THEME_PRIMARY_COLOR, "#222222")

    fun getHeaderColor(context: Context): String = get(context, KEY_HEADER_COLOR, "#222222")
}
