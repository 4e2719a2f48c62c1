/*
 * Loads and shows a GDT unified interstitial ad, either reusing a preloaded ad from AdCacheManager
 * or starting a fresh load. The class registers itself as both the ad listener and the media
 * listener, so SDK callbacks land in its own methods. Call create first. It either takes the
 * cached ad or starts a load of interstitialAd. loadAD then shows whatever is ready, or sets
 * showWhenReady so that onRenderSuccess can either show the ad at once or keep it in realAd. On
 * exposure, depending on the gdtXc config value, reflection points the ad's inner
 * NativeExpressADView at the container's Activity.
 */
package ad.gdt.interstitial

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.ad.support.AdLogger
import app.ad.support.ViewUtils
import com.android.sdk.lib.common.BaseActivity
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.constants.AdPatternType
import com.qq.e.comm.util.AdError
import ad.AdView
import app.ad.impl.GdtInterstitialImpl
import java.lang.reflect.Field
import java.util.Locale
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class GdtInterstitialAd : BaseAdView(), UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {
    private val TAG = GdtInterstitialAd::class.java.simpleName
    private var interstitialAd: UnifiedInterstitialAD? = null
    /**
     * Set only in onRenderSuccess when no show was pending, so a later loadAD can show an ad that
     * has already rendered; null means nothing rendered yet.
     */
    private var realAd: UnifiedInterstitialAD? = null
    /**
     * Read from config in create and defaults to 0 when the config or its field is missing;
     * onADExposure rewrites the view context only for 0 or 2.
     */
    private var gdtXc: Int = 0

    /**
     * Written by loadAD when nothing is ready yet and read by onRenderSuccess to decide between
     * showing now and keeping the ad in realAd.
     */
    private var showWhenReady = false

    override fun create(posId: String, sspName: String, applyId: Int): AdView {
        //统计数据
        adSspName = sspName
        adApplyId = applyId
        adPosId = posId

        // The three fields above must be set first because tryShowCachedAd reads adPosId and
        // adApplyId; a cache hit returns before super.create and no new load starts.
        if (tryShowCachedAd()) {
            AdConfigManager.reportApplyCache(sspName, applyId, adType, posId)
            return this
        }
        super.create(posId, sspName, applyId)
        // Closes and destroys the ad from any earlier create before a new one replaces it.
        interstitialAd?.close()
        interstitialAd?.destroy()
        //先获取相关配置信息，获取开关
        gdtXc = AdConfigManager.getAdConfig(sspName, applyId)?.gdt_xc ?: 0
        interstitialAd = null
        realAd = null

        val topActivity = ViewUtils.getTopActivity()
        // Activity is picked in order: BaseActivity.context, then the top activity, then the
        // factory's activity.
        val activity = BaseActivity.context ?: topActivity ?: AdViewFactory.getActivity()
        interstitialAd = UnifiedInterstitialAD(activity, posId, this)
        //设置视频播放策略
        interstitialAd?.setVideoOption(videoOption)
        //加载广告
        interstitialAd?.loadAD()

        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, loadCurShow: Boolean) {
        super.loadAD(container, loadCurShow)

        // Showing needs an Activity; if the container has none, the method returns without setting
        // showWhenReady, so a later render will not show.
        val activity = container.context as? Activity
        if (activity == null) {
            AdLogger.forTag("GdtInterstitialAD").log("container.getContext() is not Activity")
            return
        }
        //检测是否有预加载缓存广告
        cachedAd?.run {
            attachToContainer(container)
            show(activity)
            return
        }

        realAd?.run {
            attachToContainer(container)
            show(activity)
            return
        }
        // With loadCurShow false, onRenderSuccess stores the ad in realAd for a later loadAD call
        // instead of showing it.
        showWhenReady = loadCurShow
    }

    override fun destroy() {
        super.destroy()
        interstitialAd?.close()
        interstitialAd?.destroy()
        cachedAd?.run {
            close()
            destroy()
        }
    }

    //---------------start-广告缓存相关处理
    private var cachedAd: UnifiedInterstitialAD? = null

    /**
     * Returns true only when preload is on for this position and the cache yields a
     * GdtInterstitialImpl. If preload is on but nothing usable is cached, it reports and signals
     * failure, then returns false, so create goes on to a fresh load. With preload off, it returns
     * false silently.
     */
    fun tryShowCachedAd(): Boolean {
        //检测当前广告位是否需要预加载、需要则返回已经缓存的
        AdConfigManager.checkIsPreload(adPosId, adApplyId).let {
            if (it) {
                //如果有缓存直接显示
                val cache = AdCacheManager.fetch(adPosId, adApplyId, adType, extras)
                if (cache != null && cache is GdtInterstitialImpl) {
                    cachedAd = cache.interstitialAd
                    loadSource = 2
                    isCacheAd = true
                    canShowCache = false
                    // Routes the cached ad's callbacks into this object's handlers, the same ones
                    // a fresh load uses.
                    cache.setAdListeners(this, this)
                    return true
                } else {
                    //上报无素材
                    AdConfigManager.reportNoS(adPosId, adApplyId, adType, script?.contentObj?.reportData)
                    notifyLoadFailed()
                }
            }
        }
        return false
    }

    /**
     * 通过反射逐层取出插屏广告内部对象（字段 a -> c -> c），
     * 找到其中类型为 NativeExpressADView 的字段，
     * 将该 View 的 mContext 替换为当前容器所在的 Activity
     */
    fun fixNativeViewContext(ad: UnifiedInterstitialAD): Boolean {
        try {
            var cls: Class<*> = ad.javaClass
            val parent = cls.superclass
            // The walk starts two superclasses above the runtime class, so it depends on the SDK's
            // exact class layout; any missing field throws and lands in the catch.
            val outerField = parent.superclass.getDeclaredField("a")
            outerField.isAccessible = true
            var obj = outerField.get(ad) ?: return false
            var innerField = obj.javaClass.getDeclaredField("c")
            innerField.isAccessible = true
            obj = innerField.get(obj) ?: return false
            cls = obj.javaClass
            innerField = cls.getDeclaredField("c")
            innerField.isAccessible = true
            obj = innerField.get(obj) ?: return false
            cls = obj.javaClass
            val declaredFields = cls.declaredFields
            val adFields = mutableListOf<Field>()
            for (field in declaredFields) {
                val type = field.type
                // Matches by type name rather than assignability, so subclasses of
                // NativeExpressADView are not picked up.
                if (type.name == NativeExpressADView::class.java.name) {
                    adFields.add(field)
                }
            }
            var isFixed = false
            for (adField in adFields) {
                adField.isAccessible = true
                val nativeView = adField.get(obj)
                if (nativeView is NativeExpressADView) {
                    // If the container has no Activity, this returns false even when an earlier
                    // field was already rewritten.
                    val activity = container?.context as? Activity
                    if (activity == null) {
                        AdLogger.forTag("GdtInterstitialAD").log("container.getContext() is not Activity")
                        return false
                    }
                    // The write goes into View's own mContext field, so getContext on that view
                    // returns the Activity afterwards.
                    val mContext = View::class.java.getDeclaredField("mContext")
                    mContext.isAccessible = true
                    mContext.set(nativeView, activity)
                    isFixed = true
                }
            }
            // True only if at least one field held a NativeExpressADView; null at any step of the
            // walk, or any error, gives false.
            return isFixed
        } catch (ex: Throwable) {
            AdLogger.forTag("GdtInterstitialAD").error(ex)
        }
        return false
    }
    //---------------end-广告缓存相关处理

    companion object {
        /**
         * A getter, so each access builds a new VideoOption: autoplay is muted, the detail page
         * has sound, and autoplay is always on.
         */
        val videoOption: VideoOption
            get() = VideoOption.Builder()
                    .setAutoPlayMuted(true) //设置自动播放视频时是否静音，true表示静音，false表示非静音
                    .setDetailPageMuted(false) //设置在详情页播放视频时是否静音，true表示静音，false表示非静音
                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)
                    .build()
    }
    override fun onADClicked() {
        adClickListener.invoke()
        val ad = interstitialAd ?: return
        // The click URL is logged only when ext is present; otherwise an empty string is logged.
        AdLogger.forTag(TAG).log("onADClicked : " + if (ad.ext != null) ad.ext["clickUrl"] else "")
    }

    override fun onADClosed() {
        adCloseListener.invoke()
        AdLogger.forTag(TAG).log("onADClosed")
    }

    override fun onADExposure() {
        adExposureListener.invoke()
        AdLogger.forTag(TAG).log("onADExposure")
        when (gdtXc) {
            //gdt_xc 为 0 或 2 时修正广告 View 的 Context
            0, 2 -> {
                //优先处理预加载缓存问题
                cachedAd?.let { ad ->
                    fixNativeViewContext(ad)
                }
                interstitialAd?.let { ad ->
                    fixNativeViewContext(ad)
                }
            }
        }

    }

    override fun onADLeftApplication() {
        AdLogger.forTag(TAG).log("onADLeftApplication")
    }

    override fun onADOpened() {
        AdLogger.forTag(TAG).log("onADOpened")
    }

    override fun onADReceive() {
        /* nothing */
    }

    override fun onNoAD(error: AdError) {
        val msg = String.format(Locale.getDefault(), "onNoAD, error code: %d, error msg: %s",
                error.errorCode, error.errorMsg)
        errorCode = error.errorCode
        errorMsg = "onNoAD, ${error.errorMsg}"
        loadFailedListener.invoke()
        AdLogger.forTag(TAG).log(msg)
    }

    override fun onRenderFail() {
        // Render failures reuse the load-failed listener with the fixed code -404, so callers see
        // them as load failures.
        errorCode = -404
        errorMsg = "onNoAD, onRenderFail"
        loadFailedListener.invoke()
    }


    override fun onRenderSuccess() {
        renderSuccessListener.invoke()
        interstitialAd?.let { ad ->
            if (ad.adPatternType == AdPatternType.NATIVE_VIDEO) {
                ad.setMediaListener(this)
            }
            AdLogger.forTag(TAG).log("onADReceive , eCPM = ${ad.ecpm} , eCPMLevel = ${ad.ecpmLevel}")
        }
        if (showWhenReady) {
            // The container is read again here because render can finish after loadAD.
            val activity = container?.context as? Activity
            if (activity == null) {
                AdLogger.forTag("GdtInterstitialAD").log("container.getContext() is not Activity")
                return
            }
            interstitialAd?.show(activity)
        } else {
            // Kept for a later loadAD; realAd stays null if interstitialAd is null.
            interstitialAd?.let { ad -> realAd = ad }
        }

    }

    override fun onVideoCached() {
        AdLogger.forTag(TAG).log("onVideoCached")
    }

    override fun onVideoComplete() {
        videoCompleteListener.invoke()
        AdLogger.forTag(TAG).log("onVideoComplete")
    }

    override fun onVideoError(error: AdError) {
        AdLogger.forTag(TAG).log("onVideoError, code = ${error.errorCode}, msg = ${error.errorMsg}")
    }

    override fun onVideoInit() {
        // Once video starts initialising, canShowCache is cleared, just as tryShowCachedAd does on
        // a cache hit.
        canShowCache = false
        AdLogger.forTag(TAG).log("onVideoInit")
    }

    override fun onVideoLoading() {
        AdLogger.forTag(TAG).log("onVideoLoading")
    }

    override fun onVideoPageClose() {
        AdLogger.forTag(TAG).log("onVideoPageClose")
    }

    override fun onVideoPageOpen() {
        AdLogger.forTag(TAG).log("onVideoPageOpen")
    }

    override fun onVideoPause() {
        AdLogger.forTag(TAG).log("onVideoPause")
    }

    override fun onVideoReady(duration: Long) {
        AdLogger.forTag(TAG).log("onVideoReady, duration = $duration")
    }

    override fun onVideoStart() {
        AdLogger.forTag(TAG).log("onVideoStart")
    }

}
