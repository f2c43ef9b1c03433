/*
 * Loads and shows the list of users recommended by this device. onCreate wires the back button,
 * the RecyclerView with its adapter and divider, then calls loadPromotions once. loadPromotions
 * runs on the IO dispatcher: it checks the device code and site URL, POSTs the device code as
 * JSON, decrypts and parses the reply into PromotionItem rows, and switches to the main thread for
 * every toast and view change. Each outcome ends with either the list or the empty view visible.
 */
package com.belmenia.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.belmenia.app.R
import com.belmenia.app.utils.NetworkUtils
import common.AppSettings
import common.AppUtils
import device.identity.DeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import promotion.PromotionAdapter

/**
 * 推广用户列表Activity
 * 显示推广用户列表
 */
class PromotionListActivity : AppCompatActivity() {

    /**
     * Shares the screen area with emptyView; once loading finishes, showEmptyState or
     * showRecyclerView leaves exactly one of the two visible.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreate before loadPromotions starts, so the coroutine can always reach it; it
     * is only fed through setData on the main thread.
     */
    private lateinit var adapter: PromotionAdapter
    private lateinit var emptyView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.s)

        // 初始化视图
        recyclerView = findViewById(R.id.N6)
        emptyView = findViewById(R.id.E2)

        // 设置返回按钮点击事件
        findViewById<ImageView>(R.id.Y).setOnClickListener {
            onBackClick(it)
        }

        // 初始化适配器
        adapter = PromotionAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // 添加分割线
        val dividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        // Draws a line between vertical rows; it must be added after the layout manager, which
        // sets the vertical orientation.
        recyclerView.addItemDecoration(dividerItemDecoration)

        // 加载数据
        loadPromotions()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * 加载推广用户列表
     */
    private fun loadPromotions() {
        // Runs the whole request off the main thread; every toast and visibility change below is
        // wrapped in withContext(Dispatchers.Main) because views may only be touched there.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 获取本地设备识别码
                val deviceCode = DeviceIdentity.getInstance().getDeviceCode()
                // With no device code there is nothing to ask the server for, so the user is told
                // to log in and the empty view is shown without any network call.
                if (deviceCode == null) {
                    withContext(Dispatchers.Main) {
                        AppUtils.showToast(
                            this@PromotionListActivity,
                            "本地设备识别码为空,请先登录",
                            AppUtils.ToastType.ERROR
                        )
                        showEmptyState()
                    }
                    return@launch
                }

                // 获取网站根地址
                val baseUrl = AppSettings.getSiteUrl(this@PromotionListActivity)
                // An empty site URL would give a relative path, so the request is skipped and the
                // empty view shown.
                if (baseUrl.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        AppUtils.showToast(
                            this@PromotionListActivity,
                            "网站根地址未配置",
                            AppUtils.ToastType.ERROR
                        )
                        showEmptyState()
                    }
                    return@launch
                }

                // 构建请求URL
                val url = "$baseUrl/vc/api/user/get-recommend-list"

                // 构建请求body
                val jsonBody = JsonObject().apply {
                    // For device code "A1" the body becomes {"deviceCode":"A1"}.
                    addProperty("deviceCode", deviceCode)
                }.toString()

                // 构建请求头
                val headers = mapOf("Content-Type" to "application/json")

                // 调用后台接口
                val response = NetworkUtils.postJson(url, jsonBody, headers)

                // 处理返回结果
                if (response.isOk()) {
                    // 解密响应体，失败时使用原始响应体
                    val decryptedBody = AppUtils.decrypt(response.body)

                    // 解析 JSON 格式
                    val json = Gson().fromJson(decryptedBody ?: response.body, JsonObject::class.java)
                    // The decrypted text is parsed when decrypt returns non-null, otherwise the
                    // raw body. A reply without "data" gives null here, the loop below is skipped,
                    // and the empty view is shown; a "data" that is not an array throws and lands
                    // in the catch.
                    val dataArray = json.getAsJsonArray("data")

                    // 转换为 PromotionItem 列表
                    val dataList = mutableListOf<PromotionAdapter.PromotionItem>()
                    // For {"data":[{"deviceCode":"A1","recommendAt":"x"}]} this builds one item
                    // ("A1", "x"), so the list is shown; an element that is not an object throws
                    // and ends in the catch.
                    dataArray?.forEach { element ->
                        val item = element.asJsonObject
                        // A missing field becomes an empty string rather than failing the whole
                        // list.
                        val userDeviceCode = item.get("deviceCode")?.asString ?: ""
                        val recommendAt = item.get("recommendAt")?.asString ?: ""
                        dataList.add(PromotionAdapter.PromotionItem(userDeviceCode, recommendAt))
                    }

                    // The adapter is updated before the visibility switch, so the list is never
                    // shown with stale rows.
                    withContext(Dispatchers.Main) {
                        adapter.setData(dataList)
                        if (dataList.isEmpty()) {
                            showEmptyState()
                        } else {
                            showRecyclerView()
                        }
                    }
                } else {
                    // A response that is not OK gets the same toast-plus-empty-view treatment as a
                    // missing precondition.
                    withContext(Dispatchers.Main) {
                        AppUtils.showToast(
                            this@PromotionListActivity,
                            "请求失败",
                            AppUtils.ToastType.ERROR
                        )
                        showEmptyState()
                    }
                }

            } catch (e: Exception) {
                // Catches network errors and JSON or cast failures from the parsing above; the
                // user sees a generic load error and the empty view.
                withContext(Dispatchers.Main) {
                    AppUtils.showToast(
                        this@PromotionListActivity,
                        "加载数据失败",
                        AppUtils.ToastType.ERROR
                    )
                    showEmptyState()
                }
            }
        }
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        // Hides the list and shows the placeholder; called from every failure path and for an
        // empty result.
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    /**
     * 显示数据
     */
    private fun showRecyclerView() {
        // The reverse of showEmptyState, used only when at least one item was parsed.
        recyclerView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
    }
}
