/*
 * Preloads Baidu feed ads for one configured position. start builds a native manager for the
 * posid, requests feed ads, and the listener routes the result. A non-empty batch in which every
 * response has an image URL has its images warmed in Glide's disk cache and each response stored
 * in AdCacheManager; only then is the state set to 2 and success reported. An empty batch goes
 * straight to retryApply, and SDK failures record the code and message, report a failure, and then
 * retry. A batch with any imageless response is reported as a failure and is not retried.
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

class BaiduFeedProxy: AdPreloader() {

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // Stored before loading because cacheImages passes adConfig to AdCacheManager for each
        // response.
        adConfig = contentObj
        val posid = contentObj.posid
        var baiduNativeManager = BaiduNativeManager(AdViewFactory.getApp(), posid)
        baiduNativeManager.loadFeedAd(null, object : BaiduNativeManager.FeedAdListener{
            override fun onNativeFail(nativeErrorCode: Int, message: String?) {
                // Routed through onNoAd so that both SDK failure paths report and retry the same
                // way.
                onNoAd(nativeErrorCode,message)
            }

            override fun onVideoDownloadSuccess() {
            }

            override fun onLpClosed() {
            }

            override fun onNativeLoad(list: MutableList<NativeResponse>?) {
                // A null or empty batch counts as no fill and retries without reporting a failure.
                if (list.isNullOrEmpty()){
                    retryApply()
                    return
                }
                // Only accepted when every response carries an image
                var isSelfRender = list.all {
                    val imageUrl = it.imageUrl
                    !imageUrl.isNullOrEmpty()
                }
                // For example, if three responses arrive and one has an empty imageUrl, the check
                // is false and the whole batch is rejected with -404.
                if (isSelfRender){
                    cacheImages(list)
                    // Responses are cached before the state changes, so they are already in
                    // AdCacheManager once the state reads 2.
                    setAdState(2)
                    setLoading(false)
                    AdConfigManager.reportPreApplySuccess(list.size, contentObj.posid, contentObj.adtype, contentObj.reportData)
                    Log.d(AdPreloader.TAG, "百度自渲染插屏返回广告${list.size}条 showId：${contentObj.posid}")
                }else{
                    setFailCode(-404)
                    setFailMessage("广告格式不正确 , 请勿申请无图或者多图的样式")
                    // Unlike onNoAd, this path does not call retryApply, so a wrongly formatted
                    // position is not requested again.
                    AdConfigManager.reportPreFail(errorCode, failMessage, contentObj.posid, contentObj.adtype, contentObj.reportData)
                }
            }

            override fun onNoAd(code: Int, message: String?) {
                setFailCode(code)
                setFailMessage(message)
                AdConfigManager.reportPreFail(errorCode, failMessage, contentObj.posid, contentObj.adtype, contentObj.reportData)
                retryApply()
            }

            override fun onVideoDownloadFailed() {
            }

        })
    }

    private fun cacheImages(responses: List<NativeResponse>) {
        responses.forEach {
            val imageUrl = it.imageUrl
            if (imageUrl != null){
                Glide.with(AdViewFactory.getApp())
                    .load(imageUrl)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .preload()
            }
            // Extra picture URLs are preloaded as well, even though acceptance only checked the
            // main image.
            val multiPicUrls = it.multiPicUrls
            if (multiPicUrls != null){
                multiPicUrls.forEach { picUrl ->
                    Glide.with(AdViewFactory.getApp())
                        .load(picUrl)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .preload()
                }
            }
            // Each response is cached whether or not any of its URLs were present.
            AdCacheManager.cacheResponse(adConfig, it)
        }
    }

}
