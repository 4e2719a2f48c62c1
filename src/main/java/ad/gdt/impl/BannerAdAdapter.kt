/*
 * Preloads a banner ad so it can be cached, and forwards the SDK's banner events to at most one
 * listener. start creates the view with the current activity, the config's posid and this adapter
 * as the SDK listener, then begins loading. The SDK answers through onADReceive or onNoAD. A
 * received ad is reported, isAvailable is set to false and the adapter is handed to
 * AdCacheManager. A failure is stored, reported, retried and logged.
 */
package ad.gdt.impl

import app.ad.support.AdLogger
import com.android.sdk.lib.common.BaseActivity
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import java.util.Locale

class BannerAdAdapter : AdPreloader(), UnifiedBannerADListener {
    /**
     * banner广告的view
     */
    var bannerView: UnifiedBannerView? = null
        private set
    /**
     * Stays null until setListener is called, and every event callback uses a safe call, so events
     * that arrive earlier are dropped.
     */
    private var listener: UnifiedBannerADListener? = null
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        bannerView = UnifiedBannerView(
            BaseActivity.activity,
            contentObj.posid,
            this
        )
        bannerView?.setRefresh(0)
        bannerView?.loadAD()
    }

    fun setListener(listener: UnifiedBannerADListener) {
        this.listener = listener
    }

    override fun onADClicked() {
        listener?.onADClicked()
    }

    override fun onADCloseOverlay() {
        listener?.onADCloseOverlay()
    }

    override fun onADClosed() {
        listener?.onADClosed()
    }

    override fun onADExposure() {
        listener?.onADExposure()
    }

    override fun onADLeftApplication() {
        listener?.onADLeftApplication()
    }

    override fun onADOpenOverlay() {
        listener?.onADOpenOverlay()
    }

    override fun onADReceive() {
        onPreloadDelay(2)
        isAvailable = false
        AdConfigManager.reportPreApplySuccess(1, adConfig.posid, adConfig.adtype, adConfig.reportData)
        // The adapter is handed to the cache only while a view exists, and the success line is
        // logged only in that case.
        if (bannerView != null) {
            AdCacheManager.onApplySuccess(adConfig, this)
            AdLogger.getLogger(tag).log("onADReceive , posid = ${adConfig.posid} , preload = ${adConfig.preload} , preapply = ${adConfig.preapply}")
        }
    }

    override fun onNoAD(e: AdError?) {
        super.failCode = e?.errorCode
        super.failMessage = e?.errorMsg
        AdConfigManager.reportPreFail(
            failCode,
            failMessage,
            adConfig.posid,
            adConfig.adtype,
            adConfig.reportData
        )
        retryApply()
        // When the error is null, failCode and failMessage are null and the formatter prints them
        // as "null".
        val logText = String.format(
            Locale.getDefault(),
            "onNoAD, error code: %d, error msg: %s",
            failCode,
            failMessage
        )
        AdLogger.getLogger(tag).log(logText)
    }
}
