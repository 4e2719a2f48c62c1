/*
 * Preloads banner ads from the openadsdk library and caches the rendered views for later display.
 * start caps the requested count, creates the loader from AdManagerHolder and calls loadAd with
 * the sizes held by the base class. Each ad returned gets interaction and dislike listeners before
 * render is called. A successful render is reported, tracked and cached through AdCacheManager. A
 * load or render error stores failCode and failMessage, reports them and calls retryApply.
 */
package app.ad.banner

import android.content.res.Resources
import android.util.Log
import android.view.View
import app.ad.express.AdManagerHolder
import app.ad.support.AdLoader
import app.ad.support.ResourceUtils
import com.android.sdk.lib.common.util.ScreenUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class TTAdBannerProducer : AdPreloader() {

    /**
     * Assigned only in start when AdManagerHolder.get() is non-null, so calling loadAd before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adNative: TTAdNative

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        val preload = contentObj.preload ?: 1
        // Caps the batch at three ads. For example, preload 5 gives 3, null gives 1 and 0 stays 0.
        val loadCount = if (preload > 3) 3 else preload
        applyId = contentObj.preapply ?: 0
        // When no manager exists, nothing is requested and adNative stays unassigned.
        if (AdManagerHolder.get() != null) {
            adNative = AdManagerHolder.get()!!.createAdNative(AdViewFactory.app)
            Log.e("TTBanner", "   TTAdBannerProducer  create   $widthDp     $heightDp")
            loadAd(loadCount, widthDp, heightDp)
        }
    }

    fun loadAd(loadCount: Int, widthDp: Float, heightDp: Float) {
        // The express view size is in dp, while the image size is a fixed 640 by 320 regardless of
        // the requested banner size.
        val adSlot = AdSlot.Builder()
                .setCodeId(posId) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(loadCount)
                .setExpressViewAcceptedSize(widthDp, heightDp) //期望模板广告view的size,单位dp
                .setImageAcceptedSize(640, 320)
                .build()

        //请求广告，对请求回调的广告作渲染处理
        adNative.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {

            override fun onError(code: Int, message: String) {
                failCode = code
                failMessage = message
                Log.d(TAG, "请求广告失败 showId：${adConfig.posid} $failMessage")
                AdConfigManager.reportPreFail(failCode, failMessage, adConfig.posid, adConfig.adtype, adConfig.reportData)
                retryApply()
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                // An empty or null result returns without reporting, retrying or changing
                // isAvailable.
                if (ads == null || ads.isEmpty()) {
                    Log.d(TAG, "请求广告为空 showId：${adConfig.posid}")
                    return
                }
                Log.d(TAG, "穿山甲banner返回广告${ads.size}条 showId：${adConfig.posid}")

                renderAds(ads)

                // Rendering is asynchronous, so this runs right after render is called on each ad,
                // before any onRenderSuccess has cached a view.
                onPreloadDelay(2)
                isAvailable = false
                // 上报，表明拉取成功
                AdConfigManager.reportPreApplySuccess(
                        ads.size, adConfig.posid, adConfig.adtype, adConfig.reportData)
            }
        })
    }

    /**
     * 绑定交互事件
     */
    fun bindExpressAd(ttAd: TTNativeExpressAd?) {
        ttAd?.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {

            override fun onAdClicked(view: View, type: Int) {
                try {
                    // The click callback is a function stored as a view tag. The as? cast yields
                    // null when the tag is absent or of another type, and the try block catches
                    // exceptions thrown while looking it up.
                    val clickCallback = ttAd!!.expressAdView.getTag(ResourceUtils.getResId(AdViewFactory.app, "adview_ad_click")) as? (() -> Unit)
                    clickCallback?.invoke()
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }

            override fun onAdShow(view: View, type: Int) {
                // Unlike the click handler, this lookup has no try block around it.
                val showCallback = ttAd!!.expressAdView.getTag(ResourceUtils.getResId(AdViewFactory.app, "adview_ad_show")) as? (() -> Unit)
                showCallback?.invoke()
            }

            override fun onRenderFail(view: View, msg: String, errCode: Int) {
                failCode = errCode
                failMessage = msg
                Log.d(TAG, "渲染失败 showId：${adConfig.posid} $msg")
                AdConfigManager.reportPreRenderFail(adConfig.posid, failCode, failMessage, adConfig.adtype, adConfig.reportData)
                // Each failed render of a batch triggers its own retryApply call.
                retryApply()
            }

            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                Log.e("TTBanner", " TTAdBannerProducer  onRenderSuccess   $width     $height")
                AdConfigManager.reportPreRenderSuccess(adConfig.posid, adConfig.adtype, adConfig.reportData)
                AdLoader.track(view)
                // Only views that finished rendering reach the cache, together with the config
                // they were loaded for.
                AdCacheManager.cache(adConfig, view)
            }
        })

        bindDislike(ttAd)

        // 仅检查交互类型，之后无其他处理
        if (ttAd?.interactionType != 4) {
            return
        }
    }

    // 渲染广告
    fun renderAds(ads: List<TTNativeExpressAd>) {
        // Listeners are bound before render so that render callbacks always find them in place.
        ads.forEach { ad ->
            bindExpressAd(ad)
            ad.render()
        }
    }

    fun bindDislike(ad: TTNativeExpressAd?) {
        val act = currentActivity
        // The dislike callback is attached only while an activity is present and not finishing, so
        // ads rendered without one get no close handling.
        if (act != null && !act.isFinishing && ad != null) {
            ad.setDislikeCallback(currentActivity, object : TTAdDislike.DislikeInteractionCallback {
                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                    Log.d("TTAdClose", "in....")
                    // This cast is not nullable, so a missing close tag throws instead of being
                    // skipped. After the callback runs, the view is tracked.
                    val closeCallback = ad.expressAdView?.getTag(ResourceUtils.getResId(AdViewFactory.app, "adview_ad_close")) as () -> Unit
                    closeCallback.invoke()
                    AdLoader.track(ad.expressAdView)
                }

                override fun onCancel() {}
                override fun onShow() {}
            })
        }
    }

    override fun getScreenSizeDp(dm: Resources): Pair<Float, Float> {
        // getDimension returns pixels for the current density, and pxToDp converts them back, so
        // the returned size is in dp.
        val configWidthPx = dm.getDimension(ResourceUtils.getDimenId(AdViewFactory.app, "dp_336"))
        val configHeightPx = dm.getDimension(ResourceUtils.getDimenId(AdViewFactory.app, "dp_50"))
        val width = ScreenUtils.pxToDp(configWidthPx)
        val height = ScreenUtils.pxToDp(configHeightPx)
        return width to height
    }
}
