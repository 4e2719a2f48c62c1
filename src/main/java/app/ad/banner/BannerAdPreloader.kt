/*
 * Preloads interaction express ads through the bytedance openadsdk SDK and hands each successfully
 * rendered ad to AdCacheManager. start reads the config, then loadAd requests ads and renderAds
 * binds a listener to each ad before rendering it. Load errors and render failures are reported
 * and then call the inherited retryApply. Show, click and dismiss callbacks are forwarded to an
 * InteractionExpressAdView.AdInteractionListener, which is looked up when the callback fires. That
 * listener is stored as a tag on the ad's express view under the "adview_ad_listener" resource id.
 */
package app.ad.banner

import android.util.Log
import android.view.View
import app.ad.express.AdManagerHolder
import app.ad.express.InteractionExpressAdView
import app.ad.support.ResourceHelper
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class BannerAdPreloader : AdPreloader() {

    /**
     * Assigned only in start, when a manager exists, so calling loadAd before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ttAdNative: TTAdNative

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // A null count becomes 1 and anything above 3 is capped, so 5 gives 3; zero or negative
        // values pass through unchanged.
        var preload = contentObj.preload ?: 1
        if (preload > 3) {
            preload = 3
        }
        applyId = contentObj.preapply ?: 0
        // With no manager nothing is requested and ttAdNative stays unassigned.
        if (null != AdManagerHolder.getTtAdManager()) {
            ttAdNative = AdManagerHolder.getTtAdManager()!!.createAdNative(AdViewFactory.app)
            loadAd(preload, widthDp, heightDp)
        }
    }

    fun loadAd(preload: Int, width: Float, height: Float) {
        val adSlot = AdSlot.Builder()
            .setCodeId(posId)
            .setSupportDeepLink(true)
            .setAdCount(preload)
            .setExpressViewAcceptedSize(width, height)
            .setImageAcceptedSize(640, 320)
            .build()
        // The ad count and the accepted size come straight from the caller's arguments.
        ttAdNative.loadInteractionExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String) {
                failCode = code
                failMessage = message
                Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
                AdConfigManager.reportPreFail(
                    failCode, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData
                )
                // A load error is reported before the retry is started.
                retryApply()
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                // A null or empty list returns without reporting or retrying.
                if (ads.isNullOrEmpty()) {
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                    return
                }
                Log.d(TAG, "穿山甲插屏返回广告${ads.size}条 showId：${adConfig.posid}")
                // Rendering is started before success is reported; each ad reports its render
                // result separately.
                renderAds(ads)
                onPreloadDelay(2)
                isAvailable = false
                AdConfigManager.reportPreApplySuccess(
                    ads.size, adConfig.posid, adConfig.adtype, adConfig.reportData
                )
            }

        })
    }

    fun bindInteractionListener(ad: TTNativeExpressAd?) {
        ad?.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
            override fun onAdClicked(view: View, type: Int) {
                // Only the click forward is guarded; a missing tag or a wrong type makes the as?
                // cast yield null, so nothing is called.
                try {
                    (ad.expressAdView?.getTag(
                        ResourceHelper.getResId(
                            AdViewFactory.app, "adview_ad_listener"
                        )
                    ) as? InteractionExpressAdView.AdInteractionListener)?.onAdClicked(
                        view, type
                    )
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }

            }

            override fun onAdDismiss() {
                (ad.expressAdView?.getTag(
                    ResourceHelper.getResId(
                        AdViewFactory.app, "adview_ad_listener"
                    )
                ) as? InteractionExpressAdView.AdInteractionListener)?.onAdClose()
            }

            override fun onAdShow(view: View, type: Int) {
                (ad.expressAdView?.getTag(
                    ResourceHelper.getResId(
                        AdViewFactory.app, "adview_ad_listener"
                    )
                ) as? InteractionExpressAdView.AdInteractionListener)?.onAdShow(
                    view, type
                )
            }

            // This runs once per ad, so three failing ads call retryApply three times.
            override fun onRenderFail(view: View, msg: String, code: Int) {
                failCode = code
                failMessage = msg
                Log.d(TAG, "渲染失败 showId：${adConfig.posid} $msg")
                AdConfigManager.reportPreRenderFail(
                    adConfig.posid,
                    failCode,
                    failMessage,
                    adConfig.adtype,
                    adConfig.reportData
                )
                retryApply()
            }

            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                AdConfigManager.reportPreRenderSuccess(
                    adConfig.posid, adConfig.adtype, adConfig.reportData
                )
                // Only ads that rendered reach the cache.
                AdCacheManager.onApplySuccess(adConfig, ad)
            }
        })
        if (ad != null && ad.interactionType != 4) {
        }
    }

    fun renderAds(ads: List<TTNativeExpressAd>) {
        ads.forEach {
            // The listener is bound before render() so the render callbacks reach it.
            bindInteractionListener(it)
            it.render()
        }
    }
}
