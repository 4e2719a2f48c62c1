/*
 * Requests reward-video ads from the Kuaishou SDK and stores them in AdCacheManager under the
 * current AdConfig. start stores the config and applyId, then loadRewardVideo sends the request.
 * Errors and empty results both record failCode and failMessage, report a pre-fail to
 * AdConfigManager and call retryApply. A non-empty result caches the ads, calls onApplyStart and
 * reports success.
 */
package app.ad.kuaishou

import ad.kuaishou.feed.KsSdkManager
import android.util.Log
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class RewardVideoLoader : AdPreloader() {
    /**
     * 加载广告.
     */
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // The listener reads adConfig for logging, reporting and caching, so it must hold this
        // config before the request is sent.
        adConfig = contentObj

        applyId = contentObj.preapply ?: 0
        loadRewardVideo()
    }

    fun loadRewardVideo() {
        val scene = KsScene.Builder((posId).toLong()).build()
        val loadManager = KsSdkManager.KsLoadManagerHolder.ksLoadManager
        // No ad count is set on this scene. When there is no load manager, the safe call skips the
        // request entirely.
        loadManager?.loadRewardVideoAd(scene, object : KsLoadManager.RewardVideoAdListener {

            override fun onError(code: Int, msg: String?) {
                this@RewardVideoLoader.failCode = code
                this@RewardVideoLoader.failMessage = msg
                Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
                AdConfigManager.reportPreFail(
                    failCode,
                    failMessage,
                    adConfig.posid,
                    adConfig.adtype,
                    adConfig.reportData
                )
                retryApply()
            }

            override fun onRequestResult(requestCount: Int) {}

            override fun onRewardVideoAdLoad(data: List<KsRewardVideoAd?>?) {
                if (data.isNullOrEmpty()) {
                    this@RewardVideoLoader.failCode = -404
                    this@RewardVideoLoader.failMessage = "广告数据为空"
                    AdConfigManager.reportPreFail(
                        failCode,
                        failMessage,
                        adConfig.posid,
                        adConfig.adtype,
                        adConfig.reportData
                    )
                    retryApply()
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                } else {
                    // Null entries are dropped and each remaining ad is cached separately. The
                    // success report below passes 1 whatever the number cached.
                    data.filterNotNull().forEach { AdCacheManager.cacheAd(adConfig, it) }
                    this@RewardVideoLoader.onApplyStart()
                    this@RewardVideoLoader.onPreloadDelay = 2
                    this@RewardVideoLoader.available = false
                    AdConfigManager.reportPreApplySuccess(
                        1,
                        adConfig.posid,
                        adConfig.adtype,
                        adConfig.reportData
                    )
                }
            }

        })

    }
}
