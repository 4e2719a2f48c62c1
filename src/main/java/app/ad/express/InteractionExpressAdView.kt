/*
 * Loads a single interaction express ad through the TTAdNative SDK, or takes one from the preload
 * cache, and shows it over an Activity. create() checks the cache first: on a hit it reports cache
 * use and returns without an SDK request; otherwise it starts a request whose listener stores the
 * first ad, binds the interaction and dislike listeners and fires the load callback. loadAD()
 * shows a cached ad at once, while a fresh ad is rendered and then shown from onRenderSuccess. If
 * loadAD() runs before the ad arrives, the renderOnLoad flag makes the load listener render it.
 */
package app.ad.express

import ad.AdView
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ad.support.ResourceHelper
import com.android.sdk.lib.common.BaseActivity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class InteractionExpressAdView : BaseAdView() {

    /**
     * Set only by the SDK load listener; cachedAd is set only by tryLoadFromCache, and loadAD
     * picks its path by whether cachedAd is non-null.
     */
    private var expressAd: TTNativeExpressAd? = null
    private lateinit var ttAdNative: TTAdNative
    /**
     * Written by loadAD when no ad has arrived yet and read in onNativeExpressAdLoad, so the call
     * order of loadAD and the load result does not matter.
     */
    private var renderOnLoad = false
    /**
     * Never reset, so the show callback fires at most once for the life of this view.
     */
    private var adShown: Boolean = false
    private var cachedAd: TTNativeExpressAd? = null

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        checkSspName(sspName)
        checkAdType(adType)
        checkPosId(posId)
        // A cache hit returns before super.create, so no SDK request or listener is set up for it.
        if (this.tryLoadFromCache()) {
            AdConfigManager.reportApplyCache(sspName, adType, getRequestId(), posId)
            return this
        }
        super.create(posId, sspName, adType)
        // When the holder returns null, no request is made and no load or error callback ever
        // fires, yet this view is still returned.
        if (AdManagerHolder.get() != null) {
            ttAdNative = AdManagerHolder.get()!!.createAdNative(AdViewFactory.app)
            val adSlot = AdSlot.Builder()
                .setCodeId(posId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(getExpressWidth(), getExpressHeight())
                .setImageAcceptedSize(640, 320)
                .build()

            ttAdNative.loadInteractionExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String) {
                    setErrorCode(code)
                    setErrorMessage(message)
                    getErrorCallback()()
                }

                override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                    // A null or empty result returns without clearing the loading flag or firing
                    // any callback.
                    if (ads == null || ads.isEmpty()) {
                        return
                    }
                    setLoading(false)
                    expressAd = ads[0]
                    bindExpressAd(expressAd)
                    getLoadCallback()()
                    // Covers the case where loadAD ran before the load finished: the ad is
                    // rendered here, and onRenderSuccess then shows it.
                    if (renderOnLoad) {
                        expressAd?.render()
                    }
                }
            })
        }
        return this
    }

    override fun destroy() {
        // The reflective call runs on each ad before its SDK destroy; both steps are null-safe, so
        // an ad that never loaded is skipped.
        destroyNativeAd(expressAd)
        destroyNativeAd(cachedAd)
        expressAd?.destroy()
        cachedAd?.destroy()
        super.destroy()
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, renderOnLoad: Boolean) {
        super.loadAD(container, renderOnLoad)
        // The cached ad is shown straight away without render(); the fresh-load path below renders
        // first and shows from onRenderSuccess.
        if (cachedAd != null) {
            addToContainer(container)
            // The adListener is stored as a tag under a resource id looked up by name on the
            // container's context.
            cachedAd?.expressAdView?.setTag(
                ResourceHelper.getResourceId(container.context, "adview_ad_listener"),
                adListener
            )
            // With no Activity resolved, the cached ad is added but never shown.
            resolveActivity()?.let { activity ->
                cachedAd?.showInteractionExpressAd(activity)
            }
            // The fresh ad gets its dislike listener in bindExpressAd, so only the cached ad needs
            // it here.
            setDislikeListener(cachedAd)
        } else {
            val ad = expressAd
            addToContainer(container)
            if (ad != null) {
                ad.render()
            } else {
                // not loaded yet: render as soon as the ad arrives
                this.renderOnLoad = renderOnLoad
            }
        }
    }

    fun tryLoadFromCache(): Boolean {
        // When preload is off for this position and type, the method returns false without
        // reporting anything.
        if (AdConfigManager.checkIsPreload(getPosId(), getAdType())) {
            val ad = AdCacheManager.getCachedAd(
                getPosId(), getAdType(), getRequestId(), getSspName()
            ) as? TTNativeExpressAd
            if (ad != null) {
                cachedAd = ad
                status = 2
                isCacheAvailable = true
                setLoading(false)
                return true
            } else {
                // On a miss the method reports it, calls requestAd(), and still returns false, so
                // create goes on to a fresh SDK load as well.
                AdConfigManager.reportNoS(
                    getPosId(),
                    getAdType(),
                    getRequestId(),
                    getScript()?.contentObj?.reportData
                )
                requestAd()
            }

        }
        return false
    }

    interface AdInteractionListener {
        fun onAdShow(view: View, type: Int)
        fun onAdClicked(view: View, type: Int)
        fun onAdClose()
    }

    /**
     * Bridges the SDK callbacks to the base class callbacks. For example, if the SDK reports
     * onAdShow twice, the show callback runs once.
     */
    private val adListener = object : AdInteractionListener {
        override fun onAdShow(view: View, type: Int) {
            if (!adShown) {
                getShowCallback().invoke()
                adShown = true
            }
        }

        override fun onAdClicked(view: View, type: Int) {
            getClickCallback().invoke()
        }

        override fun onAdClose() {
            getCloseCallback().invoke()
        }

        // The error callback runs before the render failure is reported, with the same code and
        // message the SDK passed.
        fun onRenderFail(view: View, msg: String, code: Int) {
            setErrorCode(code)
            setErrorMessage(msg)
            getErrorCallback().invoke()
            //上报渲染失败
            AdConfigManager.reportRenderFail(
                getPosId(),
                getAdType(),
                sspName = getSspName(),
                requestId = getRequestId(),
                reportData = getScript()?.contentObj?.reportData
            )
        }

        fun onRenderSuccess(view: View, width: Float, height: Float) {
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER

            //在渲染成功的回调时展示广告
            resolveActivity()?.let { activity ->
                expressAd?.showInteractionExpressAd(activity)
            }
            //上报渲染成功
            AdConfigManager.reportRenderSuccess(
                getPosId(),
                getAdType(),
                getSspName(),
                getRequestId(),
                getScript()?.contentObj?.reportData
            )
        }
    }

    fun resolveActivity(): Activity? {
        // The safe cast binds tighter than the elvis operator, so a null container or a
        // non-Activity context both fall back to BaseActivity.getContext().
        return container?.context as? Activity ?: BaseActivity.getContext()
    }

    private fun bindExpressAd(ad: TTNativeExpressAd?) {
        // Each SDK event is forwarded to adListener, and onAdDismiss maps to the close callback.
        ad?.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
            override fun onAdDismiss() {
                adListener.onAdClose()
            }

            override fun onAdClicked(view: View, type: Int) {
                adListener.onAdClicked(view, type)
            }

            override fun onAdShow(view: View, type: Int) {
                adListener.onAdShow(view, type)
            }

            override fun onRenderFail(view: View, msg: String, code: Int) {
                adListener.onRenderFail(view, msg, code)
            }

            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                adListener.onRenderSuccess(view, width, height)
            }
        })
        // Needs an Activity at load time; if none resolves, the fresh ad gets no dislike callback.
        setDislikeListener(ad)
        if (ad != null && ad.interactionType != 4) {
        }
    }

    private fun setDislikeListener(ad: TTNativeExpressAd?) {
        val activity = resolveActivity()
        if (activity != null) {
            ad?.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                override fun onShow() {

                }

                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                    // Any dislike choice fires the close callback, whatever the position or value;
                    // onShow and onCancel do nothing.
                    getCloseCallback().invoke()
                }

                override fun onCancel() {
                }

            })
        }
    }

    // Reflectively calls the SDK ad's internal "c" method before it is destroyed
    private fun destroyNativeAd(ad: TTNativeExpressAd?) {
        if (ad == null) return
        try {
            // Looks up the declared method "c" on the ad's runtime class and invokes it. Any
            // lookup or call failure is caught and printed, so destroy() still goes on to the SDK
            // destroy.
            val cls: Class<out TTNativeExpressAd>? = ad.javaClass
            if (cls != null) {
                val method = cls.getDeclaredMethod("c")
                method?.isAccessible = true
                method?.invoke(ad)
            }
        } catch (ep: Exception) {
            ep.printStackTrace()
        }
    }
}
