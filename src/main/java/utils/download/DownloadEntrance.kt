/*
 * Routes a click URL to one of four actions: downloading an APK, waking an installed app, opening
 * a browser, or opening an in-app page. downloadAPK parses the URL and dispatches on its "type"
 * query parameter. Type "1" hands off to DownloadAPKReceiver and DownloadApkUtils, type "2" checks
 * whether the package is installed, and any other case falls to jumpBrowser or openModulePage. The
 * isDownloading flag is shared across calls on one instance and is driven by the download
 * listener, so a repeated type "1" click during a download only shows a toast.
 */
package utils.download

import ads.AdDownload
import ads.PackageUtils
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import appconfig.AppConfig
import com.zm.common.Kue
import configs.getSharedPrefs
import app.core.common.logging.LogHub
import app.navigation2.Navigator
import java.net.URLDecoder
import app.config.AppRoutes
import routes.BottomNavHelper
import service.OnBottomNavigationSelected
import utils.RingUtils

/**
 * @description   创意跳转处理
 **/
class DownloadEntrance {
    /**
     * Per-instance state, so the guard covers only calls on this object. It becomes true in
     * onStart and is cleared in onComplete, onFinish, onError and resetDownloading.
     */
    private var isDownloading = false

    /**
     * Lets a caller reopen the type "1" path even when no listener callback has cleared the flag.
     */
    fun resetDownloading() {
        isDownloading = false
    }

    /**
     * Does nothing when url is null. A null context skips startActivity but still runs
     * downloadcallback. If parsing or startActivity throws, for example when no activity handles
     * the URI, the error is logged and the callback is skipped.
     */
    private fun jumpBrowser(context: Context?, url: String?, downloadcallback: () -> Unit = {}) {
        try {
            url?.let { it ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                context?.startActivity(intent)
                downloadcallback()
            }
        } catch (e: Throwable){
            LogHub.logger("DownloadEntrance").error(e)
        }
    }

    /**
     * Every route first calls RingUtils.startActivitiesClick. The four module prefixes switch a
     * bottom tab on the main page, and two guide paths open fixed routes. Anything else is passed
     * to the task page as its "url" argument.
     */
    private fun openModulePage(url: String) {
        RingUtils.startActivitiesClick()
        if (url.startsWith("/module_task") ||
            url.startsWith("/module_wallpaper") ||
            url.startsWith("/module_news") ||
            url.startsWith("/module_mine")
        ) {
            // The main page is opened only when it is not already current, so the tab switch below
            // acts on it without stacking a second copy.
            if (Navigator.currentPath() != AppRoutes.mainPath()) {
                Navigator.openPage(AppRoutes.mainPath())
            }
            // a route that nothing answers throws; then no tab is switched
            runCatching { Navigator.findService<OnBottomNavigationSelected>("/main/service") }.getOrNull()?.apply {
                BottomNavHelper.selectTab(this, url)
            }
        } else if (url.contains("/openglcamera/sel_camera_guide")) {
            Navigator.open("/openglcamera/sel_camera_guide")
        } else if (url.contains("/module_health/guide")) {
            // The target comes from AppConfig, not from the matched URL.
            Navigator.open(AppConfig.HealthGuide.guideUrl())
        } else {
            Navigator.open("/module_task/page", mapOf("url" to url))
        }
    }

    /**
     * downtype names the caller: it picks which "from" value is stored and what happens for
     * non-hierarchical URLs. downloadFrom, sspName and strategyId are only written to shared
     * preferences.
     */
    fun downloadAPK(
        context: Context,
        downtype: String,
        url: String,
        downloadFrom: String,
        sspName: String,
        strategyId: Int,
        downloadcallback: () -> Unit = {}
    ) {
        // 根据链接中的 type 参数选择处理方式
        val uri = Uri.parse(url)

        // Uri.getQueryParameter throws on non-hierarchical URIs such as "mailto:x", so those skip
        // query parsing and go to the else branch.
        if (uri != null && uri.isHierarchical) {
            val type = uri.getQueryParameter("type")
            if (type == "1") {
                // This guard blocks only after onStart has fired; clicks before that pass through.
                if (isDownloading) {
                    Toast.makeText(context, "已开始下载", Toast.LENGTH_LONG).show()
                    return
                } else {
                    // The default depends on the caller: with no "from" parameter, downtype
                    // "ActivityAdapter" gets "dongdong" and every other caller gets "lele".
                    var apkFrom = uri.getQueryParameter("from") ?: "lele"
                    // getQueryParameter has already decoded "a" once, and URLDecoder decodes it
                    // again. An empty or missing value becomes "".
                    val wakeUrl = uri.getQueryParameter("a")?.let {
                        if (it.isNotEmpty()) URLDecoder.decode(it) else ""
                    } ?: ""
                    val packageName = uri.getQueryParameter("package") ?: "com.scholar.leyuangame"
                    val campaignId = uri.getQueryParameter("campaignId") ?: ""
                    if (downtype == "ActivityAdapter") {
                        apkFrom = uri.getQueryParameter("from") ?: "dongdong"
                    }

                    // Two lambdas are handed over. The receiver callback records attribution and
                    // then launches wakeUrl, and the download lambda builds and starts the
                    // transfer.
                    DownloadAPKReceiver.start(context, packageName, downInstalledCallback = downloadcallback, downApkReceiverCallback ={ downContext ->
                        getSharedPrefs(Kue.getContext()).edit().also {
                            // ActivityAdapter and WVJBWebViewHelper store the URL's own "from"
                            // value, while other callers store the downloadFrom argument.
                            if (downtype == "ActivityAdapter" || downtype == "WVJBWebViewHelper") {
                                // Keys are prefixed with "package|", so records for different
                                // packages never overwrite each other. The ACTIVITY_ keys are a
                                // separate set from the DOWNLOAD_ keys written in onComplete.
                                it.putString("$packageName|ACTIVITY_APK_FROM", apkFrom)
                            } else {
                                it.putString("$packageName|ACTIVITY_APK_FROM", downloadFrom)
                            }
                            it.putString("$packageName|ACTIVITY_APK_FROM_SSPNAME", sspName)
                            it.putInt("$packageName|ACTIVITY_APK_FROM_STRATEGYID", strategyId)
                            it.putString("$packageName|ACTIVITY_APK_PACKAGE", packageName)
                            it.putString("$packageName|ACTIVITY_APK_WAKE", wakeUrl)
                            it.putString("$packageName|ACTIVITY_APK_CAMPAIGN_ID", campaignId)
                            // apply writes asynchronously, and the launch below does not wait for
                            // the write to reach disk.
                            it.apply()
                        }
                        DownloadAPKReceiver.launch(wakeUrl, downContext, packageName, topActivityOnResume = false, downloadcallback)
                    }, download = {_ ->
                        DownloadApkUtils.Builder()
                            .context(context)
                            .url(url)
                            .build()
                            .also {
                            it.setListener(object : AdDownload.DownloadListener {
                                override fun onStart() {
                                    // The flag is set here rather than when start() is called.
                                    isDownloading = true

                                    Toast.makeText(context, "已开始下载", Toast.LENGTH_LONG).show()
                                    when (downtype) {
                                        "LinkAd",
                                        "DspRewardVideoActivity", "DspSdkAd", "ZMRewardVideoActivity" -> {

                                        }
                                    }
                                }

                                override fun onComplete() {
                                    isDownloading = false

                                    // Logs the attribution, then stores the DOWNLOAD_ keys, which
                                    // mirror the ACTIVITY_ keys with the same from rule.
                                    LogHub.logger("DownloadEntrance").info("simpleName=$downtype , downloadFrom=$downloadFrom , packageName=$packageName , campaignId=$campaignId , url=$url")
                                    getSharedPrefs(Kue.getContext()).edit().also {
                                        if (downtype == "ActivityAdapter" || downtype == "WVJBWebViewHelper") {
                                            it.putString("$packageName|DOWNLOAD_APK_FROM", apkFrom)
                                        } else {
                                            it.putString("$packageName|DOWNLOAD_APK_FROM", downloadFrom)
                                        }
                                        it.putString("$packageName|DOWNLOAD_APK_SSPNAME", sspName)
                                        it.putInt("$packageName|DOWNLOAD_APK_STRATEGYID", strategyId)
                                        it.putString("$packageName|DOWNLOAD_APK_PACKAGE", packageName)
                                        it.putString("$packageName|DOWNLOAD_APK_WAKE", wakeUrl)
                                        it.putString("$packageName|DOWNLOAD_APK_CAMPAIGN_ID", campaignId)
                                        it.apply()
                                    }

                                    when (downtype) {
                                        "LinkAd",
                                        "DspRewardVideoActivity", "DspSdkAd", "ZMRewardVideoActivity" -> {

                                        }
                                    }
                                }

                                override fun onFinish() {
                                    when (downtype) {
                                        "LinkAd",
                                        "DspRewardVideoActivity", "DspSdkAd", "ZMRewardVideoActivity" -> {

                                        }
                                    }

                                    // onFinish also clears the flag, so it is reset even if
                                    // onComplete never ran.
                                    isDownloading = false
                                }

                                override fun onError(errorCode: Int, errorMessage: String) {
                                    // onError clears the flag so the next click can retry, then
                                    // shows a failure toast.
                                    isDownloading = false

                                    Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show()
                                    when (downtype) {
                                        "LinkAd",
                                        "DspRewardVideoActivity", "DspSdkAd", "ZMRewardVideoActivity" -> {

                                        }
                                    }
                                }

                                override fun onRetry(errorCode: Int, retryCount: Int, errorMessage: String) {
                                    when (downtype) {
                                        "LinkAd",
                                        "DspRewardVideoActivity", "DspSdkAd", "ZMRewardVideoActivity" -> {

                                        }
                                    }
                                }
                            })
                        }.also { it.start() }
                    })
                }
            } else if (type == "2") {
                // Type "2" only wakes an app, decoding "a" the same way as type "1".
                val wakeUrl = uri.getQueryParameter("a")?.let {
                    if (it.isNotEmpty()) URLDecoder.decode(it) else ""
                } ?: ""
                val packageName = uri.getQueryParameter("package") ?: "com.scholar.leyuangame"
                // Nothing happens when the package is missing, and downloadcallback is then never
                // called.
                if (PackageUtils.isInstalled(context, packageName)) {
                    jumpBrowser(context, wakeUrl, downloadcallback)
                }
            } else {
                // ActivityAdapter stays in-app, and every other caller opens the full URL in a
                // browser without the callback.
                if (downtype != "ActivityAdapter") jumpBrowser(context, url) else openModulePage(url)
            }
        } else {
            // Only ActivityAdapter, LinkAd and DspSdkAd act on non-hierarchical URLs; other
            // downtypes do nothing.
            when (downtype) {
                "ActivityAdapter" -> openModulePage(url)
                "LinkAd",
                "DspSdkAd" -> {
                    jumpBrowser(context, url)
                }
            }
        }
    }
}
