/*
 * Preloads up to three native ads in one request and hands each returned ad to the base class.
 * start stores the config and caps the requested count. It creates a GMUnifiedNativeAd bound to
 * the current Activity or to the application object, builds a slot with partner options and the ad
 * size, and then loads. On success every ad is added through addAd before finishLoad is called. An
 * empty list or an SDK error goes to onFail instead.
 */
package app.ad.interstitial

import app.ad.mapper.AdSlotConfigs
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAdLoadCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdPreloader

/**
 * 模板比较特殊，不需要判断configLoadSuccess
 */
class NativeAdProducer : AdPreloader() {

    lateinit var mTTAdNative: GMUnifiedNativeAd
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        // 预加载数量最多为3个，未配置时为1个
        val preload = contentObj.preload ?: 1
        // Caps only the upper end: preload 5 gives 3, 2 gives 2, and null gives 1. Zero or
        // negative values pass through unchanged.
        val adCount = if (preload > 3) {
            3
        } else {
            preload
        }
        mTTAdNative = GMUnifiedNativeAd(
            getCurrentActivity() ?: AdViewFactory.app,
            posId
        )

        // 优量汇广告设置项
        val gdtOption = AdSlotConfigs.getGdtOption()

        // 百度广告设置项
        val baiduOption = AdSlotConfigs.getBaiduOption()
        val adSlot: GMAdSlotNative =
            GMAdSlotNative.Builder()
                .setGMAdSlotBaiduOption(baiduOption)
                .setGMAdSlotGDTOption(gdtOption)
                .setAdmobNativeAdOptions(GMAdOptionUtil.getAdmobNativeAdOptions())  // admob
                .setAdStyleType(1)
                .setMuted(false)
                .setImageAdSize(widthDp.toInt(), heightDp.toInt())
                .setAdCount(adCount)
                .build()
        mTTAdNative.loadAd(
            adSlot,
            object : GMNativeAdLoadCallback {
                override fun onAdLoaded(ads: List<GMNativeAd>) {
                    // An empty list counts as a failure with code -404, and the return skips
                    // finishLoad.
                    if (ads.isEmpty()) {
                        onFail(-404, "预加载无广告")
                        return
                    }
                    //缓存广告
                    cacheAds(ads)
                    finishLoad()
                }

                override fun onAdLoadedFail(adError: AdError) {
                    onFail(adError.code, adError.message ?: "")
                }
            })
    }

    fun cacheAds(list: List<GMNativeAd>) {
        list.forEach { addAd(it) }
    }
}
