/*
 * Wraps a reward video ad in the AdViewHolder lifecycle, either taking a preloaded ad from
 * AdCacheManager or loading one through AdLoader. create picks the path. loadAD later shows
 * whichever ad is ready, or records a pending show that onLoaded carries out when loading
 * finishes. Every ad gets a listener that forwards show, close, completion and bar-click events to
 * the holder. Showing prefers an activity and otherwise uses the application.
 */
package app.ad.tuwen

import ad.AdView
import android.app.Activity
import android.view.ViewGroup
import app.ad.core.AdViewHolder
import app.ad.slot.DspAdSlot
import app.ad.slot.RewardVideoAdListener
import app.ad.slot.RewardVideoLoadListener
import selviria.ad.AdViewFactory
import selviria.ad.loader.AdLoader
import selviria.ad.loader.CachedAd
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class CachedRewardVideoAd : AdViewHolder() {

    private var loader: AdLoader? = null
    private var cachedAd: CachedAd? = null
    private var preloadedAd: CachedAd? = null
    private var activity: Activity? = null
    // Set when loadAD asked to show before the ad finished loading.
    private var pendingShow = false

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        sspName0 = sspName
        adType0 = adType
        posId0 = posId
        isFromPreload0 = false

        // A cache hit returns early, so super.create and the loader are skipped and no load is
        // started.
        if (tryApplyPreload()) {
            AdConfigManager.reportApplyCache(sspName, adType, adTypeName, posId)
            return this
        }

        super.create(posId, sspName, adType)

        val adSlot = DspAdSlot(posId, sspName, adType)
        loader = AdLoader(AdViewFactory.app)
        // Results arrive later through this listener, so cachedAd may still be null when loadAD
        // runs.
        loader?.load(adSlot, object : RewardVideoLoadListener {
            override fun onRewardVideoCached() {}

            override fun onLoaded(ad: CachedAd?) {
                cachedAd = ad
                bindAdListener(cachedAd)
                onAdLoad()

                // loadAD already asked to show, so the ad is shown as soon as it loads. Clearing
                // cachedAd keeps it from being shown a second time.
                if (pendingShow) {
                    if (!showCachedAd(cachedAd)) {
                        cachedAd?.show(AdViewFactory.app)
                    }
                    cachedAd = null
                }
            }

            override fun onError(code: Int, errorMessage: String) {
                errorCode0 = code
                errorMessage0 = errorMessage
                onAdLoadFail()
            }
        })

        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, isShow: Boolean) {
        super.loadAD(container, isShow)

        // A preloaded ad comes first. Its listener is bound here because create returned before
        // binding one, and it takes this holder's sspName and strategyId.
        if (preloadedAd != null) {
            bindAdListener(preloadedAd!!)
            preloadedAd?.rewardVideoAd?.sspName = sspName
            preloadedAd?.rewardVideoAd?.strategyId = strategyId
            if (!showCachedAd(preloadedAd)) {
                preloadedAd?.show(AdViewFactory.app)
            }
            // Cleared so that a later loadAD call does not show the same ad again.
            preloadedAd = null
        } else if (cachedAd != null) {
            if (!showCachedAd(cachedAd)) {
                cachedAd?.show(AdViewFactory.app)
            }
            cachedAd = null
        } else {
            // Nothing is ready yet, so onLoaded uses this flag to decide whether to show the ad.
            pendingShow = isShow
        }

        cachedAd?.show(container.context)
    }

    // Uses a preloaded ad from the cache when preloading is configured; reports a miss otherwise.
    private fun tryApplyPreload(): Boolean {
        if (AdConfigManager.checkIsPreload(sspName, strategyId)) {
            val cached = AdCacheManager.take(sspName, strategyId, adTypeName, extraParams)
            // Anything that is not a CachedAd, null included, counts as a cache miss.
            if (cached is CachedAd) {
                preloadedAd = cached
                // Marks the holder as loaded and cached without any load having run.
                adState0 = 2
                isCached0 = true
                isLoading0 = false
                return true
            }
            AdConfigManager.reportNoS(sspName, strategyId, adTypeName, script?.contentObj?.reportData)
            reportPreloadMiss()
        }
        return false
    }

    // Shows the ad on an activity if one is available; returns false when none is.
    private fun showCachedAd(ad: CachedAd?): Boolean {
        // The activity field is used first and currentActivity only when that field is null.
        val act = activity ?: currentActivity
        return if (act != null) {
            ad?.show(act)
            true
        } else {
            false
        }
    }

    private fun bindAdListener(ad: CachedAd?) {
        ad?.setAdListener(object : RewardVideoAdListener {
            override fun onAdShow() {
                this@CachedRewardVideoAd.onAdShow.invoke()
            }

            override fun onAdClose() {
                this@CachedRewardVideoAd.onAdClose.invoke()
            }

            override fun onVideoComplete() {
                this@CachedRewardVideoAd.onVideoComplete.invoke()
                // Finishing the video also starts reward verification.
                onRewardVerify()
            }

            override fun onAdVideoBarClick() {
                onVideoBarClick()
            }

            override fun onVideoError() {}
        })
    }

}
