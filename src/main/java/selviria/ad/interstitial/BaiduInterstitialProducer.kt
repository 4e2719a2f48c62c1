/*
 * Preloads a classic interstitial ad, which needs an Activity rather than the application context.
 * start takes the preloader's current activity, falling back to the top activity. With neither, it
 * reports code -1 and stops. Otherwise it builds the ad on the main dispatcher and forwards click,
 * dismiss and present events to the listener from setListener. It reports and retries on failure,
 * and signals success when the SDK reports the ad ready.
 */
package selviria.ad.interstitial

import android.app.Activity
import app.ad.support.ViewUtils
import com.baidu.mobads.sdk.api.InterstitialAd
import com.baidu.mobads.sdk.api.InterstitialAdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class BaiduInterstitialProducer : AdPreloader() {
    /**
     * Assigned in the coroutine after loadAd() is called, so it is null until that block has run.
     */
    var ad: InterstitialAd? = null
    /**
     * Events arriving while no listener is set are dropped.
     */
    private var listener: InterstitialAdListener? = null

    override fun start(adConfig: AdConfig) {
        super.start(adConfig)
        val activity: Activity? = currentActivity
        // The preloader's currentActivity wins; the top activity is only a fallback.
        val act: Activity? = activity ?: ViewUtils.getTopActivity()
        if (act == null) {
            failCode = -1
            failMessage = "当前没有可用的activity"
            AdConfigManager.reportPreFail(
                failCode, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData
            )
            // With no activity, the failure is reported but no retry is made.
            return
        }
        contentObj = adConfig
        val adPlaceId = adConfig.posid
        // start returns before the ad is created; both steps run later on the main dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            val interstitialAd = InterstitialAd(act, adPlaceId)
            interstitialAd.setListener(object : InterstitialAdListener {
                override fun onAdClick(interstitialAd: InterstitialAd?) {
                    listener?.onAdClick(interstitialAd)
                }

                override fun onAdDismissed() {
                    listener?.onAdDismissed()
                }

                override fun onAdFailed(message: String?) {
                    // This callback carries no error code, so the fixed value -2 marks an SDK load
                    // failure, kept apart from -1 for a missing activity.
                    failCode = -2
                    failMessage = message
                    AdConfigManager.reportPreFail(
                        failCode, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData
                    )
                    retryApply()
                }

                override fun onAdPresent() {
                    listener?.onAdPresent()
                }

                // Readiness is the only point at which the preloader is told the ad succeeded.
                override fun onAdReady() {
                    onApplySuccess(this@BaiduInterstitialProducer)
                }

            })
            interstitialAd.loadAd()
            ad = interstitialAd
        }
    }

    fun setListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

}
