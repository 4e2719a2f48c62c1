/*
 * Preloads template ads through the TTAdNative SDK and caches them after they render. start caps
 * the request count at 3, creates adNative and calls loadAd. Each returned ad gets an interaction
 * listener before render() is called on it. A successful render stores a TemplateAdHolder through
 * AdCacheManager, and request or render failures record failCode and failMessage, report them and
 * call retryApply.
 */
package app.ad.banner

import android.util.Log
import android.view.View
import app.ad.express.AdManagerHolder
import app.ad.express.ExpressAdProxy
import app.ad.support.AdLoader
import app.ad.support.ResourceIds
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class NativeTemplateAd : AdPreloader() {

    /**
     * Assigned only in start, and only when ttAdManager is non-null; calling loadAd before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adNative: TTAdNative

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)

        // 宽高被读取但未使用
        contentObj.width?.toInt()
        contentObj.height?.toInt()

        // Example: a null preload gives 1, and a preload of 5 is lowered to 3.
        var count = contentObj.preload ?: 1
        // 最多请求3条
        if (count > 3) {
            count = 3
        }

        // A null preapply becomes 0.
        applyId = contentObj.preapply ?: 0

        // When ttAdManager is null, no request is made and nothing reports or retries.
        AdManagerHolder.instance.ttAdManager?.let { ttAdManager ->
            //创建TTAdNative对象,用于调用广告请求接口
            adNative = ttAdManager.createAdNative(AdViewFactory.app)

            //加载广告组件
            loadAd(count, widthDp, heightDp)
        }
    }

    fun loadAd(count: Int, widthDp: Float, heightDp: Float) {
        //创建广告请求参数AdSlot
        val adSlot: AdSlot = AdSlot.Builder()
            .setCodeId(posId) //广告位id
            .setSupportDeepLink(true)
            .setAdCount(count) // 请求广告数量，最多3条
            .setExpressViewAcceptedSize(widthDp, heightDp) // 期望模板广告view的size,单位dp
            .setImageAcceptedSize(640, 320) // 期望广告图片的大小
            .build()

        //请求广告，加载到广告后进行渲染
        adNative.loadNativeExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            //请求广告失败
            override fun onError(code: Int, message: String) {
                // The inherited failure fields are set first so the log, the report and retryApply
                // all see this error.
                failCode = code
                failMessage = message
                Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
                AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData)
                retryApply()
            }

            //广告请求到位
            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                // A null or empty list only logs and returns, with no report, delay, availability
                // change or retry.
                if (ads.isNullOrEmpty()) {
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                    return
                }

                Log.d(TAG, "穿山甲模板返回广告${ads.size}条 showId：${adConfig.posid}")

                //渲染广告并加入缓存
                renderAds(ads)

                // renderAds only starts rendering; each ad's outcome arrives later through the
                // listener bound in bindInteraction.
                onPreloadDelay(2)

                available = false

                AdConfigManager.reportPreApplySuccess(ads.size, adConfig.posid, adConfig.adtype, adConfig.reportData)
            }
        })
    }

    //绑定Ad监听
    fun bindInteraction(ttNativeExpressAd: TTNativeExpressAd?) {
        //设置广告交互监听
        ttNativeExpressAd?.setExpressInteractionListener(object :
            TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View, type: Int) {
                try {
                    // The listener is read from the view tag keyed by the resource named
                    // adview_ad_listener; as? yields null for a missing or foreign tag, so the
                    // click is dropped, and lookup exceptions are only logged.
                    val listener = view.getTag(ResourceIds.getResId(AdViewFactory.app, "adview_ad_listener")) as? ExpressAdProxy.AdInteractionListener
                    listener?.onAdClicked(view,type)
                }catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }

            override fun onAdShow(view: View, type: Int) {
                // Unlike the click path, this lookup has no try, so an exception here propagates.
                val listener = view.getTag(ResourceIds.getResId(AdViewFactory.app, "adview_ad_listener")) as? ExpressAdProxy.AdInteractionListener
                listener?.onAdShow(view,type, ttNativeExpressAd)
            }

            override fun onRenderFail(view: View, msg: String, code: Int) {
                failCode = code
                failMessage = msg
                Log.d(TAG, "渲染失败 showId：${adConfig.posid} $msg")
                AdConfigManager.reportPreRenderFail(adConfig.posid, failCode, failMessage, adConfig.adtype, adConfig.reportData)
                // Each ad whose render fails calls retryApply on its own, so a batch of 3 can
                // trigger 3 retries.
                retryApply()
            }

            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                //广告渲染成功
                AdConfigManager.reportPreRenderSuccess(adConfig.posid, adConfig.adtype, adConfig.reportData)
                // Only a successfully rendered ad reaches the cache, paired with its view.
                AdLoader.trackView(view)
                //缓存渲染后的广告
                AdCacheManager.cacheAd(adConfig, TemplateAdHolder(view, ttNativeExpressAd))
            }
        })

        // 交互类型检查，暂无处理
        if (ttNativeExpressAd != null && ttNativeExpressAd.interactionType != 4) {
        }
    }

    fun renderAds(ads: List<TTNativeExpressAd>) {
        // The listener is bound before render() so the render callbacks land on it.
        for (ttNativeExpressAd in ads) {
            //绑定Ad监听器
            bindInteraction(ttNativeExpressAd)
            //渲染
            ttNativeExpressAd.render()
        }
    }

    internal data class TemplateAdHolder(
        val view: View? = null,
        val ad: TTNativeExpressAd? = null
    )
}
