/*
 * Fetches an update notice for the running app from a remote endpoint and can later show it as a
 * dialog that the back key and outside touches cannot close. getConfig sends the package name and
 * current version code and, on a "Success" JSON reply, writes the message, title, logo, url,
 * version and two display flags into UpdateSpUtil. showCustomDialog reads those values back
 * through its own UpdateSpUtil and returns early unless the dialog is enabled and the stored
 * version is newer. It then fills a layout with the server text or the caller's styling overrides.
 * Because the fetch is asynchronous, a dialog requested before the reply arrives sees whatever
 * UpdateSpUtil held before.
 */
package com.pellezo.update.drainage

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Html.FROM_HTML_MODE_COMPACT
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("UseCompatLoadingForDrawables")
class UpdateUtil {

    companion object {
        const val BASE_URL = "https://openapi.updates.example/app/common/getCurrentVersion?catalog=SubscribeUrl"

        /**
         * Shared instance, so a baseUrl set on it applies to every later init call.
         */
        val instance: UpdateUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UpdateUtil()
        }
    }

    /**
     * The address that getConfig asks, BASE_URL unless an app or a test points it elsewhere.
     */
    var baseUrl = BASE_URL

    /**
     * 初始化
     *
     * @param context Application
     * */
    fun init(context: Application) {
        // Only starts the fetch and returns before any reply, so nothing has been written yet when
        // init returns.
        getConfig(context)
    }

    /**
     * 获取配置
     * */
    private fun getConfig(context: Application) {
        // Created before the request, so the callback captures and writes through this one
        // instance.
        val spUtil = UpdateSpUtil(context)
        try {
            // Example: package com.x at version code 7 appends &pkgName=com.x&version=7; the
            // parameters start with &, so baseUrl is expected to carry a query already. A failed
            // version lookup sends -1.
            val getUrl = "${baseUrl}&pkgName=${context.packageName}&version=${getAppVersionCode(context)}"
            // The try covers only building and enqueuing the request. The callback runs later on an
            // OkHttp thread and catches its own parse errors.
            HttpUtil.mInstance.get(getUrl, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d("ocean", "onFailure->${e}")
                }

                override fun onResponse(call: Call, response: Response) {
                    Log.d("ocean", "onResponse->${response}")
                    // Non-2xx responses, a body that is not JSON and any status other than
                    // "Success" leave the stored values unchanged.
                    if (response.isSuccessful) {// 判断是否请求成功
                        // string() reads and closes the body, so this branch needs no close; the
                        // !! relies on OkHttp giving a response from a call a non-null body.
                        val responseData = response.body!!.string() //请求的字符串数据
                        Log.d("ocean", "responseData->${responseData}")
                        val jsonObject = try {
                            JSONObject(responseData)
                        } catch (e: JSONException) {
                            Log.d("ocean", "onResponse->${e}")
                            // Leaves onResponse only; nothing has been written to spUtil at this
                            // point.
                            return
                        }
                        // optString yields an empty string when the key is missing, so a reply
                        // without a status is ignored.
                        val status = jsonObject.optString("status")
                        if (status == "Success") {
                            val dataJSONObject = jsonObject.optJSONObject("data")
                            if (dataJSONObject != null) {
                                // optString and optInt fill missing keys with an empty string and
                                // 0, so a data object lacking a key clears that stored value.
                                // These fields are written before type is checked.
                                spUtil.message = dataJSONObject.optString("message")
                                spUtil.title = dataJSONObject.optString("title")
                                spUtil.logo = dataJSONObject.optString("logo")
                                val type = dataJSONObject.optInt("type")
                                spUtil.url = dataJSONObject.optString("url")
                                spUtil.version = dataJSONObject.optInt("version")
                                // A type other than 0, 1 or 2 leaves both flags as they were,
                                // while the fields above are already overwritten.
                                when (type) {
                                    0 -> { // 不显示和强制
                                        spUtil.showUpdateDialog = false
                                        spUtil.showUpdateDialogCompulsory = false
                                    }
                                    1 -> { // 显示
                                        spUtil.showUpdateDialog = true
                                        spUtil.showUpdateDialogCompulsory = false
                                    }
                                    2 -> { // 强制
                                        spUtil.showUpdateDialog = true
                                        spUtil.showUpdateDialogCompulsory = true
                                    }
                                }
                            }
                        }
                    } else {
                        // Closes the unread body of a failed reply so the connection is released.
                        response.close()
                    }
                }
            })
        } catch (exception: Exception) {
            // 捕捉处理异常
            exception.printStackTrace()
        }
    }

    /**
     * 显示自定义对话框
     *
     * @param activity Activity
     * @param logoImg Logo 图片资源
     * @param titleTvColor 标题字体色
     * @param contentTvColor 内容字体色
     * @param bg 对话框背景
     * @param cancelBtnBg 取消按钮背景
     * @param cancelTvColor 取消按钮字体色
     * @param okBtnBg 确认按钮背景
     * @param okBtnTvColor 确认按钮字体色
     * */
    fun showCustomDialog(
        activity: Activity,
        logoImg: Int? = null,
        titleTvColor: Int? = null,
        contentTvColor: Int? = null,
        bg: Drawable? = null,
        cancelBtnBg: Drawable? = null,
        cancelTvColor: Int? = null,
        okBtnBg: Drawable? = null,
        okBtnTvColor: Int? = null
    ) {
        // 如果不显示更新弹窗，则退出函数
        val spUtil = UpdateSpUtil(activity)
        Log.d("ocean", "spUtil.showUpdateDialog->${spUtil.showUpdateDialog}")
        // First gate: the last stored config had type 1 or 2.
        if (!spUtil.showUpdateDialog) {
            return
        }
        Log.d("ocean", "spUtil.version->${spUtil.version}")
        // Second gate: the dialog shows only when the stored version is strictly newer. For
        // example, installed 5 and stored 5 returns here, while stored 6 shows. A failed lookup
        // gives -1, so any stored version of 0 or more passes.
        if (getAppVersionCode(activity) >= spUtil.version.toLong()) {
            return
        }

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        // Each call inflates and shows a new dialog, so two calls show two dialogs.
        val dialogLayout = inflater.inflate(R.layout.layout_dialog, null)
        // bg
        val dialogBg = dialogLayout.findViewById<LinearLayout>(R.id.dialogBg)
        // Every styling parameter follows this rule: a null argument falls back to the library's
        // own resource, so callers override only what they pass.
        dialogBg.background = bg ?: activity.getDrawable(R.drawable.drw_dialog_bg)
        // logo
        val dialogLogoImg = dialogLayout.findViewById<ImageView>(R.id.dialogLogoImg)
        Log.d("ocean", "spUtil.logo->${spUtil.logo}")
        if (spUtil.logo.isEmpty()) {
            // An empty stored logo uses the caller's resource id or the launcher background.
            // Otherwise Glide loads the stored address with that background as placeholder and is
            // bound to the application rather than the activity.
            dialogLogoImg.setImageResource(logoImg ?: R.drawable.ic_launcher_background)
        } else {
            Glide.with(activity.application).load(spUtil.logo)
                .placeholder(R.drawable.ic_launcher_background).into(dialogLogoImg)
        }
        // 滚动视图
        val nestedScrollView = dialogLayout.findViewById<NestedScrollView>(R.id.nestedScrollView)
        // 标题
        val dialogTitleTv = dialogLayout.findViewById<TextView>(R.id.dialogTitleTv)
        Log.d("ocean", "spUtil.title->${spUtil.title}")
        if (spUtil.title.isEmpty()) {
            // An empty stored title falls back to the bundled string resource.
            dialogTitleTv.text = activity.getString(R.string.title)
        } else {
            dialogTitleTv.text = spUtil.title
        }
        dialogTitleTv.setTextColor(titleTvColor ?: activity.getColor(R.color.default_dialog_title_tv_color))
        // 内容
        val dialogContentTv = dialogLayout.findViewById<TextView>(R.id.dialogContentTv)
        Log.d("ocean", "spUtil.message->${spUtil.message}")
        if (spUtil.message.isEmpty()) {
            dialogContentTv.text = activity.getString(R.string.content)
        } else {
            // 将String转换为HTML标记的文本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The server message is treated as HTML; compact mode needs API 24, so older
                // releases use the single-argument overload.
                dialogContentTv.text = Html.fromHtml(spUtil.message, FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                dialogContentTv.text = Html.fromHtml(spUtil.message)
            }
        }
        dialogContentTv.setTextColor(contentTvColor ?: activity.getColor(R.color.default_dialog_content_tv_color))
        // post defers the measurement until after layout, when height is known. The scroll view
        // then takes the content height capped at max_height; for example, 900 px of content
        // against a 600 px maximum gives 600.
        dialogContentTv.post {
            // 获取内容布局的高度
            val contentHeight = dialogContentTv.height
            // 获取最大高度
            val maxHeight = activity.resources.getDimensionPixelSize(R.dimen.max_height)
            // 设置ScrollView的高度为内容布局的高度或最大高度中的较小值
            val layoutParams = nestedScrollView.layoutParams
            layoutParams.height = if (contentHeight > maxHeight) maxHeight else contentHeight
            nestedScrollView.layoutParams = layoutParams
        }

        // 取消
        val intervalView = dialogLayout.findViewById<View>(R.id.intervalView)
        val cancelBtnTv = dialogLayout.findViewById<TextView>(R.id.cancelBtnTv)
        cancelBtnTv.setTextColor(cancelTvColor ?: activity.getColor(R.color.default_dialog_cancel_tv_color))
        cancelBtnTv.background = cancelBtnBg ?: activity.getDrawable(R.drawable.drw_stroke_bg_btn)
        Log.d("ocean", "spUtil.showUpdateDialogCompulsory->${spUtil.showUpdateDialogCompulsory}")
        // A compulsory update hides cancel and its spacer, leaving only confirm; with
        // setCancelable(false) below, the dialog then has no way to close.
        if (spUtil.showUpdateDialogCompulsory) {
            intervalView.visibility = View.GONE
            cancelBtnTv.visibility = View.GONE
        } else {
            intervalView.visibility = View.VISIBLE
            cancelBtnTv.visibility = View.VISIBLE
        }

        // 确认
        val okBtnTv = dialogLayout.findViewById<TextView>(R.id.okBtnTv)
        okBtnTv.setTextColor(okBtnTvColor ?: activity.getColor(R.color.default_dialog_ok_tv_color))
        okBtnTv.background = okBtnBg ?: activity.getDrawable(R.drawable.drw_solid_bg_btn)

        builder.setView(dialogLayout)
        val dialog = builder.create()

        // A transparent window lets the layout's own background drawable define the visible shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.setCancelable(false) // 无法通过返回键关闭弹窗
        dialog.setCanceledOnTouchOutside(false) // 无法点击外部区域关闭弹窗
        dialog.show()

        Log.d("ocean", "spUtil.url->${spUtil.url}")
        // Confirm does not dismiss the dialog. It opens spUtil.url, evaluated at click time, or
        // this app's Play Store page when that url is empty.
        okBtnTv.setOnClickListener {
            if (spUtil.url.isEmpty()) {
                openGooglePlay(activity, activity.packageName)
            } else {
                openUrl(activity, spUtil.url)
            }
        }

        cancelBtnTv.setOnClickListener {
            // Cancel is the only control that dismisses the dialog, and it is hidden in compulsory
            // mode.
            dialog.dismiss() // 手动关闭弹窗
        }

    }

    /**
     * 获取应用版本号
     **/
    private fun getAppVersionCode(context: Context): Long {
        // Stays -1 when the package lookup fails, which the version gate treats as older than any
        // stored version of 0 or more.
        var appVersionCode: Long = -1

        try {
            // API 33 and above take the PackageInfoFlags overload; older releases use the
            // int-flags form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }

            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28, longVersionCode combines the major and minor version codes; older
                // releases only have the int versionCode.
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return appVersionCode
    }

}
