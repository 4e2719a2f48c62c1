/*
 * Shows a full-screen video ad, taken either from a preload cache or from a fresh request. create
 * first tries the cache; on a miss it builds an AdSlot and starts a network load whose listener
 * stores the returned ad. loadAD later records the host Activity and shows whichever ad is ready,
 * checking the cached one first. If neither ad is ready yet, it sets a flag so the load callback
 * shows the ad on arrival. Each ad's interaction events are forwarded to the base-class callbacks,
 * and an ad's reference is cleared once it has been handed to an Activity.
 */
package app.ad.express

import ad.AdView
import ad.ac.a.d.ADMA
import android.app.Activity
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.device.DeviceInfo
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

/**
 * 穿山甲全屏视频广告。
 */
class FullScreenExpressAd : BaseAdView() {

    /**
     * Stays null when AdManagerHolder.get() returns null; then no load request is made and neither
     * load callback ever fires.
     */
    private var mTTAdNative: TTAdNative? = null
    private var fullScreenVideoAd: TTFullScreenVideoAd? = null
    /**
     * Set only on a preload cache hit; loadAD prefers it over fullScreenVideoAd.
     */
    private var cachedAd: TTFullScreenVideoAd? = null
    private var activity: Activity? = null
    /**
     * Set by loadAD only when no ad was ready yet, so that onFullScreenVideoAdLoad shows the ad as
     * soon as it arrives.
     */
    private var showWhenLoaded = false

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setAdType(adType)
        setPosId(posId)
        // On a hit, super.create and the network request are skipped entirely, and the object
        // returns holding cachedAd.
        if (tryLoadCachedAd()) {
            AdConfigManager.reportApplyCache(sspName, adType, getSspName(), posId)
            return this
        }
        super.create(posId, sspName, adType)

        if (AdManagerHolder.get() != null) {
            mTTAdNative = AdManagerHolder.get()!!.createAdNative(AdViewFactory.app)
        }

        val slot = AdSlot.Builder()
            .setCodeId(posId)
            .setSupportDeepLink(true)
            .setExpressViewAcceptedSize(500f, 500f)
            .setImageAcceptedSize(1080, 1920)
            .setUserID(DeviceInfo.getUserId().toString())
            .setOrientation(TTAdConstant.VERTICAL)
            .build()

        // Only onError and onFullScreenVideoAdLoad act; both cached callbacks are left empty.
        mTTAdNative?.loadFullScreenVideoAd(slot, object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, message: String?) {
                setErrorCode(code)
                setErrorMessage(message)
                getErrorCallback().invoke()
            }

            // The load callback runs first, and the listener is attached before any show, so
            // onAdShow is reported even when the ad is shown right here.
            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                getAdLoadCallback().invoke()
                fullScreenVideoAd = ad
                setInteractionListener(fullScreenVideoAd)
                if (showWhenLoaded) {
                    // Without an Activity, the ad stays in fullScreenVideoAd so a later loadAD
                    // call can retry showing it.
                    if (showAd(fullScreenVideoAd)) {
                        fullScreenVideoAd = null
                    }
                }
            }

            override fun onFullScreenVideoCached() {}

            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {}
        })
        return this
    }

    /**
     * @param container 上层容器，用于拿到 Activity。
     * @param showWhenLoaded `true` 表示广告一加载成功就立即展示。
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, showWhenLoaded: Boolean) {
        super.loadAD(container, showWhenLoaded)
        // 全屏视频展示时需要 Activity。
        this.activity = container.context as? Activity

        if (cachedAd != null) {
            // The cache path never attached a listener, so it is attached here before showing.
            setInteractionListener(cachedAd)
            if (showAd(cachedAd)) {
                cachedAd = null
            }
        } else if (fullScreenVideoAd != null) {
            if (showAd(fullScreenVideoAd)) {
                fullScreenVideoAd = null
            }
        } else {
            // 广告尚未返回，记下需要在加载完成后立即展示。
            this.showWhenLoaded = showWhenLoaded
        }
    }

    /**
     * 检查预加载缓存，命中时直接使用缓存的广告；未命中时上报并重新拉取。
     */
    private fun tryLoadCachedAd(): Boolean {
        // Without a preload setting this returns false at once, and create does a normal load.
        if (AdConfigManager.checkIsPreload(getPosId(), getAdType())) {
            val cache = AdCacheManager.getCachedAd(
                getPosId(),
                getAdType(),
                getSspName(),
                getExtraInfo()
            )
            // A cache entry of any other type counts as a miss: it is reported, reloadAd is
            // called, and false still lets create load normally.
            if (cache is TTFullScreenVideoAd) {
                cachedAd = cache
                setAdStatus(2)
                setFromCache(true)
                setPreloading(false)
                return true
            }
            AdConfigManager.reportNoS(
                getPosId(),
                getAdType(),
                getSspName(),
                script?.contentObj?.reportData
            )
            reloadAd()
        }
        return false
    }

    /**
     * Returns true whenever an Activity is found, even if ad is null, and callers then drop their
     * reference.
     */
    private fun showAd(ad: TTFullScreenVideoAd?): Boolean {
        val activity = this.activity ?: BaseActivity.context
        if (activity != null) {
            ad?.showFullScreenVideoAd(activity)
            return true
        }
        return false
    }

    private fun setInteractionListener(ad: TTFullScreenVideoAd?) {
        ad?.setFullScreenVideoAdInteractionListener(object :
            TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            override fun onAdShow() {
                setAdShowLog(ADMA.d(ad, 303))
                getAdShowCallback().invoke()
            }

            override fun onAdVideoBarClick() {
                getVideoBarClickCallback().invoke()
            }

            override fun onAdClose() {
                getAdCloseCallback().invoke()
            }

            // Completion fires both the video-complete and the ad-complete callbacks, in that
            // order.
            override fun onVideoComplete() {
                getVideoCompleteCallback().invoke()
                getAdCompleteCallback().invoke()
            }

            override fun onSkippedVideo() {
                getSkipVideoCallback().invoke()
            }
        })
    }
}
