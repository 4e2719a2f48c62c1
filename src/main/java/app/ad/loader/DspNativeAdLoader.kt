/*
 * Preloads one image ad and caches it as an inflated large-picture view. start records the apply
 * id and then calls loadNativeAd, which requests through a new AdLoader. On success, the listener
 * updates the preloader state, builds a view tagged with the ad, hands it to AdCacheManager and
 * reports success. On failure, it records the error code, reports the failure and calls
 * retryApply. The listener reads applyId, so start should run before any load.
 */
package app.ad.loader

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.dsp.data.ImageAd
import selviria.ad.loader.AdLoader
import selviria.ad.image.ImageLoader
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import app.ad.slot.DspAdSlot
import app.ad.slot.NativeAdLoadListener
import app.ad.support.ResourceUtil

/**
 * 广告预申请器，
 * 专注于做广告的预申请操作
 */
class DspNativeAdLoader : AdPreloader() {
    /**
     * Replaced on every loadNativeAd call, so it always refers to the latest request.
     */
    lateinit var adLoader: AdLoader

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // A missing preapply value is stored as 0.
        setApplyId(contentObj.preapply ?: 0)
        loadNativeAd(1, widthDp, heightDp)
    }

    /**
     * Returns null for a null ad, and the caller then skips caching and reporting.
     */
    private fun createView(ad: ImageAd?): View? {
        var view: View? = null
        if (ad != null) {
            view = LayoutInflater.from(AdViewFactory.getApp()).inflate(ResourceUtil.getLayoutId(
                AdViewFactory.getApp(), "link_ad_large_pic"), null, false)
            val adTitle = view.findViewById<TextView>(ResourceUtil.getId(AdViewFactory.getApp(), "ad_title"))
            val adLargeImg: ImageView = view.findViewById<ImageView>(ResourceUtil.getId(AdViewFactory.getApp(),
                "ad_large_img"))
            adTitle.setText(ad.title)
            // Glide preloads the image URL, and ImageLoader then binds the same URL into the view.
            Glide.with(AdViewFactory.getApp()).load(ad.main_img).preload()
            ImageLoader.load(adLargeImg, ad.main_img)
        }
        return view
    }

    fun loadNativeAd(count: Int, adWidth: Float, adHeight: Float) {
        adLoader = AdLoader(AdViewFactory.getApp())
        adLoader.loadImageAd(
            DspAdSlot(posId), (object : NativeAdLoadListener() {
                override fun onAdLoaded(ad: ImageAd) {
                    onApplyStart()
                    onPreloadDelay(2)
                    setAvailable(false)
                    // Caching and the success report happen only when a view was built; the tag
                    // lets the cached view carry its ad.
                    createView(ad)?.let {
                        it.setTag(ad)
                        AdCacheManager.onApplySuccess(adConfig, it)
                        AdConfigManager.reportPreApplySuccess(1, adConfig.posid, adConfig.adtype, adConfig.reportData)
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    setFailCode(errorCode)
                    failMessage = "DspSdkProducer onError"
                    Log.d(
                        tag,
                        "加载失败 showId：" + adConfig.posid + " " + failMessage
                    )
                    // The failure is reported before retryApply, so each failed attempt produces
                    // its own report.
                    AdConfigManager.reportPreFail(applyId, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData)
                    retryApply()
                }
            }))
    }
}
