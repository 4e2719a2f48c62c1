/*
 * Preloads a reward video for the configured slot and caches it in two stages. onAdLoaded keeps
 * the returned ad inside the listener, updates the preloader state and reports success. The ad
 * reaches AdCacheManager only when onRewardVideoCached fires later. Errors record the code and
 * message, report a failure and call retryApply.
 */
package app.ad.loader

import android.util.Log
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.loader.AdLoader
import selviria.ad.loader.RewardVideoAdData
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import app.ad.slot.DspAdSlot
import app.ad.slot.RewardVideoLoadListener

/**
 * 广告预申请器，
 * 专注于做广告的预申请操作
 */
class DspRewardVideoLoader : AdPreloader() {
    lateinit var rewardAdLoader: AdLoader

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // The config is set before loading because the listener reads adConfig for every report.
        setAdConfig(contentObj)
        setApplyId(contentObj.preapply ?: 0)
        loadRewardVideo()
    }

    fun loadRewardVideo() {
        val adSlot = DspAdSlot(posId)
        rewardAdLoader = AdLoader(AdViewFactory.getApp())
        rewardAdLoader.loadRewardAd(
            adSlot, object : RewardVideoLoadListener() {
                // Holds the ad between the load callback and the cached callback; it stays null
                // after a null load, and the cache step then does nothing.
                private var cachedAd: RewardVideoAdData? = null

                override fun onAdLoaded(ad: RewardVideoAdData?) {
                    if (ad != null) {
                        cachedAd = ad
                        onApplyStart.invoke()
                        onPreloadDelay(2)
                        setAvailable(false)
                        AdConfigManager.reportPreApplySuccess(1, adConfig.posid, adConfig.adtype, adConfig.reportData)
                    } else {
                        Log.d(
                            tag,
                            "请求广告为空 showId：" + adConfig.posid
                        )
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    setFailCode(errorCode)
                    failMessage = errorMessage
                    Log.d(
                        tag,
                        "请求广告失败 showId：" + adConfig.posid + " " + failMessage
                    )
                    AdConfigManager.reportPreFail(applyId, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData)
                    retryApply()
                }

                override fun onRewardVideoCached() {
                    Log.i(tag, "Dsp激励视频预加载完成")
                    cachedAd?.let { AdCacheManager.onApplySuccess(adConfig, it) }
                }
            })
    }
}
