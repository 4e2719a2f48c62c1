/*
 * Loads and shows a reward video ad through the Ks ad SDK, either by reusing an ad from the
 * preload cache or by starting an asynchronous load. create tries the cache first and otherwise
 * requests an ad. loadAD then shows whichever ad is ready, or records whether the load callback
 * should show it when it arrives. preloadedAd, rewardVideoAd and pendingShow carry this state
 * between the two paths, and each ad reference is cleared once showRewardAd finds a host activity.
 */
package ad.kuaishou.feed

import ad.AdView
import android.app.Activity
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.loader.AdCaller
import com.android.sdk.loader.ProxyMethodCall
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager
import ad.kuaishou.report.event.AdEventTracker

class KsRewardAdView: BaseAdView() {
    private var rewardVideoAd: KsRewardVideoAd? = null
    /**
     * Filled only from the cache in tryUsePreloadedAd and cleared after a successful show in
     * loadAD.
     */
    private var preloadedAd: KsRewardVideoAd? = null
    // Set when showing was requested before the ad finished loading
    private var pendingShow = false
    /**
     * Captured in loadAD from the container's context. It is null when that context is not an
     * Activity.
     */
    private var activity: Activity? = null

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setRequestType(adType)
        setPosId(posId)
        // These setters must run before tryUsePreloadedAd, which reads the values back through
        // currentPosId() and currentRequestType().
        setCacheHit(false)
        // On a cache hit this returns early, skipping super.create and the SDK request.
        if (tryUsePreloadedAd()) {
            AdConfigManager.reportApplyCache(sspName, adType, currentSourceKey(), posId)
            return this
        }

        super.create(posId, sspName, adType)
        // toLong() throws NumberFormatException when posId is not numeric.
        val scene = KsScene.Builder(posId.toLong()).build()
        // If getLoadManager() returns null, no request is made and no callback below ever fires.
        KsSdkManager.KsLoadManagerHolder.getLoadManager()?.loadRewardVideoAd(scene, object : KsLoadManager.RewardVideoAdListener {
            override fun onRequestResult(adNumber: Int) {
            }

            override fun onRewardVideoAdLoad(adList: List<KsRewardVideoAd>?) {
                // A null list and an empty list are both reported as error -404.
                if (adList.isNullOrEmpty()) {
                    setErrorCodeValue(-404)
                    setErrorMessageValue("广告数据为空")
                    onErrorCallback()
                } else {
                    onLoadSuccessCallback()
                    // Only the first ad of the list is kept.
                    rewardVideoAd = adList[0]
                    setInteractionListeners(rewardVideoAd)
                    // pendingShow is true only when loadAD ran before this callback and asked to
                    // show on load.
                    if (pendingShow) {
                        if (showRewardAd(rewardVideoAd)) {
                            // The reference is cleared only if a host activity existed, so an
                            // unshown ad stays for the next loadAD.
                            rewardVideoAd = null
                        }
                    }
                }
            }

            override fun onError(code: Int, message: String?) {
                setErrorCodeValue(code)
                setErrorMessageValue(message)
                onErrorCallback()
            }
        })
        return this
    }

    private fun tryUsePreloadedAd(): Boolean {
        // When preload is not configured, this returns false without reporting a miss.
        if (AdConfigManager.checkIsPreload(currentPosId(), currentRequestType())) {
            val cachedAd = AdCacheManager.getCachedAd(currentPosId(), currentRequestType(), currentSourceKey(), currentExtraInfo())
            // The is-check treats both null and a cached object of another type as a miss.
            if (cachedAd is KsRewardVideoAd) {
                preloadedAd = cachedAd
                setStatus(2)
                setCached(true)
                setLoadingFlag(false)
                return true
            }
            AdConfigManager.reportNoS(currentPosId(), currentRequestType(), currentSourceKey(), getScriptInfo()?.contentObj?.reportData)
            onCacheMiss()
        }
        return false
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, showWhenLoaded: Boolean) {
        super.loadAD(container, showWhenLoaded)
        // as? yields null for a context that is not an Activity, rather than throwing.
        activity = container.context as? Activity
        val scriptRef = AdConfigManager.getScript(currentPosId(), currentRequestType())
        // The proxy expects args[0] to be the calling view and args[1] its container. Calls for
        // other views or without a ViewGroup are ignored.
        AdCaller.registerForVideo(this, object : ProxyMethodCall {
            override fun call(args: Array<out Any?>?) {
                val caller = args?.get(0)
                val container = args?.get(1) as? ViewGroup
                if (caller === this@KsRewardAdView && container != null) {
                    scriptRef?.contentObj?.let {
                        AdEventTracker.trackAdShow(it.toReportConfig(), container, 5)
                    }
                    attachContainer(container)
                }
            }
        })
        // The preloaded ad wins over a loaded one. Its listeners are attached here because the
        // cache path never reaches create's load callback.
        if (preloadedAd != null) {
            setInteractionListeners(preloadedAd)
            if (showRewardAd(preloadedAd)) {
                preloadedAd = null
            }
        } else if (rewardVideoAd != null) {
            if (showRewardAd(rewardVideoAd)) {
                rewardVideoAd = null
            }
        } else {
            // With no ad ready yet, the later load callback shows the ad on its own only when
            // showWhenLoaded was true; otherwise the ad is kept for the next loadAD call.
            pendingShow = showWhenLoaded
        }
    }

    private fun showRewardAd(adToShow: KsRewardVideoAd?): Boolean {
        // Falls back to BaseActivity.context. If both are null, it returns false and the caller
        // keeps its reference.
        val hostActivity = activity ?: BaseActivity.context
        return if (hostActivity != null) {
            // Returns true whenever a host exists, even if adToShow is null.
            adToShow?.showRewardVideoAd(hostActivity, null)
            true
        } else false
    }

    /**
     * Does nothing when adToSet is null. The first listener feeds the base-class callbacks and
     * event tracking, and the second reports through AdConfigManager.
     */
    private fun setInteractionListeners(adToSet: KsRewardVideoAd?) {
        adToSet?.setRewardAdInteractionListener(object : KsRewardVideoAd.RewardAdInteractionListener {
            override fun onAdClicked() {
                onClickCallback()
                AdEventTracker.trackAdInteraction(this@KsRewardAdView.containerOf())
            }

            override fun onPageDismiss() {
                onPageDismissCallback()
                AdEventTracker.trackAdInteraction(this@KsRewardAdView.containerOf())
            }

            override fun onRewardVerify() {
                onRewardVerifyCallback()
            }

            override fun onVideoPlayEnd() {
                onVideoPlayEndCallback()
            }

            override fun onVideoPlayError(code: Int, extra: Int) {
                setErrorCodeValue(code)
                // The SDK's extra code becomes the error message text, for example extra 3 gives
                // "3".
                setErrorMessageValue(extra.toString())
                onErrorCallback()
            }

            override fun onRewardStepVerify(curStep: Int, total: Int) {
            }

            override fun onVideoSkipToEnd(skipTime: Long) {
            }

            override fun onVideoPlayStart() {
                AdEventTracker.trackVideoStart(this@KsRewardAdView.containerOf())
                onPlayStartCallback()
            }
        })
        // This listener is registered for the play-again flow. Only click, dismiss and play start
        // are reported; the other events are ignored.
        adToSet?.setRewardPlayAgainInteractionListener(object : KsRewardVideoAd.RewardAdInteractionListener {
            override fun onAdClicked() {
                AdConfigManager.reportClickA(currentPosId(), currentRequestType(), getSspName(), null, adType, currentSourceKey(), getScriptInfo()?.contentObj?.reportData)
            }

            override fun onPageDismiss() {
                AdConfigManager.reportCloseA(currentPosId(), currentRequestType(), getSspName(), null, adType, currentSourceKey(), getScriptInfo()?.contentObj?.reportData)
            }

            override fun onVideoPlayStart() {
                AdConfigManager.reportLoadingA(currentPosId(), currentRequestType(), getSspName(), null, adType, currentSourceKey(), getScriptInfo()?.contentObj?.reportData, null)
            }

            override fun onRewardStepVerify(curStep: Int, total: Int) {
            }

            override fun onVideoPlayEnd() {
            }

            override fun onVideoPlayError(code: Int, extra: Int) {
            }

            override fun onVideoSkipToEnd(skipTime: Long) {
            }

            override fun onRewardVerify() {
            }
        })
    }
}
