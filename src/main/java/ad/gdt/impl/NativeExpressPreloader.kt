/*
 * Requests up to three template-rendered native express ads for one ad position, renders each
 * returned ad, and puts the ads that render into AdCacheManager. start builds the loader with this
 * object as its load listener, so onLoadSuccess or onNoAD runs next. onLoadSuccess hands the list
 * to preloadMaterials, whose per-ad listeners report each render outcome. adConfig must be set in
 * start before those callbacks read it. A failed request, or a batch in which every ad fails to
 * render, ends in retryApply.
 */
package ad.gdt.impl

import android.util.Log
import com.qq.e.ads.nativ.express2.AdEventListener
import com.qq.e.ads.nativ.express2.NativeExpressAD2
import com.qq.e.ads.nativ.express2.NativeExpressADData2
import com.qq.e.ads.nativ.express2.VideoOption2
import com.qq.e.comm.util.AdError
import kotlin.math.roundToInt
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

/**
 * 广点通模板渲染信息流预加载，每次最多请求3个广告
 */
class NativeExpressPreloader : AdPreloader(), NativeExpressAD2.AdLoadListener {
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        val nativeExpressAD = NativeExpressAD2(
            AdViewFactory.app,
            contentObj.posid,
            this
        )
        // widthDp and heightDp are rounded to whole dp because the SDK takes integer sizes.
        nativeExpressAD.setAdSize(widthDp.roundToInt(), heightDp.roundToInt())
        // A missing preload count means one ad, and anything above 3 is cut to 3, so preload 5
        // requests 3 ads and null requests 1.
        var adCacheCount = contentObj.preload ?: 1
        adCacheCount = if (adCacheCount > 3) 3 else adCacheCount

        val option = VideoOption2.Builder()
        // 设置wifi下自动播放
        option.setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.WIFI)
            // 设置开启自动播放时默认静音
            .setAutoPlayMuted(true)
            // 设置加载详情页和中间页后开启播放有声
            .setDetailPageMuted(false)
            .setMaxVideoDuration(0)
            .setMinVideoDuration(0)
        nativeExpressAD.setVideoOption2(option.build())
        nativeExpressAD.loadAd(adCacheCount)
    }

    fun preloadMaterials(list: List<NativeExpressADData2>) {
        // failCount is shared by all listeners in this batch, so a retry waits until every ad has
        // failed. With three ads, two failures do nothing and the third triggers retryApply.
        var failCount = 0
        list.forEach { bean ->

            bean.render()
            bean.setAdEventListener(object : com.qq.e.ads.nativ.express2.AdEventListener {
                override fun onExposed() {
                }

                override fun onClick() {
                }

                override fun onAdClosed() {
                }

                override fun onRenderSuccess() {
                    // 渲染成功，上报并加入缓存
                    AdConfigManager.reportPreRenderSuccess(adConfig.posid, adConfig.adtype, reportData = adConfig.reportData)
                    // Only ads that render successfully are added to the cache.
                    AdCacheManager.onApplySuccess(adConfig, bean)
                }

                override fun onRenderFail() {
                    failCount++
                    failCode = 404
                    failMessage = "GdtTemplateAd onRenderFail"
                    Log.d(TAG, "渲染失败 showId：${adConfig.posid} $failMessage")
                    AdConfigManager.reportPreRenderFail(adConfig.posid, failCode, failMessage, adConfig.adtype, reportData = adConfig.reportData)
                    if (failCount >= list.size) {
                        retryApply()
                    }
                }

            })
        }
    }

    override fun onLoadSuccess(adList: MutableList<NativeExpressADData2>?) {
        // A null or empty result is only logged and returns, and unlike onNoAD it does not call
        // retryApply.
        if (adList.isNullOrEmpty()) {
            Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
            return
        }
        Log.d(TAG, "广点通模板返回广告" + adList.size + "条 showId：${adConfig.posid}")
        preloadMaterials(adList)
        onPreloadDelay(2)
        available = false
        AdConfigManager.reportPreApplySuccess(
            adList.size,
            adConfig.posid,
            adConfig.adtype,
            adConfig.reportData
        )
    }

    override fun onNoAD(adError: AdError?) {
        failCode = adError?.errorCode
        failMessage = adError?.errorMsg
        Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
        AdConfigManager.reportPreFail(
            failCode,
            failMessage,
            adConfig.posid,
            adConfig.adtype,
            adConfig.reportData
        )
        retryApply()
    }

}
