/*
 * Shows a template banner ad from the TTAdNative SDK inside a container the caller passes in, or
 * reuses a view taken from the preload cache. create tries the cache first; on a miss it requests
 * one express banner and keeps the result in preloadedAd with interaction and dislike listeners
 * attached. loadAD then places the cached view with a fade-in, renders the loaded ad, or sets
 * renderOnLoad so the load callback renders the ad once it arrives. The rendered view only reaches
 * the container in onRenderSuccess, and the shown flag limits the show callback to one call.
 */
package app.ad.express

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import app.ad.support.ResourceHelper
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.lib.common.util.ScreenUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import kotlin.Pair
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager
import ad.AdView
import android.content.res.Resources

/**
 * 基于 TTAdNative 的模板 Banner 广告
 */
class TTBannerAd : BaseAdView() {
    /**
     * First ad from a successful load; it stays null until onNativeExpressAdLoad runs and is
     * released in destroy.
     */
    private var preloadedAd: TTNativeExpressAd? = null
    /**
     * Set on the first onAdShow so later show events don't fire adShowListener again.
     */
    private var shown = false
    /**
     * Set by loadAD when it runs before the load result, so onNativeExpressAdLoad renders right
     * away.
     */
    private var renderOnLoad = false
    /**
     * Set only on a cache hit in checkPreloadCache; when non-null, loadAD shows it instead of the
     * SDK ad.
     */
    private var cachedView: View? = null
    private lateinit var mTTAdNative: TTAdNative
    /**
     * Width and height in dp, from the "dp_336" and "dp_50" dimension resources converted from px.
     */
    override fun getSize(dm: Resources): Pair<Float, Float> {
        return Pair(
            ScreenUtils.pxToDp(dm.getDimension(ResourceHelper.getDimenId(AdViewFactory.app, "dp_336"))),
            ScreenUtils.pxToDp(dm.getDimension(ResourceHelper.getDimenId(AdViewFactory.app, "dp_50")))
        )
    }

    /**
     * The ids are set before the cache check because checkPreloadCache reads posId() and the other
     * getters.
     */
    override fun create(posId: String, sspName: String, index: Int): AdView {
        sspName(sspName)
        requestIndex(index)
        posId(posId)
        // On a cache hit, super.create and the SDK request are both skipped.
        if (checkPreloadCache()) {
            AdConfigManager.reportApplyCache(sspName, index, adId(), posId)
            return this
        }
        super.create(posId, sspName, index)
        // 创建TTAdNative对象
        if (AdManagerHolder.get()!=null){
            mTTAdNative = AdManagerHolder.get()!!.createAdNative(AdViewFactory.app)
            val adSlot = AdSlot.Builder()
                .setCodeId(posId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth(), expressHeight()) //期望模板广告view的size
                .setImageAcceptedSize(640, 320)
                .build()
            Log.e("TTBanner"," TTAdBannerAd  create   ${expressWidth()}     ${expressHeight()}")
            // The listener runs after create has returned, so loadAD may come before or after it.
            mTTAdNative.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String) {
                    notifyErrorCode = code
                    notifyErrorMessage = message
                    loadFailCallback()
                    // A failed load also empties the container, so no stale ad stays on screen.
                    containerView()?.removeAllViews()
                }

                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                    // An empty result is reported as a load failure with code -404.
                    if (ads == null || ads.isEmpty()) {
                        notifyErrorCode = -404
                        notifyErrorMessage = "广告数据为空"
                        loadFailCallback()
                        return
                    }
                    showing(false)
                    preloadedAd = ads[0]
                    bindInteraction(preloadedAd)
                    loadSuccessCallback()
                    // render() only starts the SDK's rendering; the view is added later in
                    // onRenderSuccess.
                    if (renderOnLoad) {
                        containerView()?.removeAllViews()
                        preloadedAd?.render()
                    }
                }
            })
        }
        return this
    }

    override fun destroy() {
        // Only the SDK ad is released here; cachedView is left as is.
        super.destroy()
        preloadedAd?.destroy()
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, renderOnLoad: Boolean) {
        super.loadAD(container, renderOnLoad)
        // Cache path: the view is already built, so it is added directly with no render step.
        if (cachedView!=null){
            clearContainer(container)
            container.removeAllViews()
            val tempLayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tempLayoutParams.gravity =Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            container.addView(cachedView,tempLayoutParams)
            // Fades the cached view in from fully transparent to opaque over 400 ms.
            val animationSet = AnimationSet(true)
            val alphaAnim = AlphaAnimation(0.0f, 1.0f)
            alphaAnim.duration = 400
            animationSet.addAnimation(alphaAnim)
            cachedView?.startAnimation(animationSet)
            // The cached view carries this instance's click, show and close callbacks as view
            // tags, keyed by ids looked up by resource name.
            cachedView?.setTag(
                ResourceHelper.getViewId(
                    container.context,
                    "adview_ad_click"
                ),
                adClickCallback
            )
            cachedView?.setTag(
                ResourceHelper.getViewId(
                    container.context,
                    "adview_ad_show"
                ),
                adShowListener
            )
            cachedView?.setTag(
                ResourceHelper.getViewId(
                    container.context,
                    "adview_ad_close"
                ),
                adClosedCallback
            )
        }else{
            // Without a loaded ad, rendering waits for onNativeExpressAdLoad through the
            // renderOnLoad flag.
            val ad = preloadedAd
            clearContainer(container)
            if (ad != null) {
                container.removeAllViews()
                preloadedAd?.render()
            } else {
                this.renderOnLoad = renderOnLoad
            }
        }
    }

    /**
     * Returns true only when preloading is enabled for this position and the cache yields a View.
     * On a miss it reports it, calls retryLoad and returns false, so create goes on with a normal
     * SDK request.
     */
    fun checkPreloadCache():Boolean{
        if (AdConfigManager.checkIsPreload(posId(),adSource())){
            val adView = AdCacheManager.getCachedAd(posId(),adSource(),adId(),slotId())
            if (adView==null||adView !is View){
                AdConfigManager.reportNoS(posId(),adSource(),
                    adId(),scriptObj()?.contentObj?.reportData)
                retryLoad()
            }else{
                cachedView = adView
                // A hit is marked loaded and not showing, like a finished load.
                adState(2)
                loaded(true)
                showing(false)
                return true
            }

        }
        return false
    }

    /**
     * Called from the load callback before loadSuccessCallback, so the listeners are in place
     * before any render.
     */
    fun bindInteraction(ad: TTNativeExpressAd?) {
        ad?.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            // Replaces whatever the container holds with the rendered view, centred, then reports
            // the render success.
            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                Log.e("TTBanner"," TTAdBannerAd  onRenderSuccess   $width     $height")
                containerView()?.removeAllViews()
                val tempLayoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                tempLayoutParams.gravity =Gravity.CENTER_HORIZONTAL or Gravity.CENTER
                containerView()?.addView(view, tempLayoutParams)
                AdConfigManager.reportRenderSuccess(posId(),adSource(),slotId(),adId(),scriptObj()?.contentObj?.reportData)
            }

            override fun onAdClicked(view: View, type: Int) {
                adClickCallback()
            }

            override fun onAdShow(view: View, type: Int) {
                if (!shown) {
                    adShowListener()
                    shown = true
                }
            }

            // A render failure is reported through the same load-failure callback as a request
            // error.
            override fun onRenderFail(view: View, msg: String, code: Int) {
                notifyErrorCode = code
                notifyErrorMessage = msg
                loadFailCallback()
                // 第三、四个参数使用默认值
                AdConfigManager.reportRenderFail(
                    posId(),
                    adSource(),
                    slotId = slotId(),
                    adId = adId(),
                    reportData = scriptObj()?.contentObj?.reportData
                )
            }
        })
        bindDislike(ad)
        // 交互类型的判断结果未被使用
        if (ad != null && ad.interactionType != 4) {
        }
    }

    /**
     * The dislike dialog is tied to BaseActivity.getActivity(); picking any reason empties the
     * container and fires adClosedCallback, while onShow and onCancel do nothing.
     */
    fun bindDislike(ad: TTNativeExpressAd?) {
        ad?.setDislikeCallback(BaseActivity.getActivity(), object : TTAdDislike.DislikeInteractionCallback {
                override fun onShow() {

                }

                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                    containerView()?.removeAllViews()
                    adClosedCallback()
                }

                override fun onCancel() {

                }
            })
    }
}
