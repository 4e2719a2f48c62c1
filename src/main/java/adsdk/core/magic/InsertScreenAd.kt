/*
 * Wraps an interstitial ad from the magic SDK as an AdView, either by reusing an item from
 * AdCacheManager's preload cache or by loading one through ADConfig. A freshly loaded item goes
 * through binding the listener, then caching, then rendering. pendingAd holds the item after
 * caching; it is shown either by loadAD, if it has already rendered, or by onRenderSuccess, if
 * loadAD asked to show it now. Each failing stage sets errorCode and errorMessage before it
 * invokes onFailCallback.
 */
package adsdk.core.magic

import adsdk.core.base.BaseAdView
import adsdk.core.tracking.core.AdEventTracker

import ad.AdView

import android.app.Activity
import android.magic.sdk.ad.ADConfig
import android.magic.sdk.ad.ADListenerBase
import android.magic.sdk.ad.ADListenerInsertScreen
import android.magic.sdk.ad.ADLoadListener
import android.magic.sdk.ad.ADSlot
import android.magic.sdk.ad.Consts
import android.magic.sdk.adItems.ADItem
import android.magic.sdk.adItems.ADItemInsertScreen
import android.view.View
import android.view.ViewGroup

import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class InsertScreenAd : BaseAdView() {
    /**
     * Item taken from the preload cache; when it is set, create skips the live load and loadAD
     * shows it directly.
     */
    private var preloadedAd: ADItemInsertScreen? = null
    /**
     * Set in onCacheSuccess once the item reports isCached, and cleared after it is shown.
     */
    private var pendingAd: ADItemInsertScreen? = null
    /**
     * Stores loadAD's showNow when rendering had not finished; onRenderSuccess shows the ad only
     * when this is true.
     */
    private var waitingShow: Boolean = false

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        this.sspName = sspName
        this.adType = adType
        this.posId = posId
        setPreloadFlag(false)

        // 优先检查是否为预加载广告并尝试读取缓存
        if (loadFromPreloadCache()) {
            AdConfigManager.reportApplyCache(sspName, adType, this.sspName, posId)
            return this
        }
        // The base create runs only on the live-load path, because a cache hit returns above.
        super.create(posId, sspName, adType)

        val slot =
            ADSlot(posId, "", Consts.IMAGE_MODE_INSERT_SCREEN)
        ADConfig.loadAD(slot, object : ADLoadListener{
            override fun onError(code: Int, msg: String) {
                errorCode = code
                errorMessage = msg
                onFailCallback.invoke()
            }

            override fun onNativeExpressAdLoad(ads: List<ADItem>) {
                if (ads.isNotEmpty()) {
                    // Only the first item is used; if it is not an insert-screen item it becomes
                    // null, so the safe calls below do nothing and no failure callback fires.
                    val ad = ads.first() as? ADItemInsertScreen
                    bindListener(ad)
                    // The listener is bound before caching so its cache callbacks can reach this
                    // view, store pendingAd and start rendering.
                    ad?.cache()
                } else {
                    errorCode = -404
                    errorMessage = "无广告数据"
                    onFailCallback.invoke()
                }
            }
        })
        return this
    }

    override fun loadAD(container: ViewGroup, showNow: Boolean) {
        super.loadAD(container, showNow)
        // A preloaded item shows at once, and a rendered pending item shows and is cleared;
        // otherwise the showNow wish waits for onRenderSuccess.
        if (preloadedAd != null) {
            bindListener(preloadedAd)
            showScreen(preloadedAd)
        } else if (pendingAd?.isRendered == true) {
            showScreen(pendingAd)
            pendingAd = null
        } else {
            // Not cached or rendered yet: show once rendering succeeds
            waitingShow = showNow
        }
    }

    private fun loadFromPreloadCache(): Boolean {
        // A position not set up for preloading returns false without reporting, while a cache miss
        // reports no-fill and falls back to a live load.
        if (!AdConfigManager.checkIsPreload(posId, adType)) return false
        
        val cacheAd = AdCacheManager.getPreloaded(posId, adType, sspName, extraData)
        if (cacheAd is ADItemInsertScreen) {
            preloadedAd = cacheAd
            status = 2
            isReady = true
            showing = false
            return true
        }
        AdConfigManager.reportNoS(posId, adType, sspName, script?.contentObj?.reportData)
        reportNoFill()
        return false
    }

    /**
     * Prefers the container's context when it is an Activity, otherwise mActivity; null means the
     * ad cannot be shown.
     */
    private fun resolveActivity(): Activity? {
        return container?.context as? Activity
            ?: mActivity
    }

    private fun showScreen(screen: ADItemInsertScreen?) {
        val activity = resolveActivity() ?: return
        // A finishing or destroyed activity skips the show silently, with no failure callback.
        if (activity.isFinishing || activity.isDestroyed) return
        screen?.show(activity)
    }

    private fun bindListener(screen: ADItemInsertScreen?) {
        screen?.setListener(object : ADListenerInsertScreen{
            override fun onAdCClose() {
                onCloseCallback.invoke()
                AdEventTracker.trackEvent(container)
            }

            override fun onAdCShow(view: View, i: Int) {
                AdEventTracker.trackShow(container)
                onShowCallback.invoke()
            }

            override fun onAdClicked(view: View, i: Int) {
                onClickCallback.invoke()
                AdEventTracker.trackEvent(container)
            }

            override fun onCacheFail() {
                errorCode = 404
                errorMessage = "缓存失败"
                onFailCallback.invoke()
            }

            override fun onCacheSuccess() {
                val ad = screen
                // Rendering starts only if the item reports isCached; otherwise this callback does
                // nothing.
                if (ad?.isCached == true) {
                    pendingAd = ad
                    onCacheCallback.invoke()
                    ad.render()
                }
            }
            override fun onDispatch(param: ADListenerBase.DispatchParam) {

            }

            override fun onError(code: Int, message: String) {
                errorCode = code
                errorMessage = message
                onFailCallback.invoke()
            }

            override fun onRenderFail(view: View?, msg: String, code: Int) {
                super.onRenderFail(view, msg, code)
            }

            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                val ad = pendingAd
                // If loadAD(container, true) ran before rendering finished, the ad shows here;
                // with showNow false it stays pending until the next loadAD.
                if (ad?.isRendered == true && waitingShow) {
                    showScreen(pendingAd)
                    pendingAd = null
                }
            }

        })
    }
}
