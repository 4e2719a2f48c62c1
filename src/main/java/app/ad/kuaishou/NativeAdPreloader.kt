/*
 * Preloads Kuaishou self-rendered native ads for one ad position, warming their images with Glide
 * before caching each ad. start builds and sends the request itself. On success it caches the ads,
 * calls onPreloadDelay(2) and setAvailable(false) and reports the count; an error or an empty list
 * leads to retryApply.
 */
package app.ad.kuaishou

import android.util.Log
import ad.kuaishou.feed.KsSdkManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsNativeAd
import com.kwad.sdk.api.KsScene
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager
import kotlin.math.min

class NativeAdPreloader : AdPreloader() {
    /**
     * 开始加载
     */
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        setAdConfig(contentObj)
        // This local posId, taken from the config, shadows the base-class posId for the scene
        // built below.
        val posId = contentObj.posid
        var count = contentObj.preload ?: 1
        count = min(count, 3)
        val pageScene = KsScene.Builder(posId.toLong()).build()
        pageScene.adNum = count
        // Width and height go to the scene as the dp values truncated to Int, with no pixel
        // conversion.
        pageScene.width = widthDp.toInt()
        pageScene.height = heightDp.toInt()
        KsSdkManager.loadManager()?.loadNativeAd(pageScene, object : KsLoadManager.NativeAdListener {
            override fun onNativeAdLoad(list: MutableList<KsNativeAd>?) {
                if (!list.isNullOrEmpty()) {
                    cacheNativeAds(list)
                    onPreloadDelay(2)
                    setAvailable(false)
                    AdConfigManager.reportPreApplySuccess(list.size, contentObj.posid, contentObj.adtype, contentObj.reportData)
                    Log.d(TAG, "快手自渲染返回广告${list.size}条 showId：${contentObj.posid}")
                } else {
                    // An empty or null list is not reported; it goes straight to retryApply.
                    retryApply()
                }
            }

            override fun onError(code: Int, msg: String) {
                setFailCode(code)
                setFailMessage(msg)
                AdConfigManager.reportPreFail(failCode, failMessage, contentObj.posid, contentObj.adtype, contentObj.reportData)
                retryApply()
            }
        })

    }

    fun cacheNativeAds(list: MutableList<KsNativeAd>) {
        list.forEach { ad ->
            ad.imageList?.forEach {
                // Each image preload runs asynchronously into Glide's cache at the image's own
                // size. The ad is cached right after without waiting, and a null imageList simply
                // skips this step.
                Glide.with(AdViewFactory.app)
                    .load(it.imageUrl)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .preload(it.width, it.height)

            }
            AdCacheManager.cacheAd(adConfig, ad)
        }
    }
}
