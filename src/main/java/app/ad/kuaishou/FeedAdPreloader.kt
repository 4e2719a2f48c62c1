/*
 * Preloads Kuaishou template feed ads for one ad position into the shared ad cache. start caps the
 * ad count, sets the pre-apply id and calls loadFeed with the base-class size. On success the
 * listener caches the ads and reports success; on error it records the error, reports it and calls
 * retryApply.
 */
package app.ad.kuaishou

import android.util.Log
import ad.kuaishou.feed.KsSdkManager
import com.android.sdk.lib.common.util.ScreenUtils
import com.kwad.sdk.api.KsFeedAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import kotlin.math.min

class FeedAdPreloader : AdPreloader() {

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // A missing preload value means one ad, and anything above 3 is cut to 3, so preload 5
        // requests 3.
        var count = contentObj.preload ?: 1
        count = min(count, 3)
        setApplyId(contentObj.preapply ?: 0)
        loadFeed(count, widthDp, heightDp)
    }

    fun loadFeed(number: Int, adWidth: Float, adHeight: Float) {
        val pageScene = KsScene.Builder(posId.toLong()).build()
        pageScene.adNum = number
        // The size is given in dp and converted to pixels before the request.
        pageScene.width = ScreenUtils.dipTopx(adWidth)
        pageScene.height = ScreenUtils.dipTopx(adHeight)
        // If loadManager() returns null, the safe call skips the request and neither listener
        // method runs.
        KsSdkManager.loadManager()?.loadConfigFeedAd(pageScene, object : KsLoadManager.FeedAdListener {
            override fun onFeedAdLoad(adList: List<KsFeedAd>?) {
                if (adList != null && adList.isNotEmpty()) {
                    Log.d(TAG, "快手模板返回广告${adList.size}条 showId：${adConfig.posid}")
                    cacheFeedAds(adList)
                    onPreloadDelay(2)
                    setAvailable(false)
                    AdConfigManager.reportPreApplySuccess(adList.size, adConfig.posid, adConfig.adtype, adConfig.reportData)
                } else {
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                }
            }

            override fun onError(code: Int, msg: String) {
                setFailCode(code)
                setFailMessage(msg)
                Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
                AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData)
                retryApply()
            }
        })
    }


    /**
     * 缓存广告
     */
    fun cacheFeedAds(list: List<KsFeedAd>) {
        list.forEach { feedAd ->
            AdCacheManager.cacheAd(adConfig, feedAd)
        }
    }
}
