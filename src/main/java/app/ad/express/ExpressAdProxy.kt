/*
 * Wraps an express (template-rendered) ad from the TTAdNative SDK in the app's BaseAdView
 * lifecycle. create first tries to reuse a preloaded TemplateAdHolder from AdCacheManager, and
 * otherwise requests one ad over the network. loadAD attaches the result to a container in one of
 * three ways: it shows the cached view directly, renders an ad that has already loaded, or defers
 * rendering until the load callback fires. SDK show, click, render and dislike events all go
 * through adListener, which handles callbacks, reporting and placing the rendered view.
 */
package app.ad.express

import ad.AdView
import ad.monitor.report.data.ADMA
import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import app.ad.banner.NativeTemplateAd.TemplateAdHolder
import app.ad.support.AdLoader
import app.ad.support.ResourceUtils
import app.ad.tracker.AdEventTracker
import com.android.sdk.lib.common.BaseActivity
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

/**
 * 穿山甲模板渲染广告代理
 */
class ExpressAdProxy : BaseAdView() {

    // ========== 核心成员 ==========
    private lateinit var ttAdNative: TTAdNative
    /**
     * Set only by the network load callback. It stays null when a cached ad is used.
     */
    private var expressAd: TTNativeExpressAd? = null

    /**
     * Makes the show callback and show tracking fire once per proxy, even when the SDK reports
     * onAdShow more than once.
     */
    private var adShown = false
    /**
     * Read only by the load callback. It is true only when loadAD ran before the ad arrived and
     * loadOnly was true.
     */
    private var pendingRender = false
    /**
     * Holds a preloaded holder. When its view is non-null, loadAD shows it and no network ad is
     * used.
     */
    private var cachedAd: TemplateAdHolder? = null

    // ========== 初始化 ==========
    override fun create(posId: String, sspName: String, position: Int): AdView {
        this.setSspNameValue(sspName)
        this.setAdTypeValue(position)
        this.setPosIdValue(posId)
        this.isAdReady = false

        // On a cache hit this returns early, so super.create and the SDK request are both skipped.
        if (loadFromCache()) {
            AdConfigManager.reportApplyCache(sspName, position, adSourceId, posId)
            return this
        }

        super.create(posId, sspName, position)

        val manager = AdManagerHolder.get()
        // With no manager, nothing is requested, and the proxy is returned without a load or a
        // fail callback.
        if (manager != null) {
            ttAdNative = manager.createAdNative(AdViewFactory.app)
            val slot = com.bytedance.sdk.openadsdk.AdSlot.Builder()
                .setCodeId(posId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(640, 320)
                .build()

            ttAdNative.loadNativeExpressAd(slot, object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, msg: String) {
                    setErrorCode(code)
                    setErrorMessage(msg)
                    // The container is cleared after the fail callback, so anything already placed
                    // in it is dropped.
                    onLoadFailCallback()
                    containerView?.removeAllViews()
                }

                override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                    // A null or empty list returns without any callback, and isLoading keeps its
                    // previous value.
                    if (ads.isNullOrEmpty()) return

                    isLoading = false
                    expressAd = ads[0]

                    bindAdInteraction(expressAd)
                    onLoadSuccessCallback()

                    // pendingRender is set by loadAD when the container arrived before the ad.
                    // Rendering here lets onRenderSuccess fill that container.
                    if (pendingRender) {
                        containerView?.removeAllViews()
                        expressAd?.render()
                    }
                }
            })
        }

        return this
    }

    // ========== 销毁资源 ==========
    override fun destroy() {
        super.destroy()
        expressAd?.destroy()
    }

    // ========== 加载并渲染 ==========
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, loadOnly: Boolean) {
        super.loadAD(container, loadOnly)

        val script = AdConfigManager.getScript(posIdValue, adTypeValue)
        script?.contentObj?.let {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            AdEventTracker.trackLoad(
                buildAdView(it),
                container,
                7
            )
        }

        // Cached path: the view is placed centred at wrap size and fades in over 400 ms.
        // adListener is stored in a view tag under a resource id looked up by name. The dislike
        // callback is bound to the holder's own ad.
        if (cachedAd?.view != null) {
            prepareContainer(container)
            container.removeAllViews()
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }

            AdLoader.showView(cachedAd?.view)
            cachedAd?.view?.setTag(
                ResourceUtils.getResourceId(container.context, "adview_ad_listener"),
                adListener
            )
            container.addView(cachedAd?.view, layoutParams)

            AnimationSet(true).apply {
                addAnimation(AlphaAnimation(0f, 1f).apply { duration = 400 })
            }.also { cachedAd?.view?.startAnimation(it) }

            bindDislikeCallback(cachedAd?.expressAd)
            return
        }

        // If the ad is already loaded, render() is called here. The view is added to the container
        // later, in adListener.onRenderSuccess, not in this method.
        expressAd?.let {
            prepareContainer(container)
            container.removeAllViews()
            it.render()
        } ?: run {
            prepareContainer(container)
            // 如果广告还没加载回来，等加载完成后再渲染
            pendingRender = loadOnly
        }
    }

    // ========== 工具方法 ==========
    private fun loadFromCache(): Boolean {
        // Returns false straight away when the position is not marked for preload, so create falls
        // through to the SDK request.
        if (!AdConfigManager.checkIsPreload(posIdValue, adTypeValue)) return false

        val cached = AdCacheManager.getCachedAd(posIdValue, adTypeValue,adSourceId,sspNameValue)
        if (cached is TemplateAdHolder) {
            cachedAd = cached
            // These flags mark the proxy as already loaded, and loadAD relies on cachedAd being
            // set here.
            state = 2
            isCached = true
            isLoading = false
            return true
        }

        // On a miss, the no-stock report and loadFromNetwork both run before create goes on to
        // issue its own SDK request.
        AdConfigManager.reportNoS(posIdValue, adTypeValue, adSourceId, script?.contentObj?.reportData)

        loadFromNetwork()
        return false
    }

    private fun bindAdInteraction(ad: TTNativeExpressAd?) {
        // Forwards each SDK event to adListener. onAdShow also passes the ad itself so its data
        // can be extracted.
        ad?.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View, type: Int) = adListener.onAdClicked(view, type)
            override fun onAdShow(view: View, type: Int) = adListener.onAdShow(view, type,ad)
            override fun onRenderFail(view: View, msg: String, code: Int) =
                adListener.onRenderFail(view, msg, code)
            override fun onRenderSuccess(view: View, width: Float, height: Float) =
                adListener.onRenderSuccess(view, width, height)
        })
        bindDislikeCallback(ad)
        if (ad != null && ad.getInteractionType() != 4) {
        }
    }

    private fun bindDislikeCallback(ad: TTNativeExpressAd?) {
        // Prefers the container's Activity and falls back to BaseActivity.context. If neither is
        // available, no dislike callback is bound.
        val activity = containerView?.context as? Activity ?: BaseActivity.context ?: return
        ad?.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
            override fun onShow() {}
            override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                // Choosing a dislike reason empties the container, then fires the dislike callback
                // and sends a click-tracking event.
                containerView?.removeAllViews()
                onDislikeCallback()
                AdEventTracker.trackClick(containerView)
            }
            override fun onCancel() {}
        })
    }

    // ========== 广告交互监听 ==========
    private val adListener = object : AdInteractionListener {
        override fun onAdShow(view: View, type: Int,ad: TTNativeExpressAd?) {
            if (!adShown) {
                // Ad data is extracted only on the first show, together with the show callback and
                // tracking.
                adData = ADMA.extractAdData(ad, 300)
                showCallback()
                adShown = true
                AdEventTracker.trackShow(containerView)
            }
        }

        override fun onAdClicked(view: View, type: Int) {
            adClickedCallback()
            AdEventTracker.trackClick(containerView)
        }
        fun onRenderSuccess(view: View, width: Float, height: Float) {
            // Clearing the container first keeps exactly one rendered view in it, centred at wrap
            // size.
            containerView?.removeAllViews()
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
            containerView?.addView(view, params)
            AdConfigManager.reportRenderSuccess(posIdValue, adTypeValue, sspNameValue, adSourceId, script?.contentObj?.reportData)
        }
        fun onRenderFail(view: View, msg: String, code: Int) {
            setErrorCode(code)
            setErrorMessage(msg)
            // A render failure goes through the same fail callback as a load error, but the
            // container is left as it is.
            onLoadFailCallback()
            AdConfigManager.reportRenderFail(
                posIdValue,
                adTypeValue,
                sspName = sspNameValue,
                adSourceId = adSourceId,
                reportData = script?.contentObj?.reportData
            )
        }
    }

    /**
     * Covers only the show and click events, with the show event carrying the ad.
     */
    interface AdInteractionListener {
        fun onAdShow(view: View, type: Int,ad: TTNativeExpressAd?)
        fun onAdClicked(view: View, type: Int)
    }
}
