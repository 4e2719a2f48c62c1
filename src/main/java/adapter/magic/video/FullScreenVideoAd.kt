/*
 * Wraps the SDK's full-screen video ad in the BaseAdView lifecycle. create either adopts a
 * preloaded video from the ad cache or requests one from the SDK and starts caching it. loadAD
 * later plays whichever video is ready. The two video fields and pendingShow are shared between
 * loadAD and the cache callback, so playback happens at whichever of loadAD or cache completion
 * comes second. SDK listener events are forwarded to the base class callbacks and to the event
 * tracker.
 */
package adapter.magic.video

import ad.AdView
import android.magic.sdk.ad.ADConfig
import android.magic.sdk.ad.ADListenerBase
import android.magic.sdk.ad.ADListenerVideo
import android.magic.sdk.ad.ADLoadListener
import android.magic.sdk.ad.ADSlot
import android.magic.sdk.ad.Consts
import android.magic.sdk.adItems.ADItem
import android.magic.sdk.adItems.ADItemVideo
import android.view.View
import android.view.ViewGroup
import com.android.sdk.loader.AdCaller
import com.android.sdk.loader.ProxyMethodCall
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager
import adapter.magic.report.tracking.AdEventTracker

/**
 * 全屏视频广告控件。
 * 先尝试复用预加载的全屏广告数据，缺失时再触发请求 SDK 拉取广告，
 * 并封装视频缓存、展示与关闭回调的处理。
 */
class FullScreenVideoAd : BaseAdView() {
    /**
     * 已缓存完成、尚未播放的视频广告实例。
     */
    private var pendingVideo: ADItemVideo? = null

    /**
     * 从预加载缓存中取得的视频广告实例。
     */
    private var loadedVideo: ADItemVideo? = null

    /**
     * 缓存完成前是否已被调用播放方法，用于在回调中补触发播放。
     */
    private var pendingShow: Boolean = false

    /**
     * 设置基础参数并尝试检查全屏视频预加载缓存；
     * 若缓存未命中则通过 SDK 请求广告。
     */
    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setAdType(adType)
        setPosId(posId)
        setPreloadEnabled(false)
        // On a preload hit the base create and the SDK request are both skipped, and the ad
        // already counts as cached.
        if (tryLoadFromPreload()) {
            AdConfigManager.reportApplyCache(sspName,adType,source,posId)
            return this
        }
        super.create(posId, sspName, adType)
        val slot = ADSlot(posId, "", Consts.IMAGE_MODE_VIDEO)
        ADConfig.loadAD(slot, object : ADLoadListener {
            override fun onError(code: Int, message: String) {
                errorCode = code
                errorMessage = message
                errorCallback.invoke()
            }

            override fun onNativeExpressAdLoad(ad: List<ADItem>) {
                if (ad.isNotEmpty()) {
                    // Only the first returned item is used, and only if it is a video; any other
                    // first item binds no listener and caches nothing.
                    val video = ad[0] as? ADItemVideo
                    bindVideoListener(video)
                    // Caching starts only after the listener is attached, so onCacheSuccess or
                    // onCacheFail can reach this instance.
                    video?.cache()
                } else {
                    // An empty result is reported as -404, distinct from the 404 used for a cache
                    // failure.
                    errorCode = -404
                    errorMessage = "无广告数据"
                    errorCallback.invoke()
                }
            }
        })
        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(adLayout: ViewGroup, showWhenReady: Boolean) {
        super.loadAD(adLayout, showWhenReady)
        val script = AdConfigManager.getScript(posId, adType)
        // The proxy acts only when its first argument is this instance and its second is a
        // ViewGroup; the load report is sent before the container is bound.
        AdCaller.registerForVideo(this, object : ProxyMethodCall() {
            override fun call(args: Array<out Any>?) {
                val first = args?.get(0)
                val container = args?.get(1) as? ViewGroup
                if (first === this@FullScreenVideoAd && container != null) {
                    // 广告容器就绪后上报装载事件
                    script?.contentObj?.let { adContent ->
                        AdEventTracker.reportLoad(adContent.toAdData(), container,14)
                    }
                    bindContainer(container)
                }
            }
        })
        when {
            // A preloaded video takes priority and gets its listener here, because the preload
            // path never attached one.
            loadedVideo != null -> {
                bindVideoListener(loadedVideo!!)
                loadedVideo?.showFullScreenVideo()
            }

            // A video cached through the SDK path is played once and then cleared, so it cannot be
            // shown twice.
            pendingVideo != null -> {
                pendingVideo?.showFullScreenVideo()
                pendingVideo = null
            }

            else -> {
                // No video is ready yet, so the show request is deferred to onCacheSuccess; with
                // showWhenReady false the video is only cached.
                pendingShow = showWhenReady
            }
        }
    }

    private fun tryLoadFromPreload(): Boolean {
        // The cache is consulted only when this position is configured for preload; a cached
        // object that is not a video counts as a miss and is reported before create falls back to
        // a request.
        if (AdConfigManager.checkIsPreload(posId, adType)) {
            val cached = AdCacheManager.getCachedAd(posId, adType, source, sspId)
            if (cached is ADItemVideo) {
                loadedVideo = cached
                setLoadState(2)
                isCached = true
                isLoading = false
                return true
            } else {
                AdConfigManager.reportNoS(posId, adType, source,script?.contentObj?.reportData)
                reportNoCache()
            }
        }
        return false
    }

    private fun bindVideoListener(video: ADItemVideo?) {
        if (video != null) {
            video.linsener = object : ADListenerVideo {
                override fun onAdClicked(view: View, position: Int) {
                    clickCallback.invoke()
                    AdEventTracker.reportClose(container)
                }

                override fun onAdCClose() {
                    closeCallback.invoke()
                    // 广告关闭上报关闭事件
                    AdEventTracker.reportClose(container)
                }

                override fun onAdCShow(view: View, position: Int) {
                    // 广告展示上报展示事件
                    AdEventTracker.reportShow(container)
                    showCallback.invoke()
                }

                override fun onDispatch(param: ADListenerBase.DispatchParam) {
                    // 不需要处理其它分发事件
                }

                override fun onReward(adItem: ADItemVideo) {
                    // 触发奖励与完成回调
                    rewardCallback.invoke()
                    completeCallback.invoke()
                }

                override fun onCacheFail() {
                    errorCode = 404
                    errorMessage = "缓存失败"
                    errorCallback.invoke()
                }

                override fun onCacheSuccess() {
                    // If the item does not report itself cached, pendingVideo stays unset and
                    // loadAD keeps waiting.
                    if (video.isCached) {
                        pendingVideo = video
                        cacheSuccessCallback.invoke()
                        // For example, loadAD followed by cache success plays the video here,
                        // while cache success followed by loadAD plays it in loadAD.
                        if (pendingShow) {
                            pendingVideo?.showFullScreenVideo()
                            pendingVideo = null
                        }
                    }
                }

                override fun onError(code: Int, message: String) {
                    errorCode = code
                    errorMessage = message
                    errorCallback.invoke()
                }
            }
        }
    }
}
