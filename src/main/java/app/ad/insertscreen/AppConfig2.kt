/*
 * Preloads one video ad for a configured slot and hands it to the cache manager once it is fully
 * cached. start stores the config and apply id, then requests the ad, and the callbacks read that
 * stored state. When ads arrive, the first item gets a listener and is told to cache. Request,
 * item and cache failures each record failCode and failMessage, report them and retry. An empty
 * result is reported but not retried.
 */
package app.ad.insertscreen

import android.magic.sdk.ad.ADConfig
import android.magic.sdk.ad.ADListenerBase
import android.magic.sdk.ad.ADListenerVideo
import android.magic.sdk.ad.ADLoadListener
import android.magic.sdk.ad.ADSlot
import android.magic.sdk.ad.Consts
import android.magic.sdk.adItems.ADItem
import android.magic.sdk.adItems.ADItemVideo
import android.util.Log
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class AppConfig2 : AdPreloader() {
    /**
     * The config and apply id are set before loadVideoAd, because the load callbacks read adConfig
     * when they report.
     */
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        setAdConfig(contentObj)
        // A null preapply falls back to 0.
        setApplyId( contentObj.preapply?:0)
        loadVideoAd()

    }

    /**
     * 请求视频
     */
    fun loadVideoAd() {
        // The slot is built from posId, an empty second argument and video image mode.
        val adSlot = ADSlot(
            posId,
            "",
            Consts.IMAGE_MODE_VIDEO
        )
        ADConfig.loadAD(adSlot, object : ADLoadListener {
            override fun onError(errCode: Int, msg: String) {
                failCode = errCode
                failMessage = msg

                Log.d(TAG, "请求广告失败 showId：${adConfig.posid} " + failMessage)
                AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype,adConfig.reportData)
                retryApply()

            }

            override fun onNativeExpressAdLoad(ads: List<ADItem>) {
                if (ads.isNotEmpty()) {
                    // Only the first item is used. If it is not an ADItemVideo, itemVideo is null,
                    // so nothing is cached, reported or retried.
                    val itemVideo = ads[0] as? ADItemVideo
                    itemVideo?.setLinsener(object : ADListenerVideo {
                        override fun onDispatch(param: ADListenerBase.DispatchParam) {
                        }

                        override fun onError(errCode: Int, msg: String) {
                            failCode = errCode
                            failMessage = msg
                            Log.d(TAG, "请求广告失败 showId：${adConfig.posid} " + failMessage)
                            AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype,adConfig.reportData)
                            retryApply()
                        }

                        override fun onCacheFail() {
                            // This uses the same -404 code as the empty-result case, so only the
                            // message tells them apart.
                            failCode = -404
                            failMessage = "缓存失败"
                            Log.d(TAG, "缓存激励视频广告失败 showId：${adConfig.posid} " + failMessage)
                            AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype,adConfig.reportData)
                            retryApply()
                        }

                        override fun onCacheSuccess() {
                            // Success counts only when isCached is true. Otherwise this callback
                            // does nothing.
                            if (itemVideo?.isCached == true) {
                                onApplyStart.invoke()
                                onPreloadDelay(2)
                                setAvailable(false)
                                AdConfigManager.reportPreApplySuccess(1, adConfig.posid, adConfig.adtype,adConfig.reportData)
                                itemVideo.let { AdCacheManager.onApplySuccess(adConfig, it) }
                            }
                        }
                    })
                    itemVideo?.cache()
                } else {
                    failCode = -404
                    failMessage = "无广告数据"
                    Log.d(TAG, "请求广告失败 showId：${adConfig.posid} " + failMessage)
                    AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype,adConfig.reportData)
                }
            }

        })
    }
}
