/*
 * Loads a single Kuaishou Draw ad for a position, or reuses one returned by loadCachedAd, and puts
 * its view into a container. create starts the work, and loadAD may run before or after the
 * network ad arrives. When it runs first, it binds the container and records lazyLoad, so
 * onDrawAdLoad adds the view itself. pause and resume read a view from the ad by reflection and
 * pass it to KsDrawHelper.
 */
package ad.kuaishou.feed

import ad.AdView
import android.view.View
import android.view.ViewGroup
import ad.kuaishou.config.AdLoader
import app.ad.support.AdLogger
import com.kwad.sdk.api.KsDrawAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import selviria.ad.AdViewFactory
import selviria.ad.repository.AdConfigManager
import selviria.ad.view.ks.KsDrawHelper

/**
 * 快手 Draw 广告
 */
class KsDrawAdView : AdLoader() {

    /**
     * This is set only in create from loadCachedAd, and it takes precedence over drawAd wherever
     * both are read.
     */
    private var cachedAd: KsDrawAd? = null
    /**
     * This holds the first ad of a successful network load.
     */
    private var drawAd: KsDrawAd? = null
    /**
     * This is true only when loadAD ran before any ad was available, so the load callback must
     * attach the view.
     */
    private var lazyLoad: Boolean = false
    /**
     * This is never reset, so one instance reports exposure at most once even if the SDK calls
     * onAdShow repeatedly.
     */
    private var adShown = false

    /**
     * The method returns this at once, and a network load finishes later through the listener
     * callbacks.
     */
    override fun create(posId: String, sspName: String, index: Int): AdView {
        setSspName(sspName)
        setAdIndex(index)
        setPosId(posId)
        cachedAd = loadCachedAd() as KsDrawAd?
        if (cachedAd != null) {
            bindCachedAd()
        } else {
            // The missing cache is reported only on this branch, right before a network request is
            // made.
            AdConfigManager.reportNoS(sspName, index, adSource, script?.contentObj?.reportData)
            super.create(posId, sspName, index)
            // toLong throws NumberFormatException for a position id that is not numeric.
            val scene = KsScene.Builder(posId.toLong())
                .build()
            // Only one ad is requested, and only ads[0] is used.
            scene.adNum = 1
            // If loadManager returns null, no request is made and neither callback runs.
            KsSdkManager.loadManager()?.loadDrawAd(scene, object : KsLoadManager.DrawAdListener {
                override fun onError(code: Int, msg: String) {
                    setErrorCode(code)
                    setErrorMsg(msg)
                    onLoadFailed()()
                    // 展示失败
                    container?.removeAllViews()
                }

                override fun onDrawAdLoad(ads: MutableList<KsDrawAd>?) {
                    // A null or empty list ends the load as a failure.
                    if (!ads.isNullOrEmpty()) {
                        isLoading = false
                        drawAd = ads[0]
                        onLoaded()()
                        // 是否需要懒加载并显示
                        AdLogger.tag("KSAdDrawAd")
                            .log("onDrawAdLoad mKSAd = $drawAd , lazyLoad = $lazyLoad")
                        // The container was bound earlier by loadAD, which found no ad at that
                        // time.
                        if (lazyLoad) {
                            // 展示广告
                            container?.let { container ->
                                container.removeAllViews()
                                // 展示的时候需要注册事件
                                setInteractionListener(drawAd)
                                container.addView(drawAd?.getDrawView(container.context ?: AdViewFactory.app))
                            }
                        }
                    } else {
                        isLoading = false
                        // A fixed code of -404 marks an empty or null ad list.
                        setErrorCode(-404)
                        setErrorMsg("广告数据为空")
                        onLoadFailed()()
                    }
                }
            })
        }
        return this
    }

    /**
     * With an ad in hand it shows the ad now, and otherwise it defers showing until onDrawAdLoad.
     */
    override fun loadAD(container: ViewGroup, lazyLoad: Boolean) {
        super.loadAD(container, lazyLoad)
        val ad = cachedAd ?: drawAd
        AdLogger.tag("KSAdDrawAd").log("loadAD ad = $ad , lazyLoad = $lazyLoad , status = $status")
        if (ad != null) {
            // Clearing the container first keeps exactly one ad view in it.
            container.removeAllViews()
            // 展示的时候需要注册事件
            setInteractionListener(ad)
            // 添加广告
            container.addView(ad.getDrawView(container.context ?: AdViewFactory.app))
        } else {
            bindContainer(container)
            this.lazyLoad = lazyLoad
        }
    }

    // 广告交互监听器，根据实际需求选择性实现相应的回调接口即可
    private fun setInteractionListener(ksDrawAd: KsDrawAd?) {
        ksDrawAd?.setAdInteractionListener(object : KsDrawAd.AdInteractionListener {
            // 广告点击事件
            override fun onAdClicked() = onAdClick()()

            // 广告展示事件
            override fun onAdShow() {
                // 为了避免重复上报，此处需要添加标记
                if (!adShown) {
                    onAdExposed()()
                    adShown = true
                }
            }

            // 开始播放
            override fun onVideoPlayStart() = Unit

            // 暂停播放
            override fun onVideoPlayPause() = Unit

            // 重新播放
            override fun onVideoPlayResume() = Unit

            // 结束播放
            override fun onVideoPlayEnd() = Unit

            // 播放出错
            override fun onVideoPlayError() = Unit
        })
    }

    /**
     * The ad's declared field named "c" is read reflectively as a View, and nothing happens if it
     * is absent or not a View.
     */
    override fun pause() {
        super.pause()
        val ksAd = cachedAd ?: drawAd
        val ksView = ksAd?.javaClass?.let { clz ->
            val declaredField = clz.getDeclaredField("c")
            declaredField?.run {
                // The field is made accessible so it can be read even when it is not public.
                isAccessible = true
                get(ksAd) as? View
            }
        }
        ksView?.let { KsDrawHelper.pause(it) }
    }

    /**
     * This mirrors pause, passing the same reflected view to KsDrawHelper.resume.
     */
    override fun resume() {
        super.resume()
        val ksAd = cachedAd ?: drawAd
        val ksView = ksAd?.javaClass?.let { clz ->
            val declaredField = clz.getDeclaredField("c")
            declaredField?.run {
                isAccessible = true
                get(ksAd) as? View
            }
        }
        ksView?.let { KsDrawHelper.resume(it) }
    }
}
