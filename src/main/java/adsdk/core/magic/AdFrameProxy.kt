/*
 * Adapts a feed-style ad SDK to the BaseAdView lifecycle. create() either adopts a preloaded
 * CachedAd or requests one ad through ADConfig.loadAD, binds a listener to the returned feed and
 * asks it to cache. loadAD() then places the cached ad's view straight into the container, or
 * renders the feed; render success adds the SDK's view with a height taken from the container. The
 * callbacks share adContainer, feed, preload and adShown, so loadAD() may run before or after
 * caching completes.
 */
package adsdk.core.magic

import app.ad.tracker.AdEventTracker
import app.ad.insertscreen.AdFrameProxyBase
import app.ad.support.AdLoader
import app.ad.support.ResourceHelper
import ad.AdView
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

class AdFrameProxy : BaseAdView() {

    /**
     * Set from AdViewFactory.app in create(), so it must not be read before create() runs.
     */
    lateinit var context: Context

    /**
     * Set only once the SDK confirms the item is cached; loadAD() renders it only when it is
     * non-null.
     */
    var feed: ADItemFeed? = null

    /**
     * Remembers a loadAD() that arrived before the feed was cached, so onCacheSuccess can render
     * without a second loadAD() call.
     */
    private var preload = false
    /**
     * Never reset here, so show callbacks and tracking fire at most once per instance.
     */
    private var adShown = false

    /**
     * Holds a preloaded ad taken from AdCacheManager; when it has a view, loadAD() uses it instead
     * of the feed.
     */
    var adWrapper: AdFrameProxyBase.CachedAd? = null

    override fun create(posId: String, sspName: String, adType: Int): AdView {

        this.sspName = sspName
        this.adType = adType
        this.posId = posId
        context = AdViewFactory.app
        isReport = false
        // A cache hit returns before super.create() and before any SDK request, so no second ad is
        // fetched for this slot.
        if (tryLoadFromCache()) {
            onCacheHit()
            AdConfigManager.reportApplyCache(sspName, adType, requestId, posId)
            return this
        }
        super.create(posId, sspName, adType)
        // Requests content sized to adWidth by adHeight, rounded to whole numbers, e.g. 320.4 by
        // 49.6 becomes 320 by 50.
        val slot = ADSlot(posId, "", Consts.IMAGE_MODE_LARG_IMG)
        slot.contentSize(Size(adWidth.roundToInt(), adHeight.roundToInt()))
        ADConfig.loadAD(slot, object : ADLoadListener {

            override fun onError(code: Int, message: String) {
                this@AdFrameProxy.errorCode = code
                this@AdFrameProxy.errorMsg = message
                adFailedCallback.invoke()
                adContainer?.removeAllViews()
            }

            // Only the first item is used and it is cast to ADItemFeed; an empty list is reported
            // as a failure with a fixed code and message.
            override fun onNativeExpressAdLoad(ads: List<ADItem>) {
                if (ads.isNotEmpty()) {
                    val feed = ads[0] as ADItemFeed
                    bindFeed(feed)
                    // The listener is bound before cache() is called, so any callback raised while
                    // caching already finds it.
                    feed.cache()

                } else {
                    errorCode = -404
                    errorMsg = "无广告数据"
                    this@AdFrameProxy.adFailedCallback.invoke()
                }
            }
        })
        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, preload: Boolean) {
        super.loadAD(container, preload)
        AdConfigManager.getScript(sspName, adType)?.contentObj?.run {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            AdEventTracker.trackStart(
                getTrackConfig(this), container, 13
            )
        }
        // Any earlier content is cleared before either the cached view or the rendered feed is
        // placed.
        container.removeAllViews()
        adWrapper?.let {
            // A CachedAd without a view falls through to the feed path below.
            if (it.getAdView() != null) {
                adContainer = container
                container.removeAllViews()
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Uses the measured height, or the declared layout height before layout, or 0 when
                // neither exists.
                var mHeight = if (container.height > 0) container.height else
                    container.layoutParams?.height ?: 0
                // MATCH_PARENT defers to the parent's declared height, e.g. a parent declared at
                // 600 px gives 600; a parent that is itself WRAP_CONTENT leads into the next
                // branch.
                if (mHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                    val tempHeight = (container.parent as? ViewGroup)?.layoutParams?.height
                    if (tempHeight != null) {
                        mHeight = tempHeight
                    }
                }
                // For WRAP_CONTENT the dp value adHeight is converted to pixels, e.g. 50 dp at
                // density 3 gives 150 px; if adHeight is 0 the params keep WRAP_CONTENT.
                if (mHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    if (adHeight > 0) {
                        mHeight = ScreenUtils.dpToPx(adHeight).roundToInt()
                        params.height = mHeight
                    }
                } else if (mHeight > 0) {
                    params.height = mHeight
                }
                params.gravity = Gravity.CENTER

                AdLoader.prepareView(adWrapper?.getAdView())
                // The listener is stored as a tag under the adview_ad_listener resource id, so
                // code that holds only the view can reach show and click handling.
                adWrapper?.getAdView()?.setTag(
                    ResourceHelper.getId(context, "adview_ad_listener"), innerListener
                )
                container.addView(adWrapper?.getAdView(), params)
                // Fades the cached view in from transparent to opaque over 400 ms.
                val animationSet = AnimationSet(true)
                val animation = AlphaAnimation(0f, 1f)
                animation.duration = 400
                animationSet.addAnimation(animation)
                adWrapper?.getAdView()?.startAnimation(animationSet)
                // Returning here keeps the feed path from replacing the cached view.
                return
            }
        }

        val toRender = feed
        adContainer = container
        if (toRender != null) {
            container.removeAllViews()
            toRender.render()
        } else {
            // With no cached feed yet, only the flag is kept; rendering then waits for
            // onCacheSuccess.
            this@AdFrameProxy.preload = preload
        }
    }

    // Uses an ad preloaded for this slot when one is cached; otherwise reports the miss.
    fun tryLoadFromCache(): Boolean {
        // Only slots configured for preload consult the cache; for other slots this returns false
        // with no report.
        if (AdConfigManager.checkIsPreload(sspName, adType)) {
            val cachedAd = AdCacheManager.getCachedAd(
                sspName, adType, requestId, posId
            )
            if (cachedAd != null && cachedAd is AdFrameProxyBase.CachedAd) {
                adWrapper = cachedAd
                // Marks the ad as loaded and no longer requesting, because no network request will
                // follow.
                loadState = 2
                isPreloaded = true
                isRequesting = false
                return true
            } else {
                // A preload slot that finds no usable cached ad, whether absent or of another
                // type, is reported and then falls back to a normal request.
                AdConfigManager.reportNoS(
                    sspName,
                    adType,
                    requestId,
                    script?.contentObj?.reportData
                )
                onCacheMiss()
            }
        }
        return false
    }

    /**
     * A null feed is ignored, so no callbacks are ever attached.
     */
    fun bindFeed(itemFeed: ADItemFeed?) {
        itemFeed?.setListener(object : ADListenerFeed {

            override fun onCacheSuccess() {
                // Ignores the callback unless the item reports itself cached, so feed is never set
                // to an item that cannot render.
                if (!itemFeed.isCached()) return
                feed = itemFeed
                this@AdFrameProxy.adLoadedCallback.invoke()
                // Renders right away only when loadAD() has already run and stored its preload
                // flag.
                if (preload) {
                    feed?.render()
                }
            }

            override fun onError(code: Int, message: String) {
                errorCode = code
                errorMsg = message
                adFailedCallback.invoke()
                adContainer?.removeAllViews()
            }

            // Repeats loadAD()'s height choice for the SDK's view, treating a null container as
            // height 0; the reported width and height are not used.
            override fun onRenderSuccess(view: View, width: Float, height: Float) {

                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                var mHeight =
                    if (adContainer?.height ?: 0 > 0) adContainer?.height ?: 0 else
                        adContainer?.let {
                            return@let it.layoutParams?.height ?: 0
                        } ?: 0
                if (mHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                    val tempHeight = adContainer?.let {
                        return@let (it.parent as? ViewGroup)?.layoutParams?.height
                    }
                    if (tempHeight != null) {
                        mHeight = tempHeight
                    }
                }
                if (mHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    if (adHeight > 0) {
                        mHeight = ScreenUtils.dpToPx(adHeight).roundToInt()
                        params.height = mHeight
                    }
                } else if (mHeight > 0) {
                    params.height = mHeight
                }
                // Clears the container before adding, so a repeated render leaves one view rather
                // than stacking them.
                adContainer?.removeAllViews()
                params.gravity = Gravity.CENTER
                adContainer?.addView(view, params)
                // Render success is reported with the slot's script data; a null script sends null
                // report data.
                AdConfigManager.reportRenderSuccess(
                    sspName,
                    adType,
                    posId,
                    requestId,
                    script?.contentObj?.reportData
                )
            }

            // Show and click events are routed through innerListener, so SDK events and events
            // from a tagged cached view share one path.
            override fun onAdCShow(view: View, what: Int) {
                innerListener.onAdShow(view, what)
            }

            override fun onAdClicked(view: View, what: Int) {
                innerListener.onAdClicked(view, what)
            }

            // Unlike onError, this keeps the container's contents and also reports the render
            // failure.
            override fun onRenderFail(view: View?, msg: String, code: Int) {
                errorCode = code
                errorMsg = msg
                adFailedCallback.invoke()
                AdConfigManager.reportRenderFail(
                    sspName,
                    adType,
                    posId = posId,
                    requestId = requestId,
                    reportData = script?.contentObj?.reportData
                )
            }

        })
    }

    private val innerListener = object : AdEventListener2 {
        override fun onAdClicked(view: View, what: Int) {
            this@AdFrameProxy.adClickCallback.invoke()
            AdEventTracker.trackClick(adContainer)
        }

        override fun onAdShow(view: View, what: Int) {
            // Later show events are ignored after the first, even if the SDK raises them
            // repeatedly.
            if (!adShown) {
                this@AdFrameProxy.adShowCallback.invoke()
                adShown = true
                AdEventTracker.trackShow(adContainer)
            }
        }
    }


    /**
     * Kept separate from the SDK's listener types so that the cached-ad view tag and the feed
     * callbacks can both drive innerListener.
     */
    interface AdEventListener2 {

        fun onAdShow(view: View, what: Int)

        fun onAdClicked(view: View, what: Int)
    }
}
