/*
 * Shows a Kuaishou interstitial ad for a slot, using either an ad found in the cache or one
 * requested from the Kuaishou SDK during create. create checks the cache first; on a miss it
 * reports it, runs the base create and starts an asynchronous load whose result is stored in
 * loadedAd. loadAD saves the container's Activity and shows whichever ad is ready, preferring the
 * cached one; if none is ready it stores showAD in pendingShow so the load callback can show the
 * ad when it arrives. Each shown ad gets a listener that forwards SDK events to the base class
 * callbacks, and destroy dismisses any dialog held by either ad.
 */
package ad.kuaishou.feed

import ad.AdView
import adcore.sdk.base.BaseAdView
import ad.kuaishou.feed.KsSdkManager
import app.ad.support.AdLogger
import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import com.kwad.sdk.api.KsInterstitialAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsVideoPlayConfig
import selviria.ad.repository.AdConfigManager

class KuaishouInterstitialAdapter : BaseAdView() {
    /**
     * Ad taken from the cache in create; when it is set, no SDK load is started.
     */
    private var cachedAd: KsInterstitialAd? = null
    private var loadedAd: KsInterstitialAd? = null
    /**
     * Set by loadAD when a show is requested before any ad is ready, and read by the load
     * callback.
     */
    private var pendingShow: Boolean = false
    private var activity: Activity? = null // 保存Activity引用

    override fun create(posId: String, sspName: String, index: Int): AdView {
        trackSspName(sspName)
        trackIndex(index)
        trackPosId(posId)

        cachedAd = loadCachedAd() as KsInterstitialAd?
        if (cachedAd != null) {
            onCacheHit()
            showCached()
        } else {
            AdConfigManager.reportNoS(sspName, index, requestType(), currentScript()?.contentObj?.reportData)

            super.create(posId, sspName, index)

            // 如果没有缓存的广告，尝试实时加载
            val kuaishouPosId = posId.toLong()
            val adScene = KsScene.Builder(kuaishouPosId).build()
            // If the load manager is null, nothing is requested and none of the callbacks below
            // ever fire.
            val loadManager = KsSdkManager.loadManager()
            loadManager?.loadInterstitialAd(adScene, object : KsLoadManager.InterstitialAdListener {
                override fun onError(code: Int, errorMsg: String?) {
                    setErrorCode(code)
                    setErrorMessage(errorMsg)
                    errorCallback()
                }

                override fun onRequestResult(adNumber: Int) {
                }

                override fun onInterstitialAdLoad(adList: List<KsInterstitialAd>?) {
                    if (adList.isNullOrEmpty()) {
                        // A null or empty list is reported as error -404 instead of a load.
                        setErrorCode(-404)
                        setErrorMessage("广告数据为空")
                        errorCallback()
                        return
                    }
                    loadCallback()
                    // Only the first ad is kept, and any others in the list are ignored.
                    val ad = adList[0]
                    loadedAd = ad
                    // Handles the case where loadAD ran before the load finished; if loadAD runs
                    // later, it shows loadedAd itself.
                    if (pendingShow) {
                        showAd(ad)
                    }
                }
            })
        }
        return this
    }


    override fun destroy() {
        super.destroy()

        cachedAd?.let { ad ->
            kotlin.runCatching {
                // Reads the ad's declared field named d by reflection and dismisses it if it is a
                // Dialog; runCatching swallows any failure, such as the field being absent.
                val dField = ad.javaClass.getDeclaredField("d")
                dField.isAccessible = true
                val dialog = dField.get(ad)
                AdLogger.withTag("KsInterstitialAdReal").log("预加载的广告destroy d = $dialog")
                if (dialog is Dialog) {
                    dialog.dismiss()
                }
            }
        }

        loadedAd?.let { ad ->
            kotlin.runCatching {
                val dField = ad.javaClass.getDeclaredField("d")
                dField.isAccessible = true
                val dialog = dField.get(ad)
                AdLogger.withTag("KsInterstitialAdReal").log("实时加载的广告destroy d = $dialog")
                if (dialog is Dialog) {
                    dialog.dismiss()
                }
            }
        }
    }

    override fun loadAD(container: ViewGroup, showAD: Boolean) {
        super.loadAD(container, showAD)
        // 保存Activity引用
        activity = container.context as? Activity
        
        // 优先使用缓存的广告，如果没有则使用实时加载的广告
        val adToShow = cachedAd ?: loadedAd
        // The cached ad wins over loadedAd, and showAD is not checked when an ad is ready, so an
        // ad is shown even when showAD is false.
        if (adToShow != null) {
            showAd(adToShow)
        } else {
            pendingShow = showAD
        }
    }

    private fun showAd(ad: KsInterstitialAd?): Boolean {
        bindInteractionListener(ad)
        // Prefers the Activity saved by loadAD and falls back to BaseActivity.context; returns
        // false only when neither exists, and true even when ad is null.
        val activity =
            this.activity ?: BaseActivity.context
        activity?.let {
            val videoPlayConfig = KsVideoPlayConfig.Builder().build()
            ad?.showInterstitialAd(it, videoPlayConfig)
            return true
        } ?: run {
            return false
        }
    }

    /**
     * Forwards clicks, shows, closes and video errors to the base callbacks, while skip, video
     * start and video end are only logged.
     */
    private fun bindInteractionListener(interstitialAd: KsInterstitialAd?) {
        interstitialAd?.setAdInteractionListener(object : KsInterstitialAd.AdInteractionListener {
            override fun onAdClicked() {
                adClickCallback()
                AdLogger.withTag("KsInterstitialAdReal").log("onAdClicked")
            }

            override fun onAdShow() {
                showCallback()
                AdLogger.withTag("KsInterstitialAdReal").log("onAdShow")
            }

            override fun onSkippedAd() {
                AdLogger.withTag("KsInterstitialAdReal").log("onSkippedAd")
            }

            override fun onAdClosed() {
                AdLogger.withTag("KsInterstitialAdReal").log("onAdClosed")
                // closeCallback is reached from both onAdClosed and onPageDismiss.
                closeCallback()
            }

            override fun onPageDismiss() {
                AdLogger.withTag("KsInterstitialAdReal").log("onPageDismiss")
                closeCallback()
            }

            override fun onVideoPlayError(code: Int, extra: Int) {
                setErrorCode(code)
                // The extra code is passed on as its decimal text, which becomes the error
                // message.
                setErrorMessage("$extra")
                errorCallback()
                AdLogger.withTag("KsInterstitialAdReal").log("onVideoPlayError")
            }

            override fun onVideoPlayStart() {
                AdLogger.withTag("KsInterstitialAdReal").log("onVideoPlayStart")
            }

            override fun onVideoPlayEnd() {
                AdLogger.withTag("KsInterstitialAdReal").log("onVideoPlayEnd")
            }
        })
    }
}
