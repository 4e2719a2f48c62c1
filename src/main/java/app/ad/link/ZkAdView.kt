/*
 * Shows a reward video ad, taken either from the preload cache or loaded fresh through
 * `RewardVideoAdProxy`. `create` tries the cache first; on a miss it parses a `ZKAdSlot` from the
 * config assets and starts the load. `loadAD` shows whichever ad is already held, preferring the
 * preloaded one. If none has arrived yet, it records `autoShow` in `pendingShow` so the load
 * callback shows the ad on arrival. Each held ad is cleared once shown, so it is shown at most
 * once.
 */
package app.ad.link

import ad.AdView
import android.app.Activity
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.proxy.AdProxy
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager
import selviria.ad.zhike.ZKAdSlot
import O0ooOu176O0ooOu141u176.oOooou11aoOooou1ccu11a.OooOOu187OooOOu3dfu187.AdInteractionListener
import O0ooOu176O0ooOu141u176.oOooou11aoOooou1ccu11a.OooOOu187OooOOu3dfu187.AdLoadListener
import app.ad.reward.RewardVideoAdProxy

class ZkAdView : BaseAdView() {

    private var adSlot: ZKAdSlot? = null

    /**
     * Captured in `loadAD` and preferred by `tryShowAd` over `BaseActivity.context`.
     */
    private var activity: Activity? = null

    private var rewardVideoAdProxy: RewardVideoAdProxy? = null

    /**
     * `preloadedAd` is set only by `loadPreloadedAd`. `cachedAd` holds a freshly loaded ad until a
     * show consumes it. `pendingShow` marks that `loadAD` ran before the load finished.
     */
    private var preloadedAd: AdProxy? = null
    private var pendingShow = false
    private var cachedAd: AdProxy? = null

    override fun create(posId: String, sspName: String, strategyId: Int): AdView {
        // These are assigned before the cache lookup because `loadPreloadedAd` keys on them.
        this.sspName = sspName
        this.strategyId = strategyId
        this.posId = posId
        // A cache hit skips the base create and slot parsing entirely.
        if(loadPreloadedAd()){
            AdConfigManager.reportApplyCache(sspName,strategyId,adType,posId)
            return this
        }
        super.create(posId, sspName, strategyId)
        val adConfig = AdConfigManager.getAdConfig(sspName, strategyId)
        if (adConfig?.assets != null) {
            adSlot = AdConfigManager.gson.fromJson(adConfig.assets, ZKAdSlot::class.java)
            adSlot?.sspName = sspName
            adSlot?.strategyId = strategyId
            // Success is signalled once the slot parses, before the video loads. A later load
            // error can still invoke `onFailure`.
            onSuccess.invoke()
            adSlot?.let {
                rewardVideoAdProxy = RewardVideoAdProxy(AdViewFactory.app)
                rewardVideoAdProxy!!.load(it,object : AdLoadListener {
                    override fun onAdLoaded(ad: AdProxy?){
                        cachedAd = ad
                        bindAdListener(cachedAd)
                        // loadAD was already called with autoShow, so show as soon as the ad arrives
                        if (pendingShow) {
                            // With no activity available, the ad is shown with the application
                            // context instead.
                            if (!tryShowAd(cachedAd)) {
                                 cachedAd?.show(AdViewFactory.app)
                            }
                            cachedAd = null
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        errorCode = code
                        errorMessage = msg
                        onFailure.invoke()
                    }

                    override fun onRewardVideoCached() {

                    }
                })
            }
        } else {
            errorCode = 404
            errorMessage = "assets note is empty!"
            onFailure.invoke()
        }

        return this
    }

    override fun loadAD(container: ViewGroup,autoShow: Boolean) {
        super.loadAD(container,autoShow)
        // A non-Activity context yields null here, leaving `tryShowAd` to fall back to
        // `BaseActivity.context`.
        this.activity = container.context as? Activity
        preloadedAd?.let {
            bindAdListener(preloadedAd)
            it.slot?.sspName = sspName
            it.slot?.strategyId = strategyId
            if (!tryShowAd(preloadedAd)) {
                preloadedAd?.show(AdViewFactory.app)
            }
            preloadedAd = null
        } ?: run{
            if (cachedAd!=null){
                if (!tryShowAd(cachedAd)){
                    cachedAd?.show(AdViewFactory.app)
                }
                cachedAd = null
            } else {
                // With `autoShow` false, a later-loaded ad waits in `cachedAd` for the next
                // `loadAD` call.
                pendingShow = autoShow
            }
        }
    }

    /**
     * Returns true only when preloading is enabled for this ssp and strategy and the cache holds
     * an `AdProxy`. In that case it marks this view ready. A miss is reported and false is
     * returned.
     */
    fun loadPreloadedAd():Boolean{
        if (AdConfigManager.checkIsPreload(sspName,strategyId)){
            val cache = AdCacheManager.getAd(sspName,strategyId,adType,posId)
            if (cache is AdProxy){
                preloadedAd = cache
                adState = 2
                isReady = true
                isLoading = false
                return true
            } else {
                AdConfigManager.reportNoS(sspName,strategyId,adType,script?.contentObj?.reportData)
                reportPreloadFail()
            }
        }
        return false
    }

    fun tryShowAd(ad: AdProxy?):Boolean{
        // Returns true whenever an activity is found, even if `ad` is null.
        val act = activity ?: BaseActivity.context
        return if (act != null) {
            ad?.show(act)
            true
        } else {
            false
        }
    }

    fun bindAdListener(ad:AdProxy?){
        // Forwards ad events to this view's callbacks. A video error is ignored, while completion
        // fires both complete and finish.
        ad?.setInteractionListener(object : AdInteractionListener{
            override fun onAdShow() {
                onAdShow.invoke()
            }

            override fun onAdClose() {
                onAdClose.invoke()
            }

            override fun onVideoError() {

            }

            override fun onVideoComplete() {
                onVideoComplete.invoke()
                onVideoFinish.invoke()
            }

            override fun onAdVideoBarClick() {
                videoBarClickCallback.invoke()
            }
        })
    }
}
