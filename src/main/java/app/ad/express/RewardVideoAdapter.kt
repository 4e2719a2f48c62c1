/*
 * Wraps a Pangle rewarded video ad as a BaseAdView. create() first tries a preloaded ad from the
 * cache and otherwise requests one through TTAdNative. loadAD() records the host activity and
 * registers a proxy call that attaches a container. It then shows the cached ad or the loaded
 * network ad if one is ready, and otherwise stores preLoad in pendingShow so the load callback can
 * show the ad when it arrives. bindAdListeners forwards the SDK's show, close, click, completion,
 * error and reward events to the base callbacks and tracker, and toasts download progress.
 */
package app.ad.express

import ad.AdView
import ad.ac.material.info.ADMA
import app.ad.tracking.ad.AdEventTracker
import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.lib.common.util.ToastUtils
import com.android.sdk.loader.AdCaller
import com.android.sdk.loader.ProxyMethodCall
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.device.DeviceInfo
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

/**
 * 穿山甲激励视频
 */
class RewardVideoAdapter: BaseAdView() {
    private var ttAdNative: TTAdNative? = null
    // 已加载的激励视频广告
    private var rewardVideoAd: TTRewardVideoAd? = null
    // 下载中？
    private var downloading = false
    /**
     * Set only by loadCachedAd on a cache hit, and cleared once showRewardVideo reports it handled
     * the ad.
     */
    private var cachedRewardVideoAd: TTRewardVideoAd? = null
    /**
     * Read by onRewardVideoAdLoad to decide whether to show the ad at once; loadAD sets it only
     * when neither a cached nor a loaded ad was ready.
     */
    private var pendingShow = false
    /**
     * Filled from the container's context in loadAD; while null, showRewardVideo falls back to
     * BaseActivity.context.
     */
    private var activity: Activity? = null
    private val TAG = RewardVideoAdapter::class.java.simpleName

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setAdType(adType)
        setPosId(posId)
        setPreloadFlag(false)
        // 检查缓存
        if (loadCachedAd()) {
            AdConfigManager.reportApplyCache(sspName, adType, scene, posId)
            // A cache hit returns before super.create, so no network request is built for this
            // instance.
            return this
        }

        super.create(posId, sspName, adType)
        // If AdManagerHolder.get() is null, ttAdNative stays null and no request is made.
        if (AdManagerHolder.get() != null) {
            ttAdNative = AdManagerHolder.get()!!.createAdNative(AdViewFactory.app)
        }

        // The slot asks for vertical orientation with 1080x1920 images and a 500x500 express size,
        // tagged with the device user id.
        val adSlot = AdSlot.Builder()
            .setCodeId(posId)
            .setSupportDeepLink(true)
            .setImageAcceptedSize(1080, 1920)
            .setExpressViewAcceptedSize(500.0f, 500.0f)
            .setUserID(DeviceInfo.userId().toString())
            .setOrientation(TTAdConstant.VERTICAL)
            .build()

        ttAdNative?.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                errorCode = code
                errorMessage = message
                adErrorCallback.invoke()
            }

            // The order matters: listeners are bound before any show, and the stored ad is cleared
            // only when showRewardVideo returns true, so an ad that could not be shown stays for
            // loadAD.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                adLoadCallback.invoke()
                rewardVideoAd=ad
                this@RewardVideoAdapter.bindAdListeners(this@RewardVideoAdapter.rewardVideoAd)
                if (pendingShow&&showRewardVideo(this@RewardVideoAdapter.rewardVideoAd)) this@RewardVideoAdapter.rewardVideoAd=null
            }


            // Both cache overloads only log; showing never waits for them.
            override fun onRewardVideoCached() {
                Log.i(TAG, "onVideoCached")
            }

            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                Log.i(TAG, "onVideoCached")
            }
        })
        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, preLoad: Boolean) {

        super.loadAD(container, preLoad)
        activity = container.context as? Activity
        val script = AdConfigManager.getScript(posId, adType)
        // The proxy ignores any call whose first argument is not this adapter or whose second is
        // not a ViewGroup; a match tracks event 4 when the script has content, then attaches the
        // container.
        AdCaller.registerForVideo(this, object : ProxyMethodCall {

            override fun call(args: Array<out Any?>?) {
                val view = args?.get(0)
                val container = args?.get(1) as? ViewGroup
                if (view === this@RewardVideoAdapter && container != null) {
                    script?.contentObj?.let { AdEventTracker.track(it.toEventData(), container, 4) }
                    attachContainer(container)
                }
            }
        })
        // A cached ad takes priority, and its listeners are bound here because the cache path
        // never runs onRewardVideoAdLoad. The method returns even if the show fails, leaving the
        // ad for a later call.
        cachedRewardVideoAd?.let {
            bindAdListeners(it)
            if (showRewardVideo(cachedRewardVideoAd)) {
                cachedRewardVideoAd = null
            }
            return
        }
        // This ad already got its listeners in onRewardVideoAdLoad.
        rewardVideoAd?.let {
            if (showRewardVideo(rewardVideoAd)) {
                rewardVideoAd = null
            }
            return
        }
        pendingShow = preLoad
    }

    /**
     * Returns true only when preload is configured for this position and the cache holds a
     * TTRewardVideoAd. On a miss it reports and calls loadFromNetwork, then returns false, so
     * create goes on with its own request.
     */
    private fun loadCachedAd(): Boolean {
        // 检查缓存
        if (AdConfigManager.checkIsPreload(posId, adType)) {
            val ad = AdCacheManager.getCachedAd(posId, adType, scene, extraInfo)
            if (ad != null && ad is TTRewardVideoAd) {
                cachedRewardVideoAd = ad
                sourceType = 2
                fromCache = true
                isLoading = false
                return true
            }
            AdConfigManager.reportNoS(posId, adType, scene, adScript?.contentObj?.reportData)
            loadFromNetwork()
        }
        return false
    }

    /**
     * True means only that an activity was found; with a null ad the call is skipped but the
     * result is still true.
     */
    private fun showRewardVideo(ad: TTRewardVideoAd?): Boolean {
        val act = activity ?: BaseActivity.context
        var handled = false
        if (act != null) {
            ad?.showRewardVideoAd(act, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test")
            handled = true
        }
        return handled
    }

    private fun bindAdListeners(ad: TTRewardVideoAd?) {

        ad?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                adInfo = ADMA.extractAdInfo(ad, 302)
                AdEventTracker.trackShow(container)
                adShowCallback.invoke()
            }
            override fun onAdClose() {
                adCloseCallback.invoke()
                AdEventTracker.trackClick(container)
            }
            override fun onAdVideoBarClick() {
                videoBarClickCallback.invoke()
                AdEventTracker.trackClick(container)
            }
            override fun onVideoComplete() {
                videoCompleteCallback.invoke()
            }
            override fun onVideoError() {
                // Playback errors always report the fixed code 404 with this message, whatever the
                // SDK's cause.
                errorCode = 404
                errorMessage = "TTAdRewardVideoAd onVideoError"
                adErrorCallback.invoke()
            }
            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, code: Int, message: String?) {
                // The reward callback fires only on a verified reward; amount, name, code and
                // message are not used.
                if (rewardVerify) {
                    rewardVerifyCallback.invoke()
                }
            }
            override fun onSkippedVideo() {}
        })

        ad?.setDownloadListener(object : TTAppDownloadListener{
            override fun onDownloadActive(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
                // The flag limits the toast to once per active download until onIdle resets it.
                if (!downloading) {
                    downloading = true
                    ToastUtils.toast("下载中，点击下载区域暂停")
                }
            }

            override fun onDownloadFailed(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
                ToastUtils.toast("下载失败，点击下载区域重新下载")
            }

            override fun onDownloadFinished(totalBytes: Long, fileName: String?, appName: String?) {
            }

            override fun onDownloadPaused(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
                ToastUtils.toast("下载暂停，点击下载区域继续")
            }

            override fun onIdle() {
                downloading = false
            }

            override fun onInstalled(fileName: String?, appName: String?) {
                ToastUtils.toast("安装完成，点击下载区域打开")
            }

        })
    }

}
