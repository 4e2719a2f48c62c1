/*
 * Shows a Baidu feed ad as an interstitial dialog. create first tries a preloaded response from
 * the cache; on a miss it starts a remote load with this object as the listener. loadAD records
 * the Activity and shows a stored response if it is still available, or sets showWhenLoaded so
 * that onNativeLoad shows the ad when it arrives. showAd builds the dialog and routes its dismiss,
 * expose and click events to the base class callbacks.
 */
package app.ad.baidu

import ad.AdView
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.ad.base.BaseAdView
import app.ad.support.AdLogger
import com.baidu.mobads.sdk.api.BaiduNativeManager
import com.baidu.mobads.sdk.api.NativeResponse
import selviria.ad.AdViewFactory
import selviria.ad.baidu.BaiduInterstitialDialog
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class BaiduInterstitialAd : BaseAdView(), BaiduNativeManager.FeedAdListener {
    val TAG = BaiduInterstitialAd::class.java.simpleName

    var dialog: BaiduInterstitialDialog? = null

    var cachedResponse: NativeResponse? = null
    /**
     * Holds a response that onNativeLoad received before loadAD asked for display; loadAD uses
     * cachedResponse first when both are set.
     */
    var pendingResponse: NativeResponse? = null  // 待使用的 response
    var showWhenLoaded = false  // 控制加载完成时是否自动展示
    var activity: Activity? = null

    override fun create(posId: String, sspName: String, adIndex: Int): AdView {
        setSspName(sspName)
        setAdIndex(adIndex)
        setPosId(posId)
        setCacheEnabled(false)

        // 尝试从缓存中获取广告
        if (tryLoadFromCache()) {
            onCacheHit()
            AdConfigManager.reportApplyCache(sspName, adIndex, adType, posId)
            return this
        }

        // 没有缓存则走远程加载
        super.create(posId, sspName, adIndex)
        // Results arrive through onNativeLoad, onNativeFail or onNoAd, because this object is the
        // FeedAdListener.
        BaiduNativeManager(AdViewFactory.app, posId).loadFeedAd(null, this)
        return this
    }

    override fun destroy() {
        super.destroy()
        dialog?.cancel()
        dialog = null
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(parent: ViewGroup, immediately: Boolean) {
        super.loadAD(parent, immediately)

        // Uses the parent's context when it is an Activity, otherwise falls back to getActivity();
        // showAd needs this Activity to build the dialog.
        val activity = (parent.context as? Activity) ?: getActivity()
        if (activity == null) {
            (AdLogger.getLogger("BaiduIntersitialAd")).log("no Activity attach")
            return
        }
        this.activity = activity
        // 如果已经有广告，直接展示
        val response = cachedResponse ?: pendingResponse
        // A stored response is shown only while isAdAvailable accepts it; otherwise display waits
        // for the next onNativeLoad.
        if (response != null && response.isAdAvailable(AdViewFactory.app)) {
            showAd(response)
        } else {
            showWhenLoaded = true  // 标记加载完成后自动展示
        }
    }

    /**
     * Returns true only if preload is enabled for posId/adIndex and the cache holds an available
     * NativeResponse. A preload miss is reported and requestLoad is called before returning false,
     * so create then also loads remotely.
     */
    fun tryLoadFromCache(): Boolean {
        return if (AdConfigManager.checkIsPreload(posId, adIndex)) {
            val cached = AdCacheManager.getCachedAd(posId, adIndex, adType, sourceKey)

            // A cached object of any other type counts as a miss.
            val response = cached as? NativeResponse

            if (response != null && response.isAdAvailable(AdViewFactory.app)) {
                cachedResponse = response
                loadState = 2
                isReady = true
                isLoading = false
                true
            } else {
                val reportData = script?.contentObj?.reportData
                AdConfigManager.reportNoS(posId, adIndex, adType, reportData)
                requestLoad()
                false
            }
        } else {
            false
        }
    }

    fun showAd(response: NativeResponse) {
        // Cancels any earlier dialog so that only one is open at a time.
        dialog?.cancel()
        dialog = null

        val currentActivity = this.activity
        // With no live Activity, no dialog is built and no show or dismiss callback fires.
        if (currentActivity == null || currentActivity.isFinishing) {
            return
        }
        val dialog = BaiduInterstitialDialog(
            currentActivity,
            response,
            object : BaiduInterstitialDialog.DialogCallback {
                override fun onDismissed() {
                    dismissCallback.invoke()
                }

                override fun onExposed(adContainer: ViewGroup) {
                    attachView(adContainer)
                    (AdLogger.getLogger("BaiduInterstitialDialog")).log("main = " + (Looper.getMainLooper() == Looper.myLooper()))

                    showCallback.invoke()
                }

                override fun onClick(view: View) {
                    clickCallback.invoke()
                }

            },
        )
        dialog.show()
        // Stored so that destroy or the next showAd can cancel it.
        this.dialog = dialog
    }

    override fun onLpClosed() {
        AdLogger.getLogger(TAG).log("onLpClosed")
    }

    override fun onNativeFail(code: Int, message: String?) {
        AdLogger.getLogger(TAG).log("onNativeFail")
        // Routes this failure through onNoAd so that errorCode, errorMessage and loadFailCallback
        // are handled in one place.
        this.onNoAd(code, message)
    }

    override fun onNativeLoad(list: MutableList<NativeResponse>?) {
        AdLogger.getLogger(TAG).log("onNativeLoad")
        // 只使用加载结果中的第一条广告
        list?.takeIf { it.isNotEmpty() }?.let { ads ->
            isLoading = false
            val response = ads[0]
            // For example, a response whose imageUrl is null gets errorCode -404 and a load
            // failure, and it is never shown.
            val adValid = !response.imageUrl.isNullOrEmpty()
            if (!adValid) {
                errorCode = -404
                errorMessage = "广告格式不正确 , 请勿申请无图或者多图的样式"
                loadFailCallback.invoke()
            } else {
                loadSuccessCallback.invoke()
                // Set by loadAD when it had nothing to show, so the ad is displayed at once.
                if (showWhenLoaded) {
                    showAd(response)
                } else {
                    pendingResponse = response  // 缓存等待后续展示
                }
            }
        }
    }

    override fun onNoAd(code: Int, message: String?) {
        AdLogger.getLogger(TAG).log("onLoadFail")

        this.errorCode = code
        this.errorMessage = message
        loadFailCallback.invoke()
    }

    override fun onVideoDownloadFailed() {
        AdLogger.getLogger(TAG).log("onVideoDownloadFailed")
    }

    override fun onVideoDownloadSuccess() {
        AdLogger.getLogger(TAG).log("onVideoDownloadSuccess")
    }


}
