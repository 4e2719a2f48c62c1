/*
 * Hosts a web page inside a fragment and bridges it to the app through named JavaScript handlers
 * on a WVJBWebView. The page address comes from the injected url field, or else from the "url"
 * fragment argument, and is always tagged with goindex=true before loading. After loading starts,
 * onActivityCreated registers handlers that the page can call by name. They cover pay requests,
 * navigation, shared-preference reads and writes, dialogs, clipboard, permissions and device data,
 * and each replies through its callback with a string or number status. The handlers that read or
 * write stored values or device data first check through isOwnPage that the shown page lies under
 * ApiUrls' base. Back presses and lifecycle pauses are forwarded to the page and the WebView.
 */
package com.zm.module.mine.webview

import app.config.ApiUrls
import app.navigation2.Navigator
import app2.common.core.util.DialogPools

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.appbar.AppBarLayout
import com.zm.common.BaseApplication
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.util.DialogPool
import com.zm.module.mine.R
import com.zm.module.task.component.ProgressView
import com.zm.wallpaper.wxapi.WxPayHelper

import component.ExchangeDialog

import configs.Constants
import configs.getSharedPrefs

import kotlin.jvm.JvmField

import org.json.JSONException
import org.json.JSONObject

import service.IQueryBalanceService

import wendu.webviewjavascriptbridge.WVJBWebView

@Route(path = "/module_mine/browser")
class MineWebViewFragment : BaseFragment() {
    /**
     * A non-empty value here wins over the "url" entry in the fragment arguments when
     * onActivityCreated picks the page to load.
     */
    @Autowired @JvmField var url :String = ""
    @Autowired @JvmField var st :String  = "555"

    /**
     * ARouter resolves this by the given path rather than by type, and it is read only by the
     * updateBalance handler.
     */
    @Autowired(name = "/balance/service")
    lateinit var queryBalanceService: IQueryBalanceService
    /**
     * Drives the layout's ProgressView from page-load progress, which WebChromeClient reports from
     * 0 to 100.
     */
    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {

            // On completion the bar is hidden rather than set to 100; nothing in this class makes
            // it visible again.
            if (newProgress == 100) {
                this@MineWebViewFragment.view?.findViewById<ProgressView>(R.id.progressView)?.visibility = View.GONE

            } else {
                this@MineWebViewFragment.view?.findViewById<ProgressView>(R.id.progressView)?.setProgress(newProgress)
            }
            super.onProgressChanged(view, newProgress)
        }
    }
    private fun appendGoIndex(url:String) :String {
        // A URL whose flag is found past position 0 is returned unchanged, so calling this twice
        // never duplicates the flag.
        if (url.indexOf("goindex=true") > 0){
            return url
        }

        return "${url}${if ((url.indexOf("?") > 0)) "&goindex=true" else "?goindex=true"}"
    }

    /** Whether the page shown is one of the app's own (under ApiUrls' base), which alone may read and write its values. */
    private fun isOwnPage(): Boolean =
        requireView().findViewById<WVJBWebView>(R.id.webview).url?.startsWith(ApiUrls.getBaseUrl() + "/") == true
    /**
     * Sets up the WebView, and it must run after the view is inflated because every lookup goes
     * through requireView.
     */
    private fun initWebView() {
        // With no attached context there is nothing to configure, so the whole setup is skipped.
        if (this.context == null){
            return
        }
        requireView().findViewById<WVJBWebView>(R.id.webview).setWebChromeClient(ProgressChromeClient())
        val webSettings = requireView().findViewById<WVJBWebView>(R.id.webview).settings
        // LOAD_DEFAULT lets the WebView use cached resources when they are valid and go to the
        // network otherwise, and the app cache is turned on alongside it.
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    /**
     * Each handler receives the page's payload as data, which is parsed with JSONObject, and
     * replies through callback. The status replies are "1" for success and "0" or "-1" for
     * failure.
     */
    private fun registerJsHandlers() {
        // Reads the "type" field and passes it to WxPayHelper when it is non-empty. No result is
        // ever sent back, and parse errors are only printed.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("payByWX") { data, callback ->
            try {
                val dataJson = JSONObject(data.toString())
                val order = dataJson.getString("type")
                if (!TextUtils.isEmpty(order)) WxPayHelper.launchPay(order)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("goBack") { data, callback ->
            router.back()
        }
        // Stores an arbitrary key/value string pair in the app's shared preferences and replies
        // "1". Foreign pages, missing fields or bad JSON all reply "0".
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("setValue") { data, callback ->
            try {
                if (!isOwnPage()) return@registerHandler callback.onResult("0")
                val dataJson = JSONObject(data.toString())
                val prefs = getSharedPrefs(Kue.getInstance())
                val editor = prefs.edit()
                // apply() writes asynchronously, so the "1" reply means the value is in memory,
                // not that it is on disk.
                editor.putString(dataJson.getString("key"), dataJson.getString("value"))
                editor.apply()
                callback.onResult("1")
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onResult("0")
            }
        }
        // Replies with the stored string for "key", and "-1" when that key is absent or the page
        // is not the app's own.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("getValue") { data, callback ->
            try {
                if (!isOwnPage()) return@registerHandler callback.onResult("-1")
                val dataJson = JSONObject(data.toString())
                val prefs = getSharedPrefs(Kue.getInstance())
                // A missing "key" field throws and is only printed, so in that case the page gets
                // no reply.
                callback.onResult(prefs.getString(dataJson.getString("key"), "-1"))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // Queues an ExchangeDialog carrying the page's headerHtml, with an empty string when it is
        // absent, in the "main" DialogPool under the tag "exchange" with priority 1.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("showDialog") { data, callback ->
            if (context != null) {
                val dataJson = JSONObject(data.toString())
                val headerHtml = if (dataJson.has("headerHtml")) dataJson.getString("headerHtml") else ""
                val footerHtml = if (dataJson.has("footerHtml")) dataJson.getString("footerHtml") else ""

                val fm = activity?.supportFragmentManager

                if (fm != null) {
                    val dialog = ExchangeDialog.newInstance()
                    dialog.setHeaderHtml(headerHtml)
                    fragmentManager?.let {
                        DialogPools.getPool("main")
                            .enqueue(
                                DialogPool.PriorityDialog(
                                    dialog,
                                    "exchange",
                                    it,
                                    1
                                )
                            )
                    }
                    // A reply of 1 requires the activity's fragment manager. With a context but no
                    // activity, no reply is sent at all.
                    callback.onResult(1)
                }
            } else {
                callback.onResult(0)
            }

        }

        // Saves a per-user timestamp under "FREE_AD_TICKET_" plus the uid. The value is given in
        // seconds and stored in milliseconds.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("saveFreeAdTicketTimestamp") { data, callback ->
            try {
                val dataJson = JSONObject(data.toString())
                if (dataJson.has("ticketTimestamp")) {
                    val ticketTimestamp = dataJson.getString("ticketTimestamp")
                    val prefs = getSharedPrefs(Kue.getInstance())
                    val editor = prefs.edit()
                    val key = "FREE_AD_TICKET_${Constants.uid}"
                    // toLong throws on a non-numeric string, which the catch turns into "0". For
                    // example, "12" is stored as 12000.
                    editor.putLong(key, ticketTimestamp.toLong() * 1000)
                    editor.apply()
                    callback.onResult("1")
                } else {
                    callback.onResult("0")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onResult("0")
            }
        }


        // Hands the "url" value to Navigator. Only a missing field or a thrown error sends "0"; a
        // successful push sends no reply.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("pushUri") { data, callback ->
            try {
                val dataJson = JSONObject(data.toString())
                if (dataJson.has("url")) {
                    val uri = Uri.parse(dataJson.getString("url"))
                    Navigator.push(uri.toString())
                } else {
                    callback.onResult("0")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onResult("0")
            }
        }

        // The "balance" field only has to be present, because its value is ignored. Its presence
        // triggers a fresh balance query through the injected service and replies "1".
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("updateBalance") { data, callback ->
            try {
                val dataJson = JSONObject(data.toString())
                if (dataJson.has("balance")) {
                    queryBalanceService.queryBalance()
                    callback.onResult("1")
                } else {
                    callback.onResult("0")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onResult("0")
            }
        }

        // Puts "text" on the system clipboard under Constants.clipboardLabel and shows a toast. A
        // detached activity makes the cast throw, which the catch answers with "0".
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("copyText") { data, callback ->
            try {
                val jsonData = JSONObject(data.toString())
                if (jsonData.has("text")) {
                    val text = jsonData.getString("text")
                    val clipboardManager =
                        activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // 创建普通字符型ClipData
                    val mClipData =
                        ClipData.newPlainText(Constants.clipboardLabel, text)
                    // 将ClipData内容放到系统剪贴板里。
                    clipboardManager.setPrimaryClip(mClipData)
                    toast("复制成功")
                    callback.onResult("1")
                } else {
                    callback.onResult("0")
                }
            } catch (e: java.lang.Exception) {
                callback.onResult("0")
            }

        }

        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("checkLogin") { data, callback ->
            try {
                callback.onResult(!Constants.isLoggedIn())
            } catch (e: java.lang.Exception) {
                callback.onResult("0")
            }

        }

        // Reloads the page and then drops its back history, so back navigation cannot return to
        // earlier entries.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("refreshAndClear") { data, callback ->
            try {
                requireView().findViewById<WVJBWebView>(R.id.webview).reload()
                requireView().findViewById<WVJBWebView>(R.id.webview).clearHistory()
                callback.onResult("1")
            } catch (e: java.lang.Exception) {
                callback.onResult("0")
            }
        }

        // Asks for READ_PHONE_STATE with request code 5 only when it is not yet granted. The "1"
        // reply is sent immediately and does not reflect the user's choice.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("requestPermissions") { data, callback ->
            try {
                if (activity != null) {
                    if (ContextCompat.checkSelfPermission(
                            activity!!,
                            Manifest.permission.READ_PHONE_STATE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The grant result arrives in the activity's permission callback for code
                        // 5, which this class does not handle.
                        ActivityCompat.requestPermissions(
                            activity!!,
                            arrayOf(Manifest.permission.READ_PHONE_STATE),
                            5
                        )
                    }
                    callback.onResult("1")
                }
            } catch (e: java.lang.Exception) {
                callback.onResult("0")
            }
        }

        // Returns platform, version, token and device identifiers as one JSON string, and only to
        // pages under the app's base URL.
        requireView().findViewById<WVJBWebView>(R.id.webview).registerHandler("getEquipmentInformation") { data, callback ->
            try {
                if (!isOwnPage()) return@registerHandler callback.onResult("0")
                val jsonObj = JSONObject()
                jsonObj.put("platform","android")
                jsonObj.put("version", Constants.getVersion())
                jsonObj.put("token", BaseApplication.getToken())
                jsonObj.put("android_device_id", Constants.deviceId)
                jsonObj.put("android_imei", Constants.imei)
                jsonObj.put("android_uuid", Constants.uuid)
                jsonObj.put("udi", Constants.udi)
                jsonObj.put("uid", Constants.uid)
                callback.onResult(jsonObj.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                callback.onResult("0")
            }
        }

    }

    /**
     * The order matters here: the WebView is configured first, then the page is loaded, then the
     * app bar is hidden if asked, and finally the bridge handlers are registered.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = arguments
        initWebView()

        // If url and the "url" argument are both empty, nothing is loaded.
        if(TextUtils.isEmpty(url)){
            val arg = args?.getString("url")
            if(!TextUtils.isEmpty(arg)){
                requireView().findViewById<WVJBWebView>(R.id.webview).loadUrl(appendGoIndex(arg!!))
            }
        }else{
            requireView().findViewById<WVJBWebView>(R.id.webview).loadUrl(appendGoIndex(url))
        }


        // The "no_bar" argument set to true hides the app bar for full-page content.
        if(args?.getBoolean("no_bar",false) == true){
            requireView().findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
        }
        registerJsHandlers()

    }

    /**
     * Returning true consumes the back press, and that happens for every page whose URL starts
     * with the base URL, whatever the page answers.
     */
    override fun onBackPressed(): Boolean {
        val url = requireView().findViewById<WVJBWebView>(R.id.webview).url
        if(url.startsWith(ApiUrls.getBaseUrl())){
            // The page decides through its "clickBack" handler. Only a reply of "0" pops the
            // router, while any other reply leaves navigation to the page.
            requireView().findViewById<WVJBWebView>(R.id.webview).callHandler("clickBack",null){
                    data ->
                Log.d("back", data.toString())

                if (data == "0"){
                    router.back()
                }

            }
            return true
        }
        return false
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mine_webview, container, false)
    }

    /**
     * The WebView is destroyed once its view goes away so that it releases its resources.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<WVJBWebView>(R.id.webview).destroy()
    }

    /**
     * This forwards the pause to the WebView, which suspends the page's extra processing while the
     * fragment is not in the foreground, and onResume below restores it.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<WVJBWebView>(R.id.webview).onPause()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<WVJBWebView>(R.id.webview).onResume()
    }
}
