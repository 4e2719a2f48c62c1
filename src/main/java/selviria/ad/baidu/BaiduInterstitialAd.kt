/*
 * Wraps a Baidu interstitial ad in the AdViewHolder callback contract. create either adopts an ad
 * from a cached producer or starts a fresh load on the main thread. One shared listener forwards
 * SDK events to the holder's callbacks. loadAD then shows whichever ad is already ready, or sets
 * showWhenReady so that onAdReady shows the ad once loading finishes.
 */
package selviria.ad.baidu

import ad.AdView
import android.app.Activity
import android.view.ViewGroup
import app.ad.support.ViewUtils
import app.ad.config.AdViewHolder
import com.baidu.mobads.sdk.api.InterstitialAd
import com.baidu.mobads.sdk.api.InterstitialAdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import selviria.ad.interstitial.BaiduInterstitialProducer
import selviria.ad.repository.AdConfigManager

/**
 * 百度插屏
 */
class BaiduInterstitialAd : AdViewHolder() {

    /**
     * Ad loaded by this holder in create; it is preferred over cachedAd when both are ready.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Ad adopted from a cached producer; it is set only when create found a cache entry and
     * started no fresh load.
     */
    private var cachedAd: InterstitialAd? = null
    //设置是否广告加载成功后直接显示
    private var showWhenReady = false


    /**
     * The fresh ad and the cached producer both use this listener, so they report through the same
     * callbacks.
     */
    private val listener = object : InterstitialAdListener {

        override fun onAdClick(ad: InterstitialAd?) {
            clickCallback.invoke()
        }

        override fun onAdDismissed() {
            dismissCallback.invoke()
        }

        // Error code -2 marks an SDK-reported failure, distinct from the -1 that create sets when
        // no activity is available.
        override fun onAdFailed(message: String?) {
            setErrorCode(-2)
            setErrorMessage(message)
            failCallback.invoke()
        }

        override fun onAdPresent() {
            presentCallback.invoke()
        }

        override fun onAdReady() {
            // showWhenReady is set by loadAD when nothing was ready at that time; the fresh ad
            // wins over the cached one.
            if (showWhenReady) (interstitialAd ?: cachedAd)?.showAd()
            readyCallback.invoke()
        }
    }

    override fun create(posId: String, sspName: String, applyId: Int): AdView {
        setSspName(sspName)
        setApplyId(applyId)
        setPosId(posId)
        setIsLoading(false)
        //获取缓存
        val producer = loadCachedAd<BaiduInterstitialProducer>()
        if (producer != null) {
            producer.setListener(listener)
            cachedAd = producer.getAd()
            AdConfigManager.reportApplyCache(sspName, applyId, getPlacementId(), posId)
        } else {
            AdConfigManager.reportNoS(sspName,applyId, getPlacementId(), getScript()?.contentObj?.reportData)
            prepareLoad()
            super.create(posId, sspName, applyId)
            // Falls back to the top activity when the holder has none; with neither, create fails
            // at once.
            val activity: Activity? = getActivity() ?: ViewUtils.getTopActivity()
            if (activity != null) {
                // The SDK ad is built and loaded on the main thread, and interstitialAd stays null
                // until this block runs, so an earlier loadAD only sets showWhenReady.
                GlobalScope.launch(Dispatchers.Main) {
                    val ad = InterstitialAd(activity, posId)
                    ad.setListener(listener)
                    ad.loadAd()
                    interstitialAd = ad
                }
            } else {
                setErrorCode(-1)
                setErrorMessage("当前没有可用的activity")
                failCallback.invoke()
            }
        }
        return this
    }

    override fun destroy() {
        super.destroy()
        interstitialAd?.destroy()
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(parent: ViewGroup, showWhenReady: Boolean) {
        super.loadAD(parent, showWhenReady)
        // Example: if the fresh ad is still loading and the cached ad is ready, the cached one is
        // shown; if neither is ready, showing is left to onAdReady.
        val readyAd = if (interstitialAd?.isAdReady == true) {
            interstitialAd
        } else if (cachedAd?.isAdReady == true) {
            cachedAd
        } else null
        if (readyAd != null) {
            readyAd.showAd()
        } else {
            this.showWhenReady = true
        }
    }

}
