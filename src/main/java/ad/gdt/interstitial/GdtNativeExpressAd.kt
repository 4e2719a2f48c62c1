/*
 * Wraps one native express ad from the ad SDK as an AdView. create either takes a view from the
 * preload cache or starts an SDK load at full width with automatic height. After that, the SDK
 * drives this class through the listener callbacks below. loadAD puts the best available view into
 * the container: the cached view first, then a freshly loaded one. If neither exists yet, loadAD
 * stores renderOnLoad so that onADLoaded can attach and render the view later. The render,
 * exposure, click, close and no-ad callbacks forward to the base-class hooks and to the tracking
 * and config reporting helpers.
 */
package ad.gdt.interstitial

import ad.AdView
import ad.admonitor.core.detect.ADMA
import ad.gdt.config.store.AdConfigStore
import app.ad.support.AdLogger
import ad.gdt.support.ResourceUtils
import app.ad.support.ViewUtils
import ad.gdt.tracking.event.AdEventTracker
import android.util.Log
import android.view.ViewGroup
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.constants.AdPatternType
import com.qq.e.comm.pi.AdData
import com.qq.e.comm.util.AdError
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class GdtNativeExpressAd : BaseAdView(), NativeExpressAD.NativeExpressADListener {

    companion object {
        const val TAG = "GdtAd"
    }

    /**
     * expressView holds the first view of the latest SDK load, while cachedView holds a view taken
     * from the preload cache; loadAD checks cachedView first.
     */
    var expressView: NativeExpressADView? = null
    var cachedView: NativeExpressADView? = null
    /**
     * Set by loadAD only when no view exists yet, and read by onADLoaded to decide whether to
     * attach and render the new view at once.
     */
    var renderOnLoad = false
    var nativeExpressAd: NativeExpressAD? = null

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        this.sspName = sspName
        this.adType = adType
        this.posId = posId
        // The fields are assigned before usePreloadedAd runs because the cache lookup and the
        // reports read sspName, adType and posId.
        isLoading = false
        
        // 检查是否已预加载
        if (usePreloadedAd()) {
            // 上报 apply_cache
            AdConfigManager.reportApplyCache(sspName, adType, scene, posId)
            return this
        }
        
        super.create(posId, sspName, adType)
        
        // 从脚本配置中获取加载数量
        val script = AdConfigManager.getScript(sspName, adType)
        // A missing script or count falls back to 1, and coerceAtLeast turns 0 or a negative count
        // into 1; for example, a count of 0 loads 1 ad.
        val loadCount = script?.contentObj?.count ?: 1
        
        nativeExpressAd = NativeExpressAD(AdViewFactory.app, getAdSize(), posId, this)
        nativeExpressAd?.loadAD(loadCount.coerceAtLeast(1))
        
        return this
    }

    override fun destroy() {
        super.destroy()
        expressView?.destroy()
    }

    override fun loadAD(container: ViewGroup, renderOnLoad: Boolean) {
        super.loadAD(container, renderOnLoad)
        
        val script = AdConfigManager.getScript(sspName, adType)
        script?.contentObj?.let { contentObj ->
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            // The show event is tracked only when the script has content; tracking does not depend
            // on which branch below runs.
            AdEventTracker.trackShow(buildTrackParams(contentObj), container, 6)
        }
        
        when {
            cachedView != null -> {
                // 使用缓存的 view
                clearContainer(container)
                container.removeAllViews()
                val attr = android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                attr.gravity = android.view.Gravity.CENTER
                // The tag under this resource id points back to this instance, so code that looks
                // up the view's listener by that id finds this wrapper. The cached view is added
                // without calling render again.
                cachedView?.setTag(ResourceUtils.getId(AdViewFactory.app, "adview_ad_listener"), this@GdtNativeExpressAd)
                container.addView(cachedView)
            }
            expressView != null -> {
                isFromCache = false
                clearContainer(container)
                container.removeAllViews()
                container.addView(expressView)
                // The outcome of render arrives asynchronously in onRenderSuccess or onRenderFail.
                expressView?.render()
            }
            else -> {
                // 未加载广告，不进行渲染
                clearContainer(container)
                // No view yet, so the request is deferred until onADLoaded.
                this.renderOnLoad = renderOnLoad
            }
        }
    }

    /**
     * Returns true only when preloading is enabled and the cache returns a NativeExpressADView;
     * adState is then set to 2. If preloading is enabled but nothing usable is cached, it reports
     * no_s, calls requestNewAd and returns false, so create goes on with a normal load.
     */
    fun usePreloadedAd(): Boolean {
        if (AdConfigManager.checkIsPreload(sspName, adType)) {
            // 请求广告预加载数据
            val cachedAd = AdCacheManager.getCachedAd(
                sspName,
                adType,
                scene,
                posId
            )
            if (cachedAd != null && cachedAd is NativeExpressADView) {
                cachedView = cachedAd
                adState = 2
                isPreloaded = true
                isFromCache = false
                return true
            }
            // 上报 no_s
            AdConfigManager.reportNoS(sspName, adType, scene, script?.contentObj?.reportData)
            requestNewAd()
        }
        return false
    }


    fun getAdSize(): ADSize {
        return ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT)
    }

    fun videoInfo(vp: AdData.VideoPlayer?): String? {
        return vp?.let {
            "{state:${it.videoState},duration:${it.duration},position:${it.currentPosition}}"
        }
    }

    /**
     * Points the view's Context at the container's Activity by writing View's mContext field
     * through reflection. Returns false when the container is null, when its context is not an
     * Activity, or when any Throwable is raised on the way.
     */
    fun injectActivityContext(view: NativeExpressADView): Boolean {
        return try {
            // 通过 container 获取 Activity 上下文
            val group = container
            val activity = group?.context as? android.app.Activity
            if (activity != null) {
                val contextField = android.view.View::class.java.getDeclaredField("mContext")
                contextField.isAccessible = true
                contextField.set(view, activity)
                true
            } else {
                AdLogger.forTag("GdtInterstitialAD").w("container.getContext() is not Activity")
                false
            }
        } catch (e: Throwable) {
            AdLogger.forTag("GdtInterstitialAD").e(e)
            false
        }
    }

    /**
     * Returns null when the view or its bound data is missing; otherwise it builds a string such
     * as "title:T,desc:D,patternType:P", with video state appended for video patterns.
     */
    fun getAdInfo(nativeExpressADView: NativeExpressADView?): String? {
        val ad = nativeExpressADView?.boundData ?: return null
        return StringBuilder().apply {
            append("title:").append(ad.title).append(",")
            append("desc:").append(ad.desc).append(",")
            append("patternType:").append(ad.adPatternType)
            if (ad.adPatternType == AdPatternType.NATIVE_VIDEO) {
                append(", video info: ")
                    .append(videoInfo(ad.getProperty(AdData.VideoPlayer::class.java)))
            }
        }.toString()
    }

    override fun onADLoaded(list: List<NativeExpressADView>?) {
        Log.i(TAG, "onADLoaded: ${list?.size}")
        // Any previous view is destroyed before being replaced. Only the first view of the list is
        // kept, even when loadCount asked for more.
        expressView?.destroy()
        expressView = list?.get(0)
        onLoaded.invoke()
        Log.i(TAG, "onADLoaded, video info: ${getAdInfo(expressView)}")
        
        // 如果需要立即渲染
        if (renderOnLoad) {
            // Deferred path from loadAD, where the container had no view when it was called.
            container?.addView(expressView)
            expressView?.render()
        }
    }

    override fun onRenderFail(adView: NativeExpressADView?) {
        Log.i(TAG, "onRenderFail")
        errorCode = 404
        errorMsg = "GdtTemplateAd onRenderFail"
        onFail.invoke()
        AdConfigManager.reportRenderFail(sspName, adType, posId = posId, scene = scene, reportData = script?.contentObj?.reportData)
    }

    override fun onRenderSuccess(adView: NativeExpressADView?) {
        // The view is detached from any previous parent first, because Android refuses to add a
        // view that already has a parent.
        ViewUtils.detach(adView)
        container?.removeAllViews()
        container?.addView(adView)
        AdConfigManager.reportRenderSuccess(sspName,adType,posId,scene,script?.contentObj?.reportData)
    }

    override fun onADExposure(adView: NativeExpressADView?) {
        Log.i(TAG, "onADExposure")
        exposureState = ADMA.checkExposure(adView, 200)
        onExposure.invoke()
        AdEventTracker.trackExposure(container)
        
        // 在广告曝光时，将 Activity 上下文注入到 NativeExpressADView 中
        cachedView?.let { injectActivityContext(it) }
        expressView?.let { injectActivityContext(it) }
    }

    override fun onADClicked(adView: NativeExpressADView?) {
        Log.i(TAG, "onADClicked")
        onClick.invoke()
        AdEventTracker.trackClick(container)
    }

    override fun onADClosed(adView: NativeExpressADView?) {
        Log.i(TAG, "onADClosed")
        // The container is hidden only when it actually holds views.
        if (container != null && container!!.childCount > 0) {
            container?.removeAllViews()
            container?.visibility = android.view.View.GONE
        }
        onClose.invoke()
        AdEventTracker.trackClick(container)
    }

    override fun onADLeftApplication(adView: NativeExpressADView?) {
        Log.i(TAG, "onADLeftApplication")
    }

    override fun onNoAD(error: AdError?) {
        errorCode = error?.errorCode
        errorMsg = error?.errorMsg
        onFail.invoke()
        // A failed load also resets AdConfigStore before the error is logged.
        AdConfigStore.reset()
        val message = String.format("onNoAD, error code: %d, error msg: %s", error?.errorCode, error?.errorMsg)
        Log.i(TAG, message)
    }

    override fun onADOpenOverlay(adView: NativeExpressADView?) {
        Log.i(TAG, "onADOpenOverlay")
    }

    override fun onADCloseOverlay(adView: NativeExpressADView?) {
        Log.i(TAG, "onADCloseOverlay")
    }
}
