/*
 * Preloads Kuaishou interstitial ads for one ad position and puts each returned ad into the shared
 * ad cache. start caps the count and sets the pre-apply id before loadInterstitialAd sends the
 * request. A filled list ends in onPreloadSuccess, and an error or empty result ends in onFail.
 */
package app.ad.kuaishou

import android.util.Log
import ad.kuaishou.feed.KsSdkManager
import com.kwad.sdk.api.KsInterstitialAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import kotlin.math.min

class InterstitialAdPreloader : AdPreloader() {

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        var count = contentObj.preload ?: 1
        // A null preload gives 1, and values over 3 become 3.
        count = min(count, 3)
        setApplyId(contentObj.preapply ?: 0)
        loadInterstitialAd(count)
    }


    fun loadInterstitialAd(number: Int) {
        val pageScene = KsScene.Builder(posId.toLong()).build()
        pageScene.adNum = number //请求广告的数量
        KsSdkManager.loadManager()?.loadInterstitialAd(pageScene, object : KsLoadManager.InterstitialAdListener {
            override fun onError(code: Int, msg: String) {
            setFailCode(code)
            setFailMessage(msg)
            Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
            onFail(failCode, failMessage)
            }

            // The request result code is ignored; only the load and error callbacks change state.
            override fun onRequestResult(code: Int) {

            }

            override fun onInterstitialAdLoad(list: MutableList<KsInterstitialAd>?) {
                if (list != null && list.isNotEmpty()) {
                    Log.d(TAG, "快手插屏返回广告${list.size}条 showId：${adConfig.posid}")
                    cacheInterstitialAds(list)
                    onPreloadSuccess()
                } else {
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                    // An empty or null list is treated as a failure with code -404, so it reaches
                    // onFail the same way an SDK error does.
                    setFailCode(-404)
                    setFailMessage("广告数据为空")
                    onFail(failCode, failMessage)
                }
            }

        })
    }


    fun cacheInterstitialAds(list: MutableList<KsInterstitialAd>) {
        list.forEach { it->
            AdCacheManager.cacheAd(adConfig, it)
   }
    }

}
