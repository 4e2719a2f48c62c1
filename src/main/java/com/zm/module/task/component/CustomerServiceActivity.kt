/*
 * Shows a web page, named by the "url" extra, inside a WVJBWebView with a toolbar, a loading
 * progress bar, a network-error panel and support for file uploads. onCreate sets the layout, then
 * initView configures and loads the web view and installs its clients, then bindNetErrorRetry
 * wires the error panel. A main-frame load error swaps the web view for the panel, and tapping the
 * panel reloads when a network is available. After a reload, a progress of 100 brings the web view
 * back only while the panel is hidden. A page's file input stores its callback in uploadMessage
 * until onActivityResult answers it.
 */
package com.zm.module.task.component

import app.ads.DeviceInfo
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.appbar.AppBarLayout
import com.umeng.analytics.MobclickAgent
import com.zm.common.util.ToastUtils
import com.zm.module.task.R

import wendu.webviewjavascriptbridge.WVJBWebView

@Route(path = "/module_mine/index/secrets")
class CustomerServiceActivity : AppCompatActivity() {
    /**
     * Callback from the page's file input; set in onShowFileChooser, then answered once and
     * cleared in onActivityResult.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null

    companion object {
        /**
         * Lets onActivityResult pick out the result of the chooser started in onShowFileChooser.
         */
        private const val REQUEST_FILE_CHOOSER = 10000
    }


    /**
     * Enables file access and the app cache; LOAD_DEFAULT uses cached content as the HTTP cache
     * headers allow.
     */
    private fun initWebView() {
        val webview = findViewById<WVJBWebView>(R.id.webview)
        val settings = webview.settings
        settings.allowFileAccess = true
        settings.setAppCacheEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT;
    }

    /**
     * The web view stays GONE until onProgressChanged sees progress 100 while this panel is
     * hidden.
     */
    private fun showNetError() {
        val clNetError = findViewById<ConstraintLayout>(R.id.clNetError)
        clNetError.visibility = View.VISIBLE
        val webView = findViewById<WVJBWebView>(R.id.webview)
        webView.visibility = View.GONE
    }

    /**
     * On a tap with a network, this hides the panel and shows the progress bar, but leaves the web
     * view hidden until the reload reaches 100; with no network it only shows a toast.
     */
    private fun bindNetErrorRetry() {
        val clNetError = findViewById<ConstraintLayout>(R.id.clNetError)
        clNetError.setOnClickListener {
            if (DeviceInfo.isNetworkAvailable()) {
                val clNetError = findViewById<ConstraintLayout>(R.id.clNetError)
                clNetError.visibility = View.GONE
                findViewById<ProgressView?>(R.id.progressView)?.visibility = View.VISIBLE
                findViewById<WVJBWebView?>(R.id.webview)?.reload()
            } else {
                ToastUtils.show(resources.getString(R.string.tip_net_error))
            }

        }
    }

    private fun initView() {
        // Null when the intent has no "url" extra.
        val url = intent.getStringExtra("url")
        initWebView()

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<WVJBWebView>(R.id.webview).loadUrl(url)
        if (intent != null) {
            // A true "no_bar" extra hides the whole app bar, and with it the toolbar's back
            // button.
            val noBar = intent.getBooleanExtra("no_bar", false);
            if (noBar) {
                findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
            }
        }
        findViewById<WVJBWebView>(R.id.webview).webViewClient = object : WebViewClient() {
            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only the page itself failing hides it; a failed image or script of a loaded page does not.
                if (request?.isForMainFrame == true) showNetError()
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling stops the resource with the certificate error from loading; the error
                // panel is not shown for this case.
                handler?.cancel()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // On API 23+ the request-based overload handles the error
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                // Below API 23, every error reported here shows the panel, because this overload
                // has no main-frame check.
                showNetError()
            }

        }
        findViewById<WVJBWebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            // newProgress runs from 0 to 100; 40 sets the bar to 40, and 100 hides the bar.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    findViewById<ProgressView?>(R.id.progressView)?.visibility = View.GONE
                } else {
                    findViewById<ProgressView?>(R.id.progressView)?.setProgress(newProgress)
                }
                // After a retry, both the web view and the panel are GONE, so reaching 100 shows
                // the page again; if the reload fails instead, the panel is VISIBLE and the web
                // view stays hidden.
                if (findViewById<WVJBWebView>(R.id.webview) != null && findViewById<WVJBWebView>(R.id.webview).visibility == View.GONE && findViewById<ConstraintLayout>(
                        R.id.clNetError
                    ).visibility == View.GONE && newProgress == 100
                ) {
                    findViewById<WVJBWebView>(R.id.webview).visibility = View.VISIBLE
                }
                super.onProgressChanged(view, newProgress);
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                uploadMessage = filePathCallback
                // The intent built from the page's accept types is used when present; otherwise a
                // plain image picker is the fallback.
                var intent = fileChooserParams?.createIntent()
                if (intent == null) {
                    intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/*"
                    }
                }
                startActivityForResult(
                    Intent.createChooser(intent, "Image Chooser"),
                    REQUEST_FILE_CHOOSER
                )
                // Returning true means the app will call filePathCallback itself, which
                // onActivityResult does.
                return true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive when no callback is pending are ignored.
        if (requestCode == REQUEST_FILE_CHOOSER && uploadMessage != null) {
            if (resultCode == RESULT_OK) {
                // A null parse becomes an empty array, so an OK result always delivers an array; a
                // cancelled chooser delivers null instead.
                val parseResult =
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data) ?: arrayOf<Uri>()
                uploadMessage?.onReceiveValue(parseResult)
            } else {
                uploadMessage?.onReceiveValue(null)
            }
            // Clearing stops a later result from answering the same callback twice.
            uploadMessage = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every lookup in initView and bindNetErrorRetry goes by id, so the layout must be set
        // first.
        setContentView(R.layout.fragment_task2)
        initView()
        bindNetErrorRetry()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The web view is taken off its parent, and its history and cache are cleared, before it
        // is destroyed.
        val webView = findViewById<WVJBWebView>(R.id.webview)
        if (webView != null) {
            val parent = webView.parent
            if (parent is ViewGroup) {
                parent.removeView(webView);
            }
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<WVJBWebView>(R.id.webview).onPause()
        // The page-end event uses the same class name as onPageStart in onResume, so the two pair
        // up.
        MobclickAgent.onPageEnd(CustomerServiceActivity::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        findViewById<WVJBWebView>(R.id.webview).onResume()
        MobclickAgent.onPageStart(CustomerServiceActivity::class.java.simpleName)
    }

}
