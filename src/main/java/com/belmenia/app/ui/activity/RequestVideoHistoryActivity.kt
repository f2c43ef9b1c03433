/*
 * Shows the user's request history and themes the screen. onCreate binds views, takes the
 * UserManager singleton, sets up the RecyclerView and starts loadHistory, which reads the uid,
 * fetches the list from the server, parses data.list into HistoryItem rows and picks list or empty
 * view. onResume runs after onCreate and on each return to the foreground, so it recolours the
 * container, bars, back button, title and footer from the current theme setting each time. The
 * theme is either app colours with dark system-bar icons or a fixed dark palette with light icons.
 */
package com.belmenia.app.ui.activity

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belmenia.app.R
import com.belmenia.app.utils.NetworkUtils
import com.belmenia.app.utils.UserManager
import common.AppSettings
import history.HistoryAdapter
import history.HistoryItem
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 求片历史列表Activity
 */
class RequestVideoHistoryActivity : AppCompatActivity() {

    /**
     * Exactly one of recyclerView and emptyView is visible after loadHistory finishes;
     * showEmptyState is the only place that switches them.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var adapter: HistoryAdapter

    /**
     * Used both for the uid in loadHistory and for the theme flag in onResume.
     */
    private lateinit var userManager: UserManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v)

        // 初始化视图
        recyclerView = findViewById(R.id.N6)
        emptyView = findViewById(R.id.E2)

        // Must be set in onCreate because onResume, which always follows onCreate, reads it; a
        // later assignment would throw on the lateinit access.
        userManager = UserManager.getInstance(this)

        // 设置返回按钮点击事件
        findViewById<ImageView>(R.id.Y).setOnClickListener {
            onBackClick(it)
        }

        // 初始化RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = HistoryAdapter()
        recyclerView.adapter = adapter

        // 加载数据
        loadHistory()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * true hides the list and shows the placeholder; false does the opposite, so the two views
     * never show together.
     */
    private fun showEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Re-reads the theme flag each time the screen comes back, so a theme change made elsewhere
     * takes effect on return without recreating the activity.
     */
    override fun onResume() {
        super.onResume()

        // 根据主题模式更新UI
        try {
            val useAppTheme = userManager.isAppThemeEnabled()

            // 获取所有需要更新的视图
            val mainContainer = findViewById<LinearLayout>(R.id.g7)
            val navBar = findViewById<RelativeLayout>(R.id.V8)
            val backButton = findViewById<ImageView>(R.id.Y)
            val titleText = findViewById<TextView>(R.id.kc)
            val footer = findViewById<LinearLayout>(R.id.W1)

            // Theme mode pairs the app background with dark system-bar icons; the other branch
            // pairs a dark background with light icons so the icons stay readable in both.
            if (useAppTheme) {
                // 主题模式：背景色使用主APP的背景色
                val themeBgColor = AppSettings.getThemeBgColor(this)
                mainContainer?.setBackgroundColor(themeBgColor)
                navBar?.setBackgroundColor(themeBgColor)

                // 设置状态栏/控制栏颜色为主题背景色
                window.statusBarColor = themeBgColor
                window.navigationBarColor = themeBgColor

                // 设置状态栏/导航栏图标为深色（使用WindowInsetsController）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above the mask and the value both contain the two
                    // light-appearance flags, which turns them on.
                    val insetsController = window.insetsController
                    insetsController?.setSystemBarsAppearance(
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                } else {
                    // Before API 30 the same effect comes from OR-ing the deprecated light-bar
                    // flags into systemUiVisibility, keeping any other flags already set.
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility or
                        (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)

                }

                // 返回按钮颜色使用主题主色
                val themePrimaryColor = Color.parseColor(AppSettings.getThemePrimaryColor(this))
                // The primary colour comes back as a string and is parsed here; Color.parseColor
                // expects a form such as "#RRGGBB".
                backButton?.imageTintList = ColorStateList.valueOf(themePrimaryColor)

                // 标题文字颜色
                val headerColor = Color.parseColor(AppSettings.getHeaderColor(this))
                titleText?.setTextColor(headerColor)

                // 底部背景
                footer?.setBackgroundResource(R.drawable.P)
            } else {
                val mainColor = Color.parseColor("#121212")
                mainContainer?.setBackgroundColor(mainColor)
                navBar?.setBackgroundColor(mainColor)
                // 设置状态栏/控制栏颜色为深色，确保图标可见（白色图标）
                window.statusBarColor = mainColor
                window.navigationBarColor = mainColor

                // 设置状态栏图标为浅色（使用WindowInsetsController）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val insetsController = window.insetsController
                    // Passing 0 as the value with both flags in the mask clears light appearance,
                    // giving light icons on the dark bars.
                    insetsController?.setSystemBarsAppearance(
                        0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                } else {
                    // Clears only the two light-bar bits by AND-ing with their inverse, leaving
                    // other systemUiVisibility flags unchanged.
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility and
                        (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                }

                // 返回按钮图标颜色使用#d9d9d9
                backButton?.imageTintList = ColorStateList.valueOf(Color.parseColor("#d9d9d9"))

                // 标题文字颜色使用#d9d9d9
                titleText?.setTextColor(Color.parseColor("#d9d9d9"))

                // 底部背景
                footer?.setBackgroundResource(R.drawable.S)
            }
        } catch (e: Exception) {
        }
    }

    private fun loadHistory() {
        // Launched on the lifecycle scope's default main dispatcher, so the view changes below
        // need no thread switch, and the job is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val baseUrl = AppSettings.getServerUrl(this@RequestVideoHistoryActivity)

                // 获取uid
                val uid = userManager.getUid()
                // A null or blank uid means no logged-in user; the empty view is shown and no
                // request is sent.
                if (uid.isNullOrBlank()) {
                    // 未登录，显示空状态
                    showEmptyState(true)
                    return@launch
                }

                // The uid goes into the query string as it is.
                val url = "$baseUrl/vc/api/qiupians?uid=$uid"

                val response = NetworkUtils.get(url)

                // Any non-success response just shows the empty view, with no message to the user.
                if (response.isSuccess) {
                    val json = JSONObject(response.body)
                    // optJSONObject and optJSONArray return null for a missing key, so a reply
                    // without data or list yields an empty list and the empty view rather than an
                    // error.
                    val data = json.optJSONObject("data")
                    val jsonArray = data?.optJSONArray("list")

                    val historyList = mutableListOf<HistoryItem>()
                    if (jsonArray != null) {
                        // For {"data":{"list":[{"id":5,"name":"A"},7]}} this adds one item (id 5,
                        // name "A", type "", status 0, createdAt ""); the 7 is skipped because
                        // optJSONObject returns null for it.
                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.optJSONObject(i)
                            if (item != null) {
                                historyList.add(
                                    HistoryItem(
                                        id = item.optInt("id"),
                                        name = item.optString("name"),
                                        type = item.optString("type"),
                                        status = item.optInt("status"),
                                        createdAt = item.optString("createdAt")
                                    )
                                )
                            }
                        }
                    }

                    // The adapter gets the list even when it is empty, so rows from an earlier
                    // load would be replaced.
                    adapter.setData(historyList)

                    // 显示空状态或列表
                    if (historyList.isEmpty()) {
                        showEmptyState(true)
                    } else {
                        showEmptyState(false)
                    }
                } else {
                    // 接口返回失败，显示空状态
                    showEmptyState(true)
                }
            } catch (e: Exception) {
                // 网络请求失败，显示空状态
                showEmptyState(true)
            }
        }
    }
}
