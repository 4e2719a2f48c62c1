/*
 * Shows an ad SDK's feed ad inside a container view: it either reuses a preloaded view from the ad
 * cache or requests a fresh feed ad. create sets the placement fields and tries the cache. On a
 * miss it calls ADConfig.loadAD, whose success handler binds the feed listener and asks the ad to
 * cache itself; onCacheSuccess then stores the ad in feedAd. loadAD adds a cached view directly,
 * renders a ready feed ad, or records renderDeferred so that onCacheSuccess renders once caching
 * ends. Show and click events from both paths reach the one listener object, so the shown flag is
 * shared.
 */
package adsdk.core.magic

import android.content.Context
import android.magic.sdk.ad.ADConfig
import android.magic.sdk.ad.ADListenerFeed
import android.magic.sdk.ad.ADLoadListener
import android.magic.sdk.ad.ADSlot
import android.magic.sdk.ad.Consts
import android.magic.sdk.adItems.ADItem
import android.magic.sdk.adItems.ADItemFeed
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import com.android.sdk.lib.common.util.ScreenUtils
import kotlin.math.roundToInt
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager
import ad.AdView
import app.ad.insertscreen.AdEventListener2
import app.ad.support.AdLoader
import app.ad.support.ResourceHelper
import app.ad.track.AdEventTracker

class AdFrameLayoutProxy : BaseAdView() {

    lateinit var context: Context

    /**
     * Written by loadAD only when no feed ad is ready yet; onCacheSuccess reads it to decide
     * whether to render immediately. A false deferred argument means onCacheSuccess only fires the
     * render callback.
     */
    private var renderDeferred = false

    /**
     * Non-null only after loadFromCache finds a cached AdEventListener2; loadAD checks it before
     * feedAd.
     */
    private var adView: AdEventListener2? = null
    /**
     * Assigned only in onCacheSuccess, once the SDK reports the ad as cached.
     */
    private var feedAd: ADItemFeed? = null

    /**
     * Limits the show callback and shown tracking to the first onShow of this instance.
     */
    private var shown = false

    /**
     * The setters must run before loadFromCache, which reads posId, adType and sspName; a cache
     * hit returns early, skipping super.create and the SDK request.
     */
    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setAdType(adType)
        setPosId(posId)
        context = AdViewFactory.app
        setLoading(false)
        // On a miss with preload enabled, loadFromCache also calls requestAd, and the fresh SDK
        // load below still runs.
        if (loadFromCache()) {
            reportCacheApplied()
            AdConfigManager.reportApplyCache(sspName, adType, getSspName(), posId)
            return this
        }

        super.create(posId, sspName, adType)
        // Dp sizes are rounded to whole numbers, e.g. 320.4 by 49.6 becomes 320 by 50.
        val adSlot = ADSlot(posId, "", Consts.IMAGE_MODE_ICON)
        adSlot.contentSize(Size(getWidthDp().roundToInt(), getHeightDp().roundToInt()))

        ADConfig.loadAD(adSlot, object : ADLoadListener {
            override fun onError(code: Int, message: String) {
                setErrorCodeValue(code)
                setErrorMessageValue(message)
                getFailCallbackCore().invoke()
                // Clearing the container on failure leaves no earlier ad view in place.
                getContainer()?.removeAllViews()
            }

            override fun onNativeExpressAdLoad(ads: List<ADItem>) {
                // Only the first ad is used and is not shown yet; it is cached, and onCacheSuccess
                // makes it available.
                if (ads.isNotEmpty()) {
                    val ad = ads[0] as ADItemFeed
                    bindFeedListener(ad)
                    ad.cache()
                } else {
                    // An empty list counts as a failure with code -404.
                    setErrorCodeValue(-404)
                    setErrorMessageValue("无广告数据")
                    getFailCallbackCore().invoke()
                }
            }
        })


        return this
    }

    // Set as a view tag on cached ad views; reports the first show and every click.
    private val listener = object {
        fun onShow(view: View, type: Int) {
            if (!shown) {
                getShowCallbackCore().invoke()
                shown = true
                AdEventTracker.reportShown(getContainer())
            }
        }

        fun onClick(view: View, type: Int) {
            getClickCallbackCore().invoke()
            AdEventTracker.reportClick(getContainer())
        }
    }


    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, deferred: Boolean) {
        super.loadAD(container, deferred)

        // The tracking event is sent only when a script with content exists for this placement.
        AdConfigManager.getScript(getPosId(), getAdType())?.contentObj?.let {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            val adParams = buildAdParams(it)
            AdEventTracker.show(adParams, container, 13)
        }

        container.removeAllViews()
        // Cached path: the preloaded view is added directly, with no render step.
        if (adView != null && adView!!.getView() != null) {
            prepareContainer(container)
            container.removeAllViews()

            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // Height rule, e.g. container not yet laid out (height 0) with layout height
            // MATCH_PARENT takes the parent's layout height; if that is WRAP_CONTENT and
            // getHeightDp is 50, the height becomes dpToPx(50). Any other negative value leaves
            // the view WRAP_CONTENT.
            var height = if (container.height > 0) {
                container.height
            } else {
                container.layoutParams?.height ?: 0
            }
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                (container.parent as? ViewGroup)?.layoutParams?.let {
                    height = it.height
                }
            }

            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                if (getHeightDp() > 0) {
                    height = ScreenUtils.dpToPx(
                        getHeightDp().toFloat()
                    ).roundToInt()
                    layoutParams.height = height
                }
            } else if (height > 0) {
                layoutParams.height = height
            }

            layoutParams.gravity = Gravity.CENTER
            AdLoader.attachView(adView?.getView())
            // The tag id is looked up by name at run time; the tagged object is the same listener
            // the feed callbacks use.
            adView?.getView()?.setTag(
                ResourceHelper.getId(
                    context,
                    "adview_ad_listener"
                ), listener
            )
            container.addView(adView?.getView(), layoutParams)

            // Fades the cached view in over 400 ms.
            val animationSet = AnimationSet(true)
            val animation = AlphaAnimation(0f, 1f)
            animation.duration = 400
            animationSet.addAnimation(animation)
            adView?.getView()?.startAnimation(animationSet)
        } else {
            // Feed path: if caching has finished the ad renders now, and onRenderSuccess adds its
            // view.
            val feed = feedAd
            prepareContainer(container)
            if (feed != null) {
                container.removeAllViews()
                feedAd?.render()
            } else {
                // Not yet cached, so the render is left to onCacheSuccess, depending on deferred.
                renderDeferred = deferred
            }
        }
    }

    /**
     * Returns true only when preload is enabled for the placement and the cache returns an
     * AdEventListener2; it then marks load state 2, cached and not deferred. A miss or another
     * type is reported and triggers requestAd. With preload disabled it returns false with no side
     * effects.
     */
    private fun loadFromCache(): Boolean {
        if (AdConfigManager.checkIsPreload(getPosId(), getAdType())) {
            AdCacheManager.getCachedAd(
                getPosId(),
                getAdType(),
                getSspName(),
                getAdapterName()
            )?.let {
                if (it is AdEventListener2) {
                    this.adView = it
                    this.setLoadState(2)
                    this.setCached(true)
                    this.setDeferred(false)
                    return true
                }
            }
            AdConfigManager.reportNoS(
                getPosId(),
                getAdType(),
                getSspName(),
                getScript()?.contentObj?.reportData
            )
            this.requestAd()
        }

        return false
    }

    /**
     * Routes SDK show and click events to the shared listener and handles caching, errors and
     * rendering for the feed ad.
     */
    private fun bindFeedListener(feed: ADItemFeed?) {
        feed?.setListener(object : ADListenerFeed {
            override fun onAdCShow(view: View, type: Int) {
                listener.onShow(view, type)
            }

            override fun onAdClicked(view: View, type: Int) {
                listener.onClick(view, type)
            }

            override fun onCacheSuccess() {
                // Only a feed that reports itself cached is stored and signals render readiness.
                if (feed.isCached()) {
                    feedAd = feed
                    getRenderCallbackCore().invoke()
                    if (renderDeferred) {
                        feedAd?.render()
                    }
                }

            }

            override fun onError(code: Int, message: String) {
                setErrorCodeValue(code)
                setErrorMessageValue(message)
                getFailCallbackCore().invoke()
                getContainer()?.removeAllViews()
            }

            // Unlike onError, a render failure leaves the container's views as they are and sends
            // a render-fail report.
            override fun onRenderFail(view: View?, msg: String, code: Int) {
                setErrorCodeValue(code)
                setErrorMessageValue(msg)
                getFailCallbackCore().invoke()
                AdConfigManager.reportRenderFail(
                    getPosId(),
                    getAdType(),
                    adapterName = getAdapterName(),
                    sspName = getSspName(),
                    reportData = getScript()?.contentObj?.reportData
                )
            }

            // Uses the same height rule as loadAD but reads getContainer(), treating a missing
            // container as height 0; old views are removed only after the height is read, then the
            // rendered view is centred.
            override fun onRenderSuccess(view: View, width: Float, height: Float) {

                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                var height = if (getContainer()?.height?:0 > 0) {
                    getContainer()?.height?:0
                } else {
                    getContainer()?.layoutParams?.height?:0
                }
                if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    (getContainer()?.parent as? ViewGroup)?.layoutParams?.let {
                        height = it.height
                    }
                }

                if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    if (getHeightDp() > 0) {
                        height = ScreenUtils.dpToPx(
                            getHeightDp().toFloat()
                        ).roundToInt()
                        layoutParams.height = height
                    }
                } else if (height > 0) {
                    layoutParams.height = height
                }
                getContainer()?.removeAllViews()
                layoutParams.gravity = Gravity.CENTER
                getContainer()?.addView(view, layoutParams)
                AdConfigManager.reportRenderSuccess(
                    getPosId(), getAdType(),
                    adapterName = getAdapterName(),
                    sspName = getSspName(),
                    getScript()?.contentObj?.reportData
                )
            }
        })
    }
}
