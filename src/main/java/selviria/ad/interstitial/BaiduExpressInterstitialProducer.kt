/*
 * Preloads an express interstitial ad for the placement id held in an AdConfig. start builds the
 * SDK ad on the main dispatcher and attaches an inner listener that turns SDK callbacks into
 * preloader outcomes. On a failure or no-fill, it records the code and message, reports the
 * preload failure through AdConfigManager and calls retryApply. A successful video download passes
 * this producer to onApplySuccess. Exposure, click, close and landing-page events go to whatever
 * listener setListener stored.
 */
package selviria.ad.interstitial

import app.ad.support.AdLogger
import com.baidu.mobads.sdk.api.ExpressInterstitialAd
import com.baidu.mobads.sdk.api.ExpressInterstitialListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

/**
 * 插屏广告
 */
class BaiduExpressInterstitialProducer : AdPreloader() {
    /**
     * Set inside the coroutine only after load() has been called, so it stays null until the main
     * dispatcher runs that block; each start call replaces it.
     */
    var ad: ExpressInterstitialAd? = null
    /**
     * Optional: with no listener set, the safe calls drop display events.
     */
    private var listener: ExpressInterstitialListener? = null

    override fun start(adConfig: AdConfig) {
        super.start(adConfig)
        contentObj = adConfig
        val adPlaceId = adConfig.posid
        // Construction and loading happen later on the main dispatcher, so start returns before
        // any ad object exists.
        GlobalScope.launch(Dispatchers.Main) {
            val expressAd = ExpressInterstitialAd(AdViewFactory.getApp(), adPlaceId)
            expressAd.setLoadListener(object : ExpressInterstitialListener {
                override fun onADExposed() {
                    listener?.onADExposed()
                }

                override fun onADExposureFailed() {
                    listener?.onADExposureFailed()
                }

                // Loading is only logged here; readiness is signalled from onVideoDownloadSuccess,
                // once the material is cached.
                override fun onADLoaded() {
                    AdLogger.tag("BaiduExpressInterstitialAd")
                        .log("BaiduExpressInterAdProducer onADLoaded")
                }

                override fun onAdClick() {
                    listener?.onAdClick()
                }

                override fun onAdClose() {
                    listener?.onAdClose()
                }

                // Failure and no-fill take the same path: store the code and message, report them
                // with this config's posid, adtype and reportData, then retry.
                override fun onAdFailed(errCode: Int, message: String?) {
                    failCode = errCode
                    failMessage = message
                    AdConfigManager.reportPreFail(
                        failCode,
                        failMessage,
                        adConfig.posid,
                        adConfig.adtype,
                        adConfig.reportData
                    )
                    retryApply()
                }

                override fun onLpClosed() {
                    listener?.onLpClosed()
                }

                override fun onNoAd(errCode: Int, message: String?) {
                    failCode = errCode
                    failMessage = message
                    AdConfigManager.reportPreFail(
                        failCode,
                        failMessage,
                        adConfig.posid,
                        adConfig.adtype,
                        adConfig.reportData
                    )
                    retryApply()
                }

                override fun onVideoDownloadFailed() {
                    // A failed material download goes through onAdFailed with code -404, so it is
                    // reported and retried like any other load failure.
                    onAdFailed(-404, "广告物料缓存失败")
                }

                override fun onVideoDownloadSuccess() {
                    AdLogger.tag("BaiduExpressInterstitialAd")
                        .log("BaiduExpressInterAdProducer onVideoDownloadSuccess")
                    // The only success signal for this producer.
                    onApplySuccess(this@BaiduExpressInterstitialProducer)
                }
            })
            expressAd.load()
            ad = expressAd
        }

    }

    fun setListener(listener: ExpressInterstitialListener) {
        this.listener = listener
    }

}
