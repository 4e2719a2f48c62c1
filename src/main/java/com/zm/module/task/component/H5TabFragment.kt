/*
 * Shows a routable tab holding a bridged WebView, and swaps in a retry panel when the main page
 * fails to load. All setup waits for onFragmentFirstVisible: it registers the LiveData observers,
 * configures and loads the WebView, and attaches the error-reporting client. After that, onResume,
 * onPause and onDestroyView pass the lifecycle on to the WebView. Native code and the page talk
 * through named bridge handlers: "updatepage" when the tab is shown and "clickBack" when back is
 * pressed. ProgressChromeClient reveals the WebView only once loading reaches 100 and no error
 * panel is visible.
 */
package com.zm.module.task.component

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.jeremyliao.liveeventbus.LiveEventBus
import com.umeng.analytics.MobclickAgent
import com.zm.common.BaseActivity
import com.zm.common.TabFragment
import com.zm.common.util.DialogPool
import com.zm.module.task.R
import component.ShoesAdditionDialog
import data.ShoesRewardEntity
import kotlin.jvm.JvmField
import kotlinx.android.synthetic.main.fragment_task.*
import livedata.CoinInfoLiveData
import livedata.ShoesReawrdLiveData
import livedata.WxBindStateLiveData
import wendu.webviewjavascriptbridge.WVJBWebView
import app.ads.DeviceInfo
import app.config.ApiUrls
import event.AppConfig2
import app2.common.core.util.DialogPools
import app.common.core.util.Logger
import host.HostStore
import app.report.EventReporter

@Route(path = "/module_task/h5tab")
class H5TabFragment : TabFragment(), HostStore {

    /**
     * Only permission results carrying this code reach the toast in onRequestPermissionsResult.
     */
    private val permissionRequestCode = 1

    /**
     * Filled from the "url" route argument by the injector; if it is still empty,
     * onFragmentFirstVisible takes "url" from the bundle and passes it to openUrl.
     */
    @JvmField
    var url = ""

    /**
     * When true, onFragmentFirstVisible shows the toolbar and makes its navigation icon go back
     * through the router.
     */
    @JvmField
    var showToolbar = false

    /**
     * Used as the toolbar title; if it is empty, a fixed default text is shown instead.
     */
    @JvmField
    var pageTitle = ""

    /**
     * A single dialog instance is reused for every reward, which is why showRewardDialog dismisses
     * it first if it is still added.
     */
    var shoesDialog = ShoesAdditionDialog.newInstance()

    override fun onTabChanged(index: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    /**
     * 绑定重试点击事件
     */
    private fun bindRetryClick() {
        // A retry reloads only when the device reports a network; otherwise a toast appears and
        // the error panel stays up.
        clNetError.setOnClickListener {
            if (DeviceInfo.isNetworkAvailable()) {
                reloadPage()
            } else {
                toast(R.string.tip_net_error)
            }
        }
    }

    /**
     * 显示网络错误UI，隐藏WebView
     */
    private fun showNetError() {
        // While this panel is visible, ProgressChromeClient will not reveal the WebView again;
        // reloadPage hides the panel so the next finished load can.
        clNetError.visibility = View.VISIBLE
        webview.visibility = View.GONE
    }


    override fun getPageName(): String {
        Logger.tag("Tag270").log("转盘数据上报")
        return "ll_page"
    }

    private fun initWebView() {
        // If the fragment is detached, the WebView is left unconfigured.
        if (context == null) {
            return
        }
        val progressChromeClient = ProgressChromeClient()
        // The chrome client is passed to the helper so that load progress drives progressView.
        WVJBWebViewHelper.setupWebView(this, webview, progressChromeClient)
        webview.apply {
            settings.allowFileAccess = true
            settings.setAppCacheEnabled(true)
            settings.cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    private fun showRewardDialog(shoesReward: ShoesRewardEntity) {
        try {
            // The same instance is queued again below, so an already added dialog must be
            // dismissed first.
            if (shoesDialog?.isAdded == true) {
                shoesDialog?.dismissAllowingStateLoss()
            }
            shoesDialog?.setAmount(shoesReward.amount)
            shoesDialog?.setLevel(shoesReward.level)
            shoesDialog?.setImg(shoesReward.img)

            // The dialog is queued in the "main" pool at priority 1 rather than shown directly, so
            // it waits its turn among other dialogs; any exception here is swallowed.
            DialogPools.getPool("main")
                .addDialog(
                    DialogPool.PriorityDialog(
                        shoesDialog,
                        "shoesAddition",
                        BaseActivity.activity.supportFragmentManager,
                        1
                    )
                )
        } catch (e: Throwable) {
        }
    }

    /**
     * 重新加载页面
     */
    private fun reloadPage() {
        // The error panel is hidden before reloading so that ProgressChromeClient can show the
        // WebView once progress reaches 100.
        clNetError.visibility = View.GONE
        progressView?.visibility = View.VISIBLE
        WVJBWebViewHelper.reload(webview)
    }

    override fun onTabVisibilityChanged(isShow: Boolean) {
        if (isShow) {
            // Asks the page to refresh itself each time the tab becomes shown.
            webview?.callHandler("updatepage")
        }
        Logger.tag("Tag270").log("H5TabFragment isShow=$isShow")
    }

    override fun onBackPressed(): Boolean {
        // While the error panel is showing, no page is asked; back goes straight to the router.
        if (clNetError.visibility == View.VISIBLE) {
            router.back()
            return true
        }

        val url = webview.url
        // Only pages under the app's base URL are asked through "clickBack". The press is consumed
        // at once and the reply arrives later; pages at other URLs return false so the host
        // handles back.
        if (url != null && url.startsWith(ApiUrls.instance.baseUrl)) {
            // 拦截js
            webview.callHandler("clickBack", null, object : WVJBWebView.WVJBResponseCallback<Any> {
                override fun onResult(data: Any?) {
                    // Only a reply of "0" posts true on the "back_dialog" bus; any other reply
                    // does nothing further.
                    if (data == "0") {
                        Logger.tag("Tag270").log("${this@H5TabFragment.javaClass.simpleName} 触发返回")
                        LiveEventBus.get("back_dialog", Boolean::class.java).post(true)
                    }
                }
            })
            return true
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (webview != null) {
            // The WebView is detached from its parent before it is destroyed, and its history and
            // cache, disk files included, are cleared first.
            if (webview.parent != null) {
                (webview.parent as ViewGroup).removeView(webview)
            }
            webview.clearHistory()
            webview.clearCache(true)
            webview.destroy()
        }
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // Every cancelTaskTip emission reloads the page.
        AppConfig2.cancelTaskTip.observe(this) {
            reloadPage()
        }

        if (showToolbar) {
            toolbar?.setNavigationOnClickListener {
                router.back()
            }
            toolbar?.isVisible = true
            if (pageTitle.isNotEmpty()) {
                name_toolbar.text = pageTitle
            } else {
                name_toolbar.text = "提示"
            }
        }

        WxBindStateLiveData.observe(this) {
            // Only a resumed fragment reacts, so tabs in the background ignore bind results. A
            // failure toast appears only when the router's current path is "/module_task/page".
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it.errorCode == 0) {
                    reloadPage()
                    toast("绑定微信成功！")
                } else {
                    val top = router.currentPath()
                    if (top == "/module_task/page") {
                        toast(it.errorMessage)
                    }
                }
            }
        }

        ShoesReawrdLiveData.observe(this) {
            // After handling, the value is reset to null so the same reward is not shown again;
            // that null re-enters this observer and fails the check.
            if (it != null && it.success) {
                showRewardDialog(it)
                CoinInfoLiveData.refresh()
            }
            ShoesReawrdLiveData.postValue(null)
        }

        val bundle = arguments
        initWebView()
        //是否是外部传递url进来
        val url = if (TextUtils.isEmpty(url)) {
            bundle?.getString("url")
        } else {
            url
        }
        WVJBWebViewHelper.loadPage(webview, this.url, bundle)
        // The bundle flag "no_bar" hides the app bar whatever showToolbar says.
        if (bundle != null && bundle.getBoolean("no_bar", false)) {
            app_bar.visibility = View.GONE
        }
        WVJBWebViewHelper.bindWebViewClient(
            this,
            webview, root_view,
            object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Logger.tag("Tag270").log("url=$url")
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Only main-frame failures show the error panel; a failed subresource leaves
                    // the page as it is.
                    if (request?.isForMainFrame == true) showNetError()
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    // This older callback gives no frame information, so every error it reports
                    // shows the panel.
                    showNetError()
                }
            }
        )

        if (!url.isNullOrEmpty()) {
            WVJBWebViewHelper.openUrl(
                url,
                this,
                root_view
            )
        }

        bindRetryClick()
    }

    override fun onResume() {
        super.onResume()
        // Both the WebView's own resume and the helper's are called, and analytics page timing
        // starts here under the class's simple name; onPause ends it.
        webview.onResume()
        WVJBWebViewHelper.onResume(webview)
        MobclickAgent.onPageStart(H5TabFragment::class.java.simpleName)
    }

    override fun onVisible() {
        super.onVisible()
        webview?.callHandler("updatepage")
        // Sends the "ll_s" event on every visibility, along with the page refresh.
        EventReporter.instance.reportEvent("ll_s")
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
        WVJBWebViewHelper.onPause(webview)
        MobclickAgent.onPageEnd(H5TabFragment::class.java.simpleName)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) {
            return
        }
        toast(permissions.size.toString())
    }

    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // At 100 the bar is hidden instead of updated, so it disappears once loading ends.
            if (newProgress == 100) {
                progressView?.visibility = View.GONE
            } else {
                progressView?.setProgress(newProgress)
            }
            webview?.run {
                // All three conditions are required. For example, reaching progress 100 after a
                // failed main frame keeps the WebView hidden, because clNetError is still visible.
                if (visibility == View.GONE && clNetError.visibility == View.GONE && newProgress == 100) {
                    // 加载完毕后显示webview
                    visibility = View.VISIBLE
                }
            }
            super.onProgressChanged(view, newProgress)
        }
    }
}
