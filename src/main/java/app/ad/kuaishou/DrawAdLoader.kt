/*
 * Requests draw-format ads from the Kuaishou SDK and caches them. start sets the batch size and
 * applyId, then loadDrawAds sends the request. The listener either caches each ad and calls
 * notifyLoaded, retries through retryApply on an empty result, or passes SDK errors to onFail.
 */
package app.ad.kuaishou

import ad.kuaishou.feed.KsSdkManager
import android.util.Log
import com.kwad.sdk.api.KsDrawAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdPreloader

class DrawAdLoader : AdPreloader() {
    /**
     * 加载广告.
     */
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // A missing preload value means one ad, and values above 3 are cut to 3, so preload 5
        // requests 3. A value of 0 or less passes through unchanged.
        val count = contentObj.preload ?: 1
        // 安全检查，不能获得太多广告
        val dataNum=if (count > 3) 3 else count
        applyId = contentObj.preapply ?: 0
        loadDrawAds(dataNum)
    }

    /**
     * 缓存可用的 广告数据.
     */
    fun cacheDrawAds(ksDrawAds: List<KsDrawAd>) {
        for (ksDrawAd in ksDrawAds) {
            cacheDrawAd(ksDrawAd)
        }
    }

    /**
     * 加载广告
     */
    fun loadDrawAds(dataNum: Int) {
        val scene = KsScene.Builder((posId).toLong()).build()
        scene.adNum = dataNum
        val loadManager = KsSdkManager.KsLoadManagerHolder.ksLoadManager
        // When there is no load manager, the safe call skips the request and no listener callback
        // runs.
        loadManager?.loadDrawAd(scene, object : KsLoadManager.DrawAdListener {


            override fun onDrawAdLoad(data: MutableList<KsDrawAd?>?) {
                if (data.isNullOrEmpty()) { // 如果返回的是null或空列表
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                    retryApply()
                } else {
                    cacheDrawAds(data as MutableList<KsDrawAd>)
                    notifyLoaded()
                }
            }

            override fun onError(code: Int, msg: String) {
                this@DrawAdLoader.onFail(code, msg)
            }
        })
    }
}
