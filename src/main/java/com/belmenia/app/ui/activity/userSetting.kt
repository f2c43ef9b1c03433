/*
 * Lets the signed-in user change a nickname and choose one of avatarCount preset avatars, then
 * sends both changes to the server. onCreate binds the views, loads the stored avatar index and
 * nickname from the session, and wires the click handlers. onResume reapplies light or dark colors
 * each time the screen becomes visible. The avatar dialog only changes selectedAvatar and the
 * preview image; nothing is stored until saveProfile validates the input and sends two requests in
 * parallel. The session is updated only when both requests report success; otherwise an error
 * toast is shown and the save button is restored.
 */
package com.belmenia.app.ui.activity

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.belmenia.app.R
import com.belmenia.app.utils.NetworkUtils
import com.belmenia.app.utils.UserManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import settings.AppSettings

import org.json.JSONObject

/**
 * 个人信息修改页面（昵称 + 预设头像选择 + 后台修改）
 */
class userSetting : AppCompatActivity() {

    private lateinit var rootView: LinearLayout
    private lateinit var titleBar: LinearLayout
    private lateinit var titleDivider: View
    private lateinit var btnBack: ImageView
    private lateinit var titleText: TextView

    private lateinit var head: FrameLayout
    private lateinit var avatar: ImageView
    private lateinit var btnEditAvatar: ImageView

    private lateinit var etNickname: EditText

    private lateinit var rowAdFree: LinearLayout
    private lateinit var icShield: ImageView
    private lateinit var tvAdFreeDuration: TextView

    private lateinit var btnSave: TextView

    /**
     * Sets the range of valid avatar indexes, 0 to 19. getAvatarResId maps each index to a
     * drawable named gr1 to gr20, and any index outside the range falls back to 0.
     */
    private val avatarCount = 20

    /**
     * Zero-based index shown in the preview. The dialog changes it, but it only reaches the server
     * and the session through saveProfile, so leaving the screen without saving discards it.
     */
    private var selectedAvatar = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.B)

        rootView = findViewById(R.id.k7)

        titleBar = findViewById(R.id.V8)
        titleDivider = findViewById(R.id.W8)

        btnBack = findViewById(R.id.Y)
        titleText = findViewById(R.id.X8)

        head = findViewById(R.id.p3)
        avatar = findViewById(R.id.l)
        btnEditAvatar = findViewById(R.id.l0)

        etNickname = findViewById(R.id.R2)

        rowAdFree = findViewById(R.id.r7)
        icShield = findViewById(R.id.z3)
        tvAdFreeDuration = findViewById(R.id.A9)

        btnSave = findViewById(R.id.y0)

        // 返回按钮
        btnBack.setOnClickListener { view -> onBackClicked(view) }

        // 初始化显示当前用户信息
        val um = UserManager.sessionProvider.from(this)
        val idx = um.getAvatarIndex()
        // A stored index outside 0 to avatarCount-1, such as -1 or 25, is reset to 0, so the
        // selection matches the image getAvatarResId would show for it anyway.
        selectedAvatar = if (idx < 0 || idx >= avatarCount) 0 else idx
        avatar.setImageResource(getAvatarResId(selectedAvatar))

        val nickname = UserManager.sessionProvider.from(this).getNickname() ?: ""
        if (nickname.isNotEmpty()) {
            etNickname.setText(nickname)
            // Puts the cursor after the restored nickname. Any failure here is swallowed so it
            // cannot abort onCreate.
            try {
                etNickname.setSelection(etNickname.text?.length ?: 0)
            } catch (_: Exception) {
            }
        }

        // 点击头像或编辑图标：弹出头像选择弹窗（头像 1~20）
        val onAvatarClick = View.OnClickListener { view -> onAvatarClicked(view) }
        // The avatar frame and the edit icon share one listener, so either one opens the same
        // dialog.
        head.setOnClickListener(onAvatarClick)
        btnEditAvatar.setOnClickListener(onAvatarClick)

        // 保存
        btnSave.setOnClickListener { view -> onSaveClicked(view) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so a light or dark setting changed on
        // another screen shows up when the user returns here.
        applyTheme()
    }

    /**
     * Picks colors from the session's light-mode flag. The dark branch uses fixed colors, while
     * the light branch takes background, icon and text colors from AppSettings, each with its own
     * fallback. The whole body is wrapped in a try, so any failure leaves the layout's default
     * styling in place.
     */
    private fun applyTheme() {
        try {
            val isLight = UserManager.sessionProvider.from(this).isLightMode()
            if (!isLight) {
                val bgColor = Color.parseColor("#121212")
                rootView.setBackgroundColor(bgColor)
                titleBar.setBackgroundColor(bgColor)
                window.statusBarColor = bgColor
                window.navigationBarColor = bgColor
                // From API 30 the bar icon style is set through WindowInsetsController: a value of
                // 0 with both light-bar flags as the mask clears them. Older versions clear the
                // same bits from systemUiVisibility instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window.insetsController
                    controller?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                } else {
                    val flags = window.decorView.systemUiVisibility
                    window.decorView.systemUiVisibility =
                        flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }

                val iconColor = Color.parseColor("#D9D9D9")
                val textColor = Color.parseColor("#D9D9D9")
                btnBack.imageTintList = ColorStateList.valueOf(iconColor)
                titleText.setTextColor(textColor)
                titleDivider.setBackgroundColor(Color.parseColor("#22FFFFFF"))

                etNickname.setBackgroundResource(R.drawable.I)
                etNickname.setTextColor(textColor)
                etNickname.setHintTextColor(Color.parseColor("#7A7A7A"))

                rowAdFree.setBackgroundResource(R.drawable.I)
                tvAdFreeDuration.setTextColor(textColor)
                icShield.imageTintList = ColorStateList.valueOf(Color.parseColor("#9C9C9C"))

                btnSave.setBackgroundResource(R.drawable.J)
                btnSave.setTextColor(Color.BLACK)
            } else {
                // Each AppSettings lookup has its own fallback. For example, an unparsable color
                // string makes parseColor throw, and only that one color falls back, so the rest
                // of the light styling is still applied.
                val bgColor = try {
                    AppSettings.getBackgroundColor(this)
                } catch (e: Exception) {
                    Color.WHITE
                }
                rootView.setBackgroundColor(bgColor)
                titleBar.setBackgroundColor(bgColor)
                window.statusBarColor = bgColor
                window.navigationBarColor = bgColor
                // Passing the same flags as both value and mask sets both light-bar appearances,
                // which gives dark icons on a light bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window.insetsController
                    controller?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                } else {
                    val flags = window.decorView.systemUiVisibility
                    window.decorView.systemUiVisibility =
                        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }

                val iconColor = try {
                    Color.parseColor(AppSettings.getIconColor(this))
                } catch (e: Exception) {
                    Color.parseColor("#222222")
                }
                val textColor = try {
                    Color.parseColor(AppSettings.getTextColor(this))
                } catch (e: Exception) {
                    Color.parseColor("#222222")
                }
                btnBack.imageTintList = ColorStateList.valueOf(iconColor)
                titleText.setTextColor(textColor)
                titleDivider.setBackgroundColor(Color.parseColor("#22000000"))

                etNickname.setBackgroundResource(R.drawable.H)
                etNickname.setTextColor(textColor)
                etNickname.setHintTextColor(Color.parseColor("#9C9C9C"))

                rowAdFree.setBackgroundResource(R.drawable.H)
                tvAdFreeDuration.setTextColor(textColor)
                icShield.imageTintList = ColorStateList.valueOf(Color.parseColor("#7B7B7B"))

                // The save button uses the same background and black text in both modes.
                btnSave.setBackgroundResource(R.drawable.J)
                btnSave.setTextColor(Color.BLACK)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The view argument is unused; leaving here discards any unsaved nickname or avatar change.
     */
    fun onBackClicked(view: View) {
        finish()
    }

    fun onAvatarClicked(view: View) {
        showAvatarDialog()
    }

    fun onSaveClicked(view: View) {
        saveProfile()
    }
    /**
     * 显示头像选择弹窗
     * - 顶部横线 + 标题，中间网格展示预设头像 1~avatarCount
     * - “取消”按钮关闭弹窗，只记录选中头像，最终需点击页面“保存”生效
     */
    private fun showAvatarDialog() {
        val um = UserManager.sessionProvider.from(this)
        // The dialog reads the mode itself when it opens and does not rely on applyTheme having
        // run.
        val isLight = um.isLightMode()

        // 使用专用布局作为弹窗内容
        val dialogView = LayoutInflater.from(this).inflate(R.layout.I, null)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // Tapping outside dismisses the dialog just as Cancel does, and selectedAvatar stays
        // unchanged.
        dialog.setCanceledOnTouchOutside(true)

        // 根据深色 / 浅色模式调整弹窗容器与内部分割线等样式
        val lcDialog = dialogView.findViewById<LinearLayout>(R.id.n2)
        val tvTitle = dialogView.findViewById<TextView>(R.id.na)
        val topDivider = dialogView.findViewById<View>(R.id.o2)
        val tvCancel = dialogView.findViewById<TextView>(R.id.a0)

        if (isLight) {
            lcDialog.setBackgroundResource(R.drawable.c)
            val tvColor = Color.parseColor("#1A1A1A")
            tvTitle.setTextColor(tvColor)
            tvCancel.setTextColor(tvColor)
            topDivider.setBackgroundColor(Color.parseColor("#E0E0E0"))
        } else {
            lcDialog.setBackgroundResource(R.drawable.d)
            val tvColor = Color.parseColor("#EEEEEE")
            tvTitle.setTextColor(tvColor)
            tvCancel.setTextColor(tvColor)
            topDivider.setBackgroundColor(Color.parseColor("#3A3A3A"))
        }

        val gridAvatars = dialogView.findViewById<GridLayout>(R.id.m)

        // 清空已有子布局，按当前头像数量重新填充
        gridAvatars.removeAllViews()

        val inflater = LayoutInflater.from(this)
        for (idx in 0 until avatarCount) {
            // Inflated with attachToRoot false so that custom GridLayout params can be set before
            // addView.
            val itemView = inflater.inflate(R.layout.z0, gridAvatars, false)
            val ivItem = itemView.findViewById<ImageView>(R.id.H3)
            ivItem.setImageResource(getAvatarResId(idx))
            // 记录选中头像，但不立即保存到 UserManager
            ivItem.setOnClickListener { v ->
                onAvatarSelected(idx, dialog, v)
            }

            // 为每一项设置 GridLayout.LayoutParams，使其在网格中均匀铺展
            val lp = GridLayout.LayoutParams()
            // Width 0 with a column weight of 1 splits the width equally between two columns.
            // Index 5 goes to column 1, row 2, and 20 items fill 10 rows.
            lp.width = 0
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT
            lp.columnSpec = GridLayout.spec(idx % 2, 1, 1f)
            lp.rowSpec = GridLayout.spec(idx / 2)
            itemView.layoutParams = lp

            gridAvatars.addView(itemView)
        }

        tvCancel.setOnClickListener { v ->
            onDialogCancelClicked(dialog, v)
        }

        val window = dialog.window
        if (window != null) {
            // The transparent window background leaves only the container's own drawable visible.
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // The dialog is sized to 82% of screen width and 75% of height; on a 1080x2400 screen
            // that is 885x1800 pixels.
            val width = (resources.displayMetrics.widthPixels * 0.82).toInt()
            val height = (resources.displayMetrics.heightPixels * 0.75).toInt()
            window.setLayout(width, height)
            window.setGravity(Gravity.CENTER)
            window.setDimAmount(0.5f)
        }

        dialog.show()
    }

    /**
     * Updates the pending selection and the preview, then closes the dialog without storing
     * anything.
     */
    private fun onAvatarSelected(position: Int, dialog: Dialog, view: View) {
        selectedAvatar = position
        avatar.setImageResource(getAvatarResId(position))
        dialog.dismiss()
    }

    private fun onDialogCancelClicked(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Out-of-range indexes are first clamped to 0, then the drawable is found by name at runtime:
     * index 4 gives "gr5", and index 20 gives "gr1". getIdentifier returns 0 when no such drawable
     * exists, in which case R.drawable.s0 is used.
     */
    fun getAvatarResId(index: Int): Int {
        val safe = if (index < 0 || index >= avatarCount) 0 else index
        val resName = "gr${safe + 1}"
        val resId = resources.getIdentifier(resName, "drawable", packageName)
        return if (resId != 0) resId else R.drawable.s0
    }

    /**
     * Each validation shows a toast and returns before the button is disabled, so those early
     * exits leave nothing to restore.
     */
    fun saveProfile() {
        val um = UserManager.sessionProvider.from(this)

        val nicknameInput = etNickname.text?.toString()?.trim() ?: ""
        if (nicknameInput.isEmpty()) {
            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show()
            return
        }
        // The limit counts UTF-16 chars, so a character outside the BMP, such as many emoji,
        // counts as 2.
        if (nicknameInput.length > 12) {
            Toast.makeText(this, "昵称最长 12 个字符", Toast.LENGTH_SHORT).show()
            return
        }

        // An id that is missing or not numeric is treated as not logged in.
        val uid = um.getUserId()?.toLongOrNull()
        if (uid == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Captured before the coroutine starts, so the request and the local write use the avatar
        // chosen at the moment of tapping save.
        val finalAvatar = selectedAvatar

        val baseUrl = AppSettings.getBaseUrl(this)
        if (baseUrl.isNullOrBlank()) {
            Toast.makeText(this, "网络配置异常，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button prevents a second submission while requests run; the original label
        // is kept so the failure paths can restore it.
        val originalText = btnSave.text
        btnSave.isEnabled = false
        btnSave.text = "保存中..."

        // lifecycleScope cancels this coroutine when the activity is destroyed, so later UI
        // updates run only while it is alive.
        lifecycleScope.launch {
            try {
                val nicknameJson = JSONObject().apply {
                    put("uid", uid)
                    put("nickname", nicknameInput)
                }
                val headimgJson = JSONObject().apply {
                    put("uid", uid)
                    // The avatar is sent as the zero-based index in string form, for example "4"
                    // for gr5.
                    put("headimg", finalAvatar.toString())
                }
                val body1 = nicknameJson.toString()
                val body2 = headimgJson.toString()
                val headerMap = mapOf("Content-Type" to "application/json")
                val url1 = baseUrl + "/vc/api/user/update-nickname"
                val url2 = baseUrl + "/vc/api/user/update-headimg"

                // 昵称与头像两个请求并行发出
                val d1 = async(Dispatchers.IO) {
                    NetworkUtils.request(url1, body1, headerMap)
                }
                val d2 = async(Dispatchers.IO) {
                    NetworkUtils.request(url2, body2, headerMap)
                }
                val r1 = d1.await()
                val r2 = d2.await()

                // A request counts as saved only if the transport succeeded and the body's JSON
                // code is 0.
                val ok1 = r1.isSuccess && isResponseSuccess(r1.body)
                val ok2 = r2.isSuccess && isResponseSuccess(r2.body)

                // The session is written only when both requests succeed; after a partial success
                // neither value is stored locally.
                if (ok1 && ok2) {
                    um.setNickname(nicknameInput)
                    um.setAvatarIndex(finalAvatar)

                    Toast.makeText(this@userSetting, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    val msg1 = parseErrorMessage(r1.body)
                    val msg2 = parseErrorMessage(r2.body)
                    // Reports the server message of whichever request failed, or a fixed default
                    // text. When both fail, the nickname's message takes precedence over the
                    // avatar's.
                    val finalMsg = when {
                        ok1 && !ok2 -> msg2 ?: "头像保存失败"
                        !ok1 && ok2 -> msg1 ?: "昵称保存失败"
                        else -> msg1 ?: msg2 ?: "保存失败，请稍后重试"
                    }
                    Toast.makeText(this@userSetting, finalMsg, Toast.LENGTH_SHORT).show()

                    btnSave.isEnabled = true
                    btnSave.text = originalText
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that destroying the activity is not shown as a
                // network error and the destroyed views are not touched.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@userSetting, "网络异常: ${e.message}", Toast.LENGTH_SHORT).show()

                btnSave.isEnabled = true
                btnSave.text = originalText
            }
        }
    }

    /**
     * Returns false for a blank body, a body that is not JSON, or a missing code, because the
     * missing code defaults to -1.
     */
    private fun isResponseSuccess(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        return try {
            val json = JSONObject(body)
            val code = json.optInt("code", -1)
            code == 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the trimmed msg, or null when the body is blank, not JSON, or has an empty msg, so
     * the caller's elvis operator falls back to its default text.
     */
    private fun parseErrorMessage(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            val msg = json.optString("msg", "").trim()
            if (msg.isEmpty()) null else msg
        } catch (e: Exception) {
            null
        }
    }
}
