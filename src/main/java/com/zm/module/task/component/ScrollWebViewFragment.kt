/*
 * Hosts a routed web page inside a JavaScript-bridge WebView, with a progress bar, a network-error
 * view and an optional ad slot under the page. The URL comes from ARouter-injected fields or the
 * arguments bundle, and is loaded the first time the fragment becomes visible. At that point the
 * fragment also subscribes to share, WeChat-bind and shoe-reward live data, which trigger reloads
 * or a reward dialog. Page scripts can show or hide the ad slot through the "hideWebAdShow"
 * handler. The lifecycle callbacks forward pause, resume and teardown to the web view and the ad.
 */
package com.zm.module.task.component

import ad.AdPoolFactory
import ad.AdView
import ad.AdViewFactory
import android.net.Uri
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
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import app2.common.AppConfig2.log.LogHub
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.umeng.analytics.MobclickAgent
import com.zm.common.BaseActivity
import com.zm.common.BaseFragment
import com.zm.common.util.ScreenUtils
import com.zm.module.task.R
import component.ShoesAdditionDialog
import data.ShoesRewardEntity
import app.config.ApiUrls
import app.ads.DeviceInfo
import kotlin.jvm.JvmField
import kotlinx.android.synthetic.main.fragment_webviewpage.*
import livedata.CoinInfoLiveData
import livedata.ShoesReawrdLiveData
import livedata.WxBindStateLiveData
import org.json.JSONObject
import share.ShareLiveData
import wendu.webviewjavascriptbridge.WVJBWebView

@Route(path="/module_task/scrollpage")
class ScrollWebViewFragment : BaseFragment(){
    /**
     * Injected by ARouter; when non-empty it overrides the "url" argument read in
     * onFragmentFirstVisible.
     */
    @JvmField
    @Autowired
    var url = ""
    @JvmField
    @Autowired
    var title = ""
    /**
     * The toolbar is wired and shown only when this is true.
     */
    @JvmField
    @Autowired
    var showToolbar = false
    /**
     * Stays null until an ad request succeeds; while it is non-null, showAd makes no new request.
     * It is destroyed and cleared in onDestroyView.
     */
    private var adView: AdView? = null
    private val permissionRequestCode=1
    /**
     * A single dialog instance is reused for every reward; showReward dismisses it first if it is
     * still added.
     */
    var shoesDialog=ShoesAdditionDialog.newInstance()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_webviewpage, container, false)
    }


    private fun registerHideAdHandler(){
        webview.registerHandler("hideWebAdShow", object : WVJBWebView.WVJBHandler<Any, Any> {
            override fun handler(
                data: Any?,
                callback: WVJBWebView.WVJBResponseCallback<Any>?
            ) {
                // isShow 为 0 时显示广告位，为 1 时隐藏广告位并恢复网页高度
                val jsonObject = JSONObject(data.toString())
                // A missing "isShow" key, or a value other than 0 or 1, changes nothing and is
                // only logged. For example, {"isShow":1} hides the ad frame and stretches the page
                // to screen height.
                if (jsonObject.has("isShow")) {
                    val isShow = jsonObject.getInt("isShow")
                    when (isShow) {
                        0 -> {
                            showAd()
                        }
                        1 -> {
                            resizeWebView()
                        }
                    }
                }
                LogHub.tag("HideWebAdShowTag").log("jsonObject=$jsonObject")
            }
        })
    }

    private fun setNetErrorClickListener() {
        // Retry reloads only when the network is available; otherwise a toast is shown and the
        // error view stays.
        clNetError.setOnClickListener {
            if (DeviceInfo.isNetworkAvailable()) {
                reloadWebView()
            } else{
                toast(R.string.tip_net_error)
            }
        }
    }

    private fun setupWebView() {
        // A detached fragment returns here and leaves the web view unconfigured.
        if(context==null){
            return
        }
        // The progress client is installed here so that load progress drives progressView and
        // brings the web view back after an error.
        WVJBWebViewHelper.setupWithBridge(this, webview,ProgressChromeClient())
        val webSettings = webview.settings
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    //解析URL,加载链接
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // Any value posted to the share live data reloads the page.
        ShareLiveData.liveData.observe(this, Observer {
            reloadWebView()
        })
        if (this.showToolbar) {
            toolbar?.setNavigationOnClickListener {
                router.back()
            }
            toolbar?.isVisible = true
            if (title.isNotEmpty()) {
                name_toolbar.text = title
            } else {
                name_toolbar.text = "提示"
            }
        }
        // Results are handled only while this fragment is resumed. Error code 0 reloads the page
        // and confirms the binding; other errors are toasted only when the router's current path
        // is "/module_task/page".
        WxBindStateLiveData.liveData.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it.errorCode == 0) {
                    reloadWebView()
                    toast("绑定微信成功！")
                } else {
                    if(router.currentPath()=="/module_task/page"){
                        toast(it.errorMessage)
                    }
                }
            }
        })
        // Only a non-null, successful reward shows the dialog and refreshes coin info. The value
        // is then reset to null, so a later observer does not receive the consumed reward.
        ShoesReawrdLiveData.liveData.observe(this, Observer {
            if(it!=null&&it.success){
                showReward(it)
                CoinInfoLiveData.liveData.refresh()
            }
            ShoesReawrdLiveData.liveData.postValue(null)
        })
        val bundle: Bundle? = arguments
        setupWebView()
        WVJBWebViewHelper.loadUrl(webview, url, bundle)
        // A true "no_bar" argument hides the app bar even when showToolbar is set.
        if (bundle != null && bundle.getBoolean("no_bar", false)) {
            app_bar.visibility=View.GONE
        }
        WVJBWebViewHelper.bindWebView(this, webview, root_view,object :WebViewClient(){
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures switch to the error view, so a broken image or script
                // does not hide the page.
                if (request?.isForMainFrame == true) showNetErrorView();

            }

            // The legacy callback carries no request, so every error it reports shows the error
            // view.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                showNetErrorView();
            }
        })
        var url = bundle?.getString("url")
        if (!TextUtils.isEmpty(this.url)) {
            url = this.url
        }
        if (!url.isNullOrEmpty()) {
            WVJBWebViewHelper.loadUrlInto(url, this, root_view)
        }
        setNetErrorClickListener()
        registerHideAdHandler()
    }

    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // At 100 the bar is hidden; any lower value just updates it.
            if (newProgress == 100) {
                progressView?.visibility = View.GONE //加载完网页进度条消失
            } else {
                progressView?.setProgress(newProgress)
            }
            // The web view is shown again only when loading is complete and the error view is
            // hidden, which is the state reloadWebView leaves after a retry.
            if (webview != null && webview.visibility == View.GONE && clNetError.visibility==View.GONE && newProgress == 100) {
                webview.visibility = View.VISIBLE
            }
        }

    }

    /**
     * The web view stays hidden until a later reload reaches 100 percent progress.
     */
    private fun showNetErrorView() {
        clNetError.visibility=View.VISIBLE
        webview.visibility=View.GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode==permissionRequestCode){
            toast(permissions.size.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
        adView?.pause()
        WVJBWebViewHelper.pauseWeb(webview)
        // Pairs with onPageStart in onResume under the same class simple name, so analytics time
        // this page only while it is resumed.
        MobclickAgent.onPageEnd(ScrollWebViewFragment::class.java.simpleName)
        try {
            val uri= Uri.parse(url)
            val path=uri.lastPathSegment
            if(path.isNullOrEmpty()){
                uri.getQueryParameter("game")
            }
        }catch (ex:Throwable){
        }
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
        adView?.resume()
        WVJBWebViewHelper.resumeWeb(webview)
        MobclickAgent.onPageStart(ScrollWebViewFragment::class.java.simpleName)
        try {
            val uri= Uri.parse(url)
            val path=uri.lastPathSegment
            if(path.isNullOrEmpty()){
                uri.getQueryParameter("game")
            }
        }catch (ex: Throwable){
        }
    }

    /**
     * Dismissing an already-added dialog before showing it again avoids adding the same fragment
     * twice. Any failure here is swallowed, and the dialog is shown on BaseActivity.activity's
     * fragment manager.
     */
    private fun showReward(shoesRewardEntity: ShoesRewardEntity){
        try {
            if (shoesDialog.isAdded) {
                shoesDialog.dismissAllowingStateLoss()
            }
            shoesDialog.setAmount(shoesRewardEntity.amount)
            shoesDialog.setLevel(shoesRewardEntity.level)
            shoesDialog.setImg(shoesRewardEntity.img)
            shoesDialog.show(BaseActivity.activity.supportFragmentManager, "shoesAddition")
        }catch (ex:Throwable){}
    }

    /**
     * Hides the ad frame and gives the web view a fixed full-screen height.
     */
    private fun resizeWebView(){
        frame_adweb.visibility=View.GONE
        val params=webview.layoutParams
        params.height=ScreenUtils.getScreenHeight()
        webview.layoutParams=params
    }

    /**
     * Setting the web view to wrap-content height leaves room in the linear layout for the ad
     * frame.
     */
    private fun showAd(){
        frame_adweb.visibility=View.VISIBLE
        val params=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        webview.layoutParams=params
        if(adView==null){
            // Only a non-null, successful result loads an ad into frame_adweb and sets adView.
            AdViewFactory.requestAd("in_jingcai_dialog4")?.observe(this, Observer {
                if(it!=null){
                    if(it.success){
                        adView=AdPoolFactory.loadAd(it,frame_adweb)
                    }
                }
            })
        }
    }

    /**
     * Hiding the error view here lets ProgressChromeClient make the web view visible again at 100
     * percent.
     */
    private fun reloadWebView() {
        clNetError.visibility=View.GONE
        progressView?.visibility=View.VISIBLE
        WVJBWebViewHelper.reload(webview)
    }

    /**
     * Returns true when the back press is consumed. On the error view the fragment leaves
     * directly. On base-URL pages the page's "clickBack" handler decides, and only a reply of "0"
     * navigates back; true is returned before that reply arrives. Any other page returns false, so
     * the caller handles the press.
     */
    override fun onBackPressed(): Boolean {
        if (clNetError.visibility == View.VISIBLE) {
            router.back()
            return true
        }
        val wvjbWebView=webview
        if (wvjbWebView.url!=null && wvjbWebView.url.startsWith(ApiUrls.instance.getBaseUrl())) {
            wvjbWebView.callHandler("clickBack",null, WVJBWebView.WVJBResponseCallback<Any> {
                    data ->
                Log.d("back",data.toString())
                if(data=="0"){
                    router.back()
                }
            })
            return true
        }
        return false
    }

    /**
     * The web view is removed from its parent before its history and cache are cleared and it is
     * destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adView?.destroy()
        adView=null
        if (webview != null) {
            if (webview.parent != null) {
                (webview.parent as ViewGroup).removeView(webview)
            }
            webview.clearHistory()
            webview.clearCache(true)
            webview.destroy()
        }
    }
}
