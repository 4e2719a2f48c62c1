/*
 * Preloads Baidu self-rendered feed ads. start stores the config and asks a BaiduNativeManager for
 * feed ads; an anonymous listener handles the result. A failure is reported and then retried, and
 * an empty list is retried without a report. A non-empty list warms Glide's cache with each ad's
 * images, hands every response to AdCacheManager, and reports how many arrived.
 */
package ad.feed.baidu

import android.util.Log
import com.baidu.mobads.sdk.api.BaiduNativeManager
import com.baidu.mobads.sdk.api.NativeResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class BaiduFeedAd:AdPreloader() {

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        val showId = contentObj.posid
        // The config's posid serves as the Baidu placement id.
        val manager = BaiduNativeManager(AdViewFactory.app, showId)
        val listener = object : BaiduNativeManager.FeedAdListener {
            override fun onNoAd(code: Int, message: String?) {
                failCode = code
                failMessage = message
                AdConfigManager.reportPreFail(failCode, failMessage, contentObj.posid, contentObj.adtype, contentObj.reportData)
                // onNativeFail delegates here, so both failure callbacks record, report and retry
                // identically.
                retryApply()
            }
            override fun onNativeLoad(list: MutableList<NativeResponse>?) {
                if(list.isNullOrEmpty()){
                    retryApply()
                    return
                }
                preloadAdList(list)
                onPreloadDelay(2)
                available = false
                AdConfigManager.reportPreApplySuccess(list.size, contentObj.posid, contentObj.adtype, contentObj.reportData)
                Log.d(TAG, "百度自渲染返回广告${list.size}条 showId：${contentObj.posid}")
            }
            override fun onVideoDownloadSuccess() {}
            override fun onLpClosed() {}
            override fun onNativeFail(code: Int, message: String?) {
                onNoAd(code, message)
            }
            override fun onVideoDownloadFailed() {}
        }
        manager.loadFeedAd(null, listener)
    }

    private fun preloadAdList(list: List<NativeResponse>){
        for (item in list) {
            // A null imageUrl or multiPicUrls is skipped. preload() fetches without a view, and
            // RESOURCE keeps the decoded image on disk for later display.
            item.imageUrl?.also {url ->
                Glide.with(AdViewFactory.app)
                    .load(url)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .preload()
            }
            item.multiPicUrls?.forEach { url ->
                Glide.with(AdViewFactory.app)
                    .load(url)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .preload()
            }
            // Glide preloads are asynchronous, so the ad may be cached before its images finish
            // downloading.
            AdCacheManager.cacheAd(adConfig, item)
        }

    }

}
