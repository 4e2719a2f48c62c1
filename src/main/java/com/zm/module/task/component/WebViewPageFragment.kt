/*
 * Hosts a web page in a bridge-enabled WebView, configured through url, showToolbar and title. On
 * first visibility it either sends quiz URLs to the scroll page, or it sets up the toolbar and
 * LiveData observers, attaches the clients through WVJBWebViewHelper and loads the page. A
 * main-frame load error swaps the WebView for clNetError. Tapping clNetError reloads the page when
 * the network is up. ProgressChromeClient reveals the WebView again at progress 100.
 */
package com.zm.module.task.component

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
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
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.umeng.analytics.MobclickAgent
import com.zm.common.BaseActivity
import com.zm.common.BaseFragment
import com.zm.common.util.DialogPool
import com.zm.module.task.R
import app2.common.core.util.DialogPools
import component.ShoesAdditionDialog
import app.config.ApiUrls
import data.ShoesRewardEntity
import app.ads.DeviceInfo
import event.ReloadEvent
import kotlinx.android.synthetic.main.fragment_task.*
import livedata.CoinInfoLiveData
import livedata.ShoesReawrdLiveData
import livedata.WxBindStateLiveData
import wendu.webviewjavascriptbridge.WVJBWebView

@Route(path = "/module_task/page")
class WebViewPageFragment : BaseFragment() {

    @JvmField
    var url: String = ""

    @JvmField
    var showToolbar = false

    @JvmField
    var title = ""

    private val permissionRequestCode = 1

    /**
     * One dialog instance is reused for every reward, and showShoesReward refreshes its fields
     * before each showing.
     */
    var shoesAdditionDialog = ShoesAdditionDialog.newInstance()

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionRequestCode -> {
                toast(permissions.size.toString())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    /**
     * Returns true when the press is consumed. When the error view is showing, it leaves the page.
     * On pages under ApiUrls.baseUrl, the page's clickBack handler decides, and the fragment only
     * leaves when the answer is "0". On any other URL it returns false so the caller handles the
     * press.
     */
    override fun onBackPressed(): Boolean {
        if (clNetError.isVisible) {
            router.goBack()
            return true
        }
        val curUrl: String? = webview.url
        if (curUrl != null && curUrl.startsWith(ApiUrls.baseUrl)) {
            // The answer arrives asynchronously, so the press is reported as consumed before the
            // page replies.
            webview.callHandler("clickBack", null,
                object : WVJBWebView.WVJBResponseCallback<Any> {
                    override fun onResult(data: Any) {
                        Log.d("back", data.toString())
                        if (data == "0") {
                            router.goBack()
                        }
                    }
                })
            return true
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is detached from its parent and cleared before it is destroyed.
        webview?.run {
            if (parent != null) {
                (parent as ViewGroup).removeView(webview)
            }
            clearHistory()
            clearCache(true)
            destroy()
        }
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // The match ignores case. A quiz URL is reopened in the scroll page with the same url, and
        // the return skips all the setup below.
        if (url.toLowerCase().contains("/quiz")) {
            router.goBack()
            router.popTo(0)
            router.navigate("/module_task/scrollpage", mapOf("url" to url))
            return
        }

        ReloadEvent.subscribe(this, Observer<Boolean> { reloadPage() })

        if (showToolbar) {
            toolbar?.setNavigationOnClickListener { router.goBack() }
            toolbar?.isVisible = true
            if (title.isNotEmpty()) {
                name_toolbar.text = title
            } else {
                name_toolbar.text = "提示"
            }
        }
        // Results are only acted on while this fragment is resumed. When errorCode is 0 the page
        // is reloaded. Otherwise the error is shown only if the router's current path is this
        // route.
        WxBindStateLiveData.observe(this, {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it.errorCode == 0) {
                    reloadPage()
                    toast("绑定微信成功！")
                } else if (router.getCurrentPath() == "/module_task/page") {
                    toast(it.errorMessage)
                }
            }
        })

        // A reward is shown only when success is true. The value is reset to null after every
        // emission, so a held value is not delivered again to the next observer.
        ShoesReawrdLiveData.observe(this, {
            if (it?.success == true) {
                showShoesReward(it ?: return@observe)
                CoinInfoLiveData.refresh()
            }
            ShoesReawrdLiveData.postValue(null)
        })

        val bundle = arguments
        // The chrome client and settings are applied before the helper loads the url.
        initWebView()

        WVJBWebViewHelper.load(webview, url, bundle)
        if (null != bundle && bundle.getBoolean("no_bar", false)) {
            app_bar.visibility = View.GONE
        }

        WVJBWebViewHelper.bindClient(this, webview, root_view, object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures switch to the error view, so a failing subresource such
                // as an image leaves the page visible.
                if (request?.isForMainFrame == true) showNetError()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // This older overload reports only main-resource errors, so it switches to the
                // error view without any check.
                showNetError()
            }
        })

        // If the injected url is empty, the bundle's "url" is used. openPage is skipped when
        // neither gives a value.
        val pageUrl = if (TextUtils.isEmpty(url)) (bundle?.getString("url")) else url
        if (!pageUrl.isNullOrEmpty()) {
            WVJBWebViewHelper.openPage(pageUrl, this, root_view);
        }
        setNetErrorRetryListener();
    }

    private fun showNetError() {
        clNetError.visibility = View.VISIBLE
        webview.visibility = View.GONE
    }

    /**
     * If the dialog is already added, it is dismissed before its amount, level and image are
     * updated. It is then handed to the "main" dialog pool with the tag shoesAddition. Any
     * Throwable is caught and ignored.
     */
    private fun showShoesReward(shoesReward: ShoesRewardEntity) {
        try {
            if (shoesAdditionDialog != null && shoesAdditionDialog?.isAdded() == true) {
                shoesAdditionDialog?.dismissAllowingStateLoss()
            }
            shoesAdditionDialog?.setAmount(shoesReward.amount)
            //设置等级
            shoesAdditionDialog?.setLevel(shoesReward.level)
            shoesAdditionDialog?.setImg(shoesReward.img)
            DialogPools["main"].show(
                DialogPool.PriorityDialog(
                    shoesAdditionDialog,
                    "shoesAddition",
                    BaseActivity.activity.supportFragmentManager,
                    1
                )
            )

        } catch (t: Throwable) {
        }
    }

    private fun setNetErrorRetryListener() {
        clNetError.setOnClickListener {
            if (DeviceInfo.isNetworkAvailable()) {
                reloadPage()
            } else {
                toast(R.string.tip_net_error)
            }
        }
    }

    /**
     * This hides the error view and shows progress. The WebView itself stays hidden until
     * ProgressChromeClient sees progress 100.
     */
    private fun reloadPage() {
        clNetError.visibility = View.GONE
        progressView?.visibility = View.VISIBLE
        WVJBWebViewHelper.reload(webview)
    }

    private fun initWebView() {
        // Without a context, neither the chrome client nor the settings are applied.
        if (context == null) {
            return
        }
        WVJBWebViewHelper.attach(this, webview, ProgressChromeClient());
        webview.settings.apply {
            allowFileAccess = true
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    override fun onPause() {
        super.onPause()
        // The WebView, the helper and the analytics page span are paused together. onResume
        // restarts all three.
        webview.onPause()
        WVJBWebViewHelper.pause(webview)
        MobclickAgent.onPageEnd(javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
        WVJBWebViewHelper.resume(webview)
        MobclickAgent.onPageStart(javaClass.simpleName)

    }

    /**
     * This mirrors load progress on progressView and hides the bar at 100. Example: showNetError
     * hides the WebView, then reloadPage hides clNetError. At progress 100 both views are GONE, so
     * the WebView is shown again. If the load fails again, clNetError stays visible and the
     * WebView stays hidden.
     */
    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (newProgress == 100) {
                progressView?.visibility = View.GONE
            } else {
                progressView?.progress = newProgress
            }
            if (webview != null && webview.visibility == View.GONE && clNetError.visibility == View.GONE && newProgress == 100) {
                webview.visibility = View.VISIBLE
            }
            super.onProgressChanged(view, newProgress)
        }
    }

}
