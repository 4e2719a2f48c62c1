/*
 * Preloads one unified interstitial ad from the GDT SDK for an AdConfig and forwards the SDK's
 * events to listeners supplied by the caller. start stores the config, sets the apply id from
 * preapply and calls loadAd, which replaces any earlier ad object and registers this object as the
 * SDK listener. Ad events go to adListener and video events go to mediaListener. Both listeners
 * stay null until setListeners is called, so events that arrive before then are dropped. Load,
 * render and video failures record the SDK error, report it through AdConfigManager and call
 * retryApply. A render success reports one ad and hands this preloader to AdCacheManager.
 */
package ad.gdt.impl

import app.ad.support.AdLogger
import app.ad.support.ViewUtils
import ad.gdt.video.VideoOptionProvider
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener
import com.qq.e.comm.constants.AdPatternType
import com.qq.e.comm.util.AdError
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import java.util.Locale

class GdtInterstitialImpl : AdPreloader(),UnifiedInterstitialADListener,UnifiedInterstitialMediaListener {

    /**
     * adConfig must be assigned before loadAd because every SDK callback reads it, and a null
     * preapply is passed on as 0.
     */
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        val preapply = contentObj.preapply ?: 0
        setApplyId(preapply)
        loadAd()
    }
    val logTag = GdtInterstitialImpl::class.java.simpleName

    // 插屏2.0广告
    var  interstitialAD : UnifiedInterstitialAD? = null
    var  adListener : UnifiedInterstitialADListener? = null
    var  mediaListener : UnifiedInterstitialMediaListener? = null

    fun setListeners(adListener : UnifiedInterstitialADListener, mediaListener : UnifiedInterstitialMediaListener) {
        this.adListener = adListener
        this.mediaListener = mediaListener
    }

    fun getAd() : UnifiedInterstitialAD? {
        return interstitialAD
    }

    /**
     * Closes and destroys any previous ad before creating the new one, so that only one SDK
     * interstitial is held at a time.
     */
    fun  loadAd(){
        //加载广告
        val interstitialAD = this.interstitialAD
        if(interstitialAD != null){
            interstitialAD.close()
            interstitialAD.destroy()
        }
        this.interstitialAD = null
        // Uses the activity known to the preloader first, then the top activity, and finally the
        // fallback activity.
        val activity = getCurrentActivity() ?: ViewUtils.getTopActivity() ?: getFallbackActivity()
        this.interstitialAD = UnifiedInterstitialAD(activity, getPosId(), this)
        // The video options are set before loadAD so that they apply to this request.
        this.interstitialAD!!.setVideoOption(VideoOptionProvider.videoOption)

        //  加载广告
        this.interstitialAD!!.loadAD();
    }


    override fun onADClicked() {
        adListener?.onADClicked()
    }

    override fun onADClosed() {
        adListener?.onADClosed()
    }

    override fun onADExposure() {
        adListener?.onADExposure()
    }

    override fun onADLeftApplication() {
        adListener?.onADLeftApplication()
    }

    override fun onADOpened() {
        adListener?.onADOpened()
    }

    override fun onADReceive() {

    }

    /**
     * The failure is reported and retried before it is logged, with a message such as "onNoAD,
     * error code: N, error msg: M" built from the stored values.
     */
    override fun onNoAD(error: AdError) {
        super.setFailCode(error.errorCode)
        super.setFailMessage(error.errorMsg)

        AdConfigManager.reportPreFail(getFailCode(),getFailMessage(), adConfig.posid,adConfig.adtype,
            adConfig.reportData)

        retryApply()
        val errorMsg = String.format(
            Locale.getDefault(),
            "onNoAD, error code: %d, error msg: %s", getFailCode(), getFailMessage()
        )
        AdLogger.getLogger(logTag).d(errorMsg)
    }

    override fun onRenderFail() {

        // The SDK gives no AdError for a render failure, so a fixed code of -404 and a fixed
        // message are reported instead.
        super.setFailCode(-404)
        super.setFailMessage("onRenderFail")

        AdConfigManager.reportPreFail(getFailCode(),getFailMessage(), adConfig.posid,adConfig.adtype,
            adConfig.reportData)
        retryApply()
    }

    override fun onRenderSuccess() {

        // Success is reported with a count of 1, because one interstitial yields one ad. If
        // interstitialAD is null, the method returns after reporting, and nothing is cached.
        onPreloadDelay(2);
        setAvailable(false)

        val posid = adConfig.posid
        AdConfigManager.reportPreApplySuccess(1, posid, adConfig.adtype, adConfig.reportData)


        val interstitialAD = this.interstitialAD ?: return
        AdCacheManager.onApplySuccess(adConfig,this)
        // This object is attached as the media listener only for NATIVE_VIDEO ads, so the video
        // callbacks below fire only for those ads.
        if (interstitialAD.adPatternType == AdPatternType.NATIVE_VIDEO) {
            interstitialAD.setMediaListener(this)
        }
        AdLogger.getLogger(logTag).d("onADReceive , eCPM = " + interstitialAD.ecpm + " , eCPMLevel = " + interstitialAD.ecpmLevel
                    + " , preload = " + adConfig.preload + " , preapply = " + adConfig.preapply)
    }

    override fun onVideoCached() {
        adListener?.onVideoCached()
    }

    override fun onVideoComplete() {
        mediaListener?.onVideoComplete()
    }

    override fun onVideoError(error: AdError) {
        super.setFailCode(error.errorCode)
        super.setFailMessage(error.errorMsg)

        AdConfigManager.reportPreFail(getFailCode(),getFailMessage(), adConfig.posid,adConfig.adtype,
            adConfig.reportData)
        retryApply()
        AdLogger.getLogger(logTag).d("onVideoError, code = " + error.errorCode + ", msg = " + error.errorMsg)
    }

    override fun onVideoInit() {
        // The preloader is marked unavailable before the event is forwarded.
        setAvailable(false)

        mediaListener?.onVideoInit()
    }

    override fun onVideoLoading() {
        mediaListener?.onVideoLoading()
    }

    override fun onVideoPageClose() {
        mediaListener?.onVideoPageClose()
    }

    override fun onVideoPageOpen() {
        mediaListener?.onVideoPageOpen()
    }

    override fun onVideoPause() {
        mediaListener?.onVideoPause()
    }

    override fun onVideoReady(videoDuration: Long) {
        mediaListener?.onVideoReady(videoDuration)
    }

    override fun onVideoStart() {
        mediaListener?.onVideoStart()
    }


}
