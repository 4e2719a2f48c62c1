/*
 * Requests up to three self-rendered native ads for one ad position and warms their materials
 * before use: images go into Glide's disk cache, and video ads are cached through the SDK. The
 * listener built in start reads contentObj directly. A load failure or an empty result calls
 * retryApply, while a successful load preloads materials and reports the request. An ad reaches
 * AdCacheManager only in onVideoCached, so only video ads whose video finishes caching are added
 * to the cache here.
 */
package ad.gdt.impl

import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.ads.nativ.VideoPreloadListener
import com.qq.e.comm.constants.AdPatternType
import com.qq.e.comm.util.AdError
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class UnifiedNativePreloader : AdPreloader() {
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        val nativeAdUnifiedListener = object : NativeADUnifiedListener {
            override fun onNoAD(adError: AdError?) {
                failCode = adError?.errorCode
                failMessage = adError?.errorMsg
                AdConfigManager.reportPreFail(
                    failCode,
                    failMessage,
                    contentObj.posid,
                    contentObj.adtype,
                    contentObj.reportData
                )
                retryApply()
            }

            override fun onADLoaded(adList: List<NativeUnifiedADData>?) {
                // Unlike the template preloader, a null or empty list counts as a failure and
                // triggers a retry.
                if (adList.isNullOrEmpty()) {
                    retryApply()
                    return
                }

                preloadMaterials(adList)
                onPreloadDelay(2)
                available = false
                AdConfigManager.reportPreApplySuccess(
                    adList.size,
                    contentObj.posid,
                    contentObj.adtype,
                    contentObj.reportData
                )
                Log.d(TAG, "广点通自渲染返回广告" + adList.size + "条 showId：${contentObj.posid}")
            }
        }

        val nativeUnifiedAD = NativeUnifiedAD(
            AdViewFactory.app,
            contentObj.posid,
            nativeAdUnifiedListener
        )

        nativeUnifiedAD.setVideoPlayPolicy(1)
        nativeUnifiedAD.setVideoADContainerRender(1)
        // The count rule matches the template preloader: null becomes 1 and values above 3 become
        // 3.
        var adCacheCount = contentObj.preload ?: 1
        adCacheCount = if (adCacheCount > 3) 3 else adCacheCount

        nativeUnifiedAD.loadData(adCacheCount)
    }

    fun preloadMaterials(list: List<NativeUnifiedADData>) {
        list.forEach { bean ->
            // 加载大图
            bean.imgList?.forEach {
                // preload() with no size fetches each image at its original size, and RESOURCE
                // keeps the final image on disk so a later load can skip the network.
                Glide.with(AdViewFactory.app)
                    .load(it)
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    )
                    .preload()
            }
            // The single cover image is preloaded at the ad's pictureWidth by pictureHeight, so a
            // later Glide load at those dimensions can hit the same cached resource.
            bean.imgUrl?.let {
                Glide.with(AdViewFactory.app)
                    .load(bean.imgUrl)
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    )
                    .preload(bean.pictureWidth, bean.pictureHeight)
            }

            // 加载视频
            if (bean.adPatternType == AdPatternType.NATIVE_VIDEO) {
                bean.preloadVideo(object : VideoPreloadListener {
                    override fun onVideoCached() {
                        // The ad is handed to AdCacheManager only once its video has been cached.
                        AdCacheManager.onApplySuccess(adConfig, bean)
                        Log.d(TAG, "广点通自渲染 onVideoCached")
                    }

                    override fun onVideoCacheFailed(errorCode: Int, msg: String) {
                    }
                })
            }
        }
    }
}
