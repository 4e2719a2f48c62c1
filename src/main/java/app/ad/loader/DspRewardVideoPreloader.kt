/*
 * Preloads a reward video whose slot comes from JSON in the config's assets, parsed with the
 * shared Gson into a ZKAdSlot. Loading goes through DspRewardVideoAdLoader. The ad is held after
 * onAdLoaded and is cached only once onRewardVideoCached fires. Errors record the code and
 * message, report a failure and call retryApply.
 */
package app.ad.loader

import android.util.Log
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.video.RewardVideoAd
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import selviria.ad.zhike.ZKAdSlot
import O0ooOu176O0ooOu141u176.oOooou11aoOooou1ccu11a.OooOOu187OooOOu3dfu187.AdLoadListener
import app.ad.reward.DspRewardVideoAdLoader

/**
 * 广告预申请器，
 * 专注于做广告的预申请操作
 */
class DspRewardVideoPreloader : AdPreloader() {
    lateinit var adLoader: DspRewardVideoAdLoader

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        setAdConfig(contentObj)
        setApplyId(contentObj.preapply ?: 0)
        // Without assets nothing is requested, so this config produces no success, failure or
        // retry.
        if (contentObj?.assets != null) {
            loadRewardVideo()
        }
    }

    fun loadRewardVideo() {
        // 使用zhikeAdSlot对象
        val zhikeAdSlot = AdConfigManager.gson.fromJson(adConfig.assets, ZKAdSlot::class.java)

        adLoader = DspRewardVideoAdLoader(AdViewFactory.getApp())
        // The !! throws if parsing produced null.
        adLoader.load(zhikeAdSlot!!, object : AdLoadListener {
            // Kept between onAdLoaded and onRewardVideoCached; while it is null, the cache step is
            // skipped.
            private var cachedAd: RewardVideoAd? = null

            override fun onAdLoaded(ad: RewardVideoAd?) {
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

            override fun onError(
                errorCode: Int,
                errorMessage: String
            ) {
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
                Log.i(tag, "穿山甲激励视频预加载完成")
                cachedAd?.let { AdCacheManager.onApplySuccess(adConfig, it) }
            }
        })
    }
}
