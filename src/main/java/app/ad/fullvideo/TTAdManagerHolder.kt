/*
 * Loads one native express feed ad through a mediation SDK and shows its rendered template view
 * inside a host container. A call to create either reuses an ad from loadCachedAd or starts a
 * network load whose callback stores the ad in ttNativeAd. A call to loadAD then either draws the
 * stored ad at once or starts loading and sets lazyLoad, so that the load callback draws it when
 * it arrives. Drawing inflates a layout, attaches click, show and render listeners, and calls
 * render. On render success, the template view is resized and put into the layout's frame.
 */
package app.ad.fullvideo

import app.ad.mapper.AdInfoMapper
import app.ad.mapper.AdSlotConfigs
import app.ad.support.AdLogger
import app.ad.support.DisplayUtils
import app.ad.support.ResourceUtils
import app.ad.support.ViewUtils
import app.ad.config.BaseAdLoader
import ad.AdView
import ad.report.mediation.info.ADMA

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout

import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMDislikeCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAdLoadCallback
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeExpressAdListener
import com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative
import com.qq.e.ads.nativ.NativeExpressADView

import selviria.ad.AdViewFactory

class TTAdManagerHolder : BaseAdLoader() {
    /**
     * Holds the single ad in use, set from the cache or from the first element of a load result;
     * createExpressView returns null while it is null.
     */
    private var ttNativeAd: GMNativeAd? = null
    /**
     * Set by loadAD when no ad was ready; it tells onAdLoaded to add the view to the container
     * itself.
     */
    private var lazyLoad = false
    /**
     * Keeps onShowCallback to one call per holder, even if the SDK reports onAdShow more than
     * once.
     */
    private var adShown = false
    /**
     * Left uninitialized when create takes the cached path, which is why destroy checks
     * isInitialized first.
     */
    private lateinit var mTTAdNative: GMUnifiedNativeAd
    private val TAG = TTAdManagerHolder::class.java.simpleName


    override fun create(posId: String, sspName: String, adType: Int): AdView {
        Log.e(TAG, "穿山甲M信息流广告ID：${posId}")
        this.sspName = sspName
        this.adType = adType
        this.posId = posId
        (loadCachedAd() as GMNativeAd?)?.run {
            ttNativeAd = this
            notifyAdLoaded()
            notifyReady()
            return this@TTAdManagerHolder
        }
        super.create(posId, sspName, adType)
        mTTAdNative = GMUnifiedNativeAd(activity ?: AdViewFactory.app, posId)
        val gdtOption = AdSlotConfigs.gdtOption()
        val baiduOption = AdSlotConfigs.baiduOption()
        val adSlot: GMAdSlotNative = GMAdSlotNative.Builder()
            .setGMAdSlotBaiduOption(baiduOption)
            .setGMAdSlotGDTOption(gdtOption)
            .setAdmobNativeAdOptions(GMAdOptionUtil.getAdmobNativeAdOptions())
            .setAdStyleType(1)
            .setMuted(false)
            .setImageAdSize(imageWidth.toInt(), imageHeight.toInt())
            .setAdCount(1)
            .build()
        mTTAdNative.loadAd(adSlot, object : GMNativeAdLoadCallback {
            override fun onAdLoaded(ads: List<GMNativeAd>) {
                // An empty list is reported as a load failure with code -404.
                if (ads.isEmpty()) {
                    Log.e(TAG, "on FeedAdLoaded: ad is null!")
                    errorCode = -404
                    errorMessage = "广告数据为空"
                    onLoadFailCallback.invoke()
                    return
                }

                Log.e(TAG, "on FeedAdLoaded: ad size:" + ads.size)
                isLoading = false
                ttNativeAd = ads[0]
                onLoadCallback.invoke()

                // This covers the case where loadAD ran before the ad arrived: the view is built
                // into the container kept from that call, then faded in.
                if (lazyLoad) {
                    container?.let { c -> createExpressView(c)?.let { c.addView(it) } }
                    startFadeIn(container)
                }
            }

            override fun onAdLoadedFail(adError: AdError) {
                //加载失败，原因：adError.message
                Log.e(TAG, "on onAdLoadedFail: AdError:" + adError.message)
                errorCode = adError.code
                errorMessage = adError.message
                onLoadFailCallback.invoke()
            }
        })
        return this
    }

    override fun destroy() {
        container?.let {
            it.removeAllViews()
        }
        ttNativeAd?.destroy()
        // Accessing an uninitialized lateinit property would throw, and the cached path in create
        // never assigns it.
        if (::mTTAdNative.isInitialized) {
            mTTAdNative.destroy()
        }
    }

    override fun loadAD(container: ViewGroup, lazyLoad: Boolean) {
        super.loadAD(container, lazyLoad)
        Log.e(TAG, "on loadAD: mTTNativeAd and lazyLoad:$ttNativeAd,$lazyLoad")
        // With an ad already present, the container is cleared first so repeated calls do not
        // stack views.
        ttNativeAd?.run {
            container.apply {
                this.removeAllViews()
                createExpressView(this)?.let { this.addView(it) }
                startFadeIn(this)
            }
        } ?: run {
            // No ad yet, so the view is deferred; onAdLoaded checks lazyLoad once the load
            // completes.
            loadAdInto(container)
            this.lazyLoad = lazyLoad
        }
    }

    /**
     * 渲染模板
     */
    private fun buildExpressView(
        nativeExpressAd: GMNativeAd,
        container: ViewGroup,
    ): View {
        val view = LayoutInflater.from(container.context).inflate(
            ResourceUtils.getLayoutId(container.context, "ad_tt_m_native_express"), null, false
        )
        val mContainerExpress = view.findViewById<View>(
            ResourceUtils.getId(container.context, "iv_listitem_express")
        ) as FrameLayout
        // A dislike callback needs an Activity, taken from the container's context or else from
        // the loader's activity.
        if (nativeExpressAd.hasDislike()) {
            val dislikeActivity: Activity? = if (container.context is Activity) {
                container.context as Activity
            } else {
                activity
            }
            if (dislikeActivity == null) {
                return view
            }
            nativeExpressAd.setDislikeCallback(dislikeActivity, object : GMDislikeCallback {
                override fun onShow() {}
                override fun onSelected(position: Int, value: String?) {
                    Log.e(TAG, "dislike 点击了")
                }

                override fun onCancel() {
                    Log.e(TAG, "dislike 点击了取消")
                }

                override fun onRefuse() {}
            })
        }
        nativeExpressAd.setNativeAdListener(object : GMNativeExpressAdListener {
            override fun onAdClick() {
                onClickCallback.invoke()
                Log.e(TAG, "onAdClick")
            }

            override fun onAdShow() {
                // The show info is rebuilt on every onAdShow, but the show callback below fires
                // only the first time.
                adShowInfo = ADMA.buildShowInfo(nativeExpressAd, 102)

                patchAdViewContext(nativeExpressAd)
                if (!adShown) {
                    adShown = true
                    onShowCallback.invoke(AdInfoMapper.toNativeAdParams(nativeExpressAd))
                }
                Log.e(TAG, "onAdShow")
            }

            override fun onRenderFail(
                view: View,
                msg: String,
                code: Int,
            ) {
                Log.e(
                    TAG,
                    "onRenderFail   code=$code,msg=$msg"
                )
                reportRenderFail()
            }

            override fun onRenderSuccess(width: Float, height: Float) {
                val express = nativeExpressAd.expressView
                // Reflection failures here are logged and swallowed, so rendering continues with
                // the view's original context.
                runCatching {
                    // 通过反射把模板 View 的 mContext 换成容器的 Activity
                    val containerActivity = if (container.context is Activity) {
                        container.context as Activity
                    } else {
                        AdLogger.getLogger("TTMediationTPInfoAd").w("container.getContext() is not Activity")
                        Unit
                    }
                    val field = View::class.java.getDeclaredField("mContext")
                    field.isAccessible = true
                    field[express] = containerActivity
                }.onFailure {
                    AdLogger.getLogger("TTMediationTPInfoAd").e(it)
                }
                var expressWidth = ViewGroup.LayoutParams.MATCH_PARENT
                var expressHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                // Sizing example: if the SDK reports MATCH_PARENT by WRAP_CONTENT, those values
                // are kept. Otherwise the width becomes dpToPx(imageWidth) and the height keeps
                // the reported aspect ratio. For example, a width of 600 px and a reported size of
                // 640×360 give 600*360/640 = 337 px.
                if (!(width.toInt() == ViewGroup.LayoutParams.MATCH_PARENT && height.toInt() == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                    expressWidth = DisplayUtils.dpToPx(imageWidth)
                    expressHeight = (expressWidth * height / width).toInt()
                }
                express?.let {
                    // The express view may still belong to an earlier parent, and addView throws
                    // for a view that already has one.
                    ViewUtils.removeFromParent(it)
                    val params = FrameLayout.LayoutParams(expressWidth, expressHeight)
                    params.gravity = Gravity.CENTER
                    mContainerExpress.removeAllViews()
                    mContainerExpress.addView(express, params)
                    // Render success is reported only when the SDK supplies an express view.
                    notifyRenderSuccess()
                }
            }
        })
        nativeExpressAd.render()

        return view
    }

    private fun startFadeIn(container: View?) {
        // Fades from half to full opacity over 300 ms; a null container makes this a no-op.
        val mShowAnimation = AnimationSet(true)
        val showAnimation = AlphaAnimation(0.5f, 1.0f)
        showAnimation.setDuration(300)
        mShowAnimation.addAnimation(showAnimation)
        container?.startAnimation(mShowAnimation)
    }

    /**
     * Runs on each onAdShow. For ads whose adNetworkPlatformId is 3, it reads the inner view from
     * the field named a and gives it the container's Activity as context; any exception is
     * swallowed.
     */
    private fun patchAdViewContext(ad:GMNativeAd){
        kotlin.runCatching {
            val ttBaseAd = ad.ttBaseAd
            // 平台 3 的广告：通过反射取出内部的 NativeExpressADView
            if (ad.adNetworkPlatformId == 3) {
                val express = ttBaseAd?.run {
                    val field = this::class.java.getDeclaredField("a")
                    field.isAccessible = true
                    field[this]
                } as? NativeExpressADView
                express?.also {
                    patchViewContext(it)
                }
            }
        }
    }
    private fun patchViewContext(view: NativeExpressADView):Boolean{
        kotlin.runCatching {
            // When the container's context is not an Activity, the method logs a warning and
            // returns false without touching the view.
            val containerActivity = container?.context as? Activity ?: let {
                AdLogger.getLogger("TTMediationTPInfoAd").w("container.getContext() is not Activity")
                return false
            }
            // 通过反射把 View 的 mContext 换成容器的 Activity
            val field = View::class.java.getDeclaredField("mContext")
            field.isAccessible = true
            // Overwrites View.mContext directly, because a View's context cannot be changed
            // through its public API.
            field[view] = containerActivity
        }.onFailure {
            AdLogger.getLogger("TTMediationTPInfoAd").e(it)
            return false
        }
        return true
    }
    /**
     * Returns null when there is no ad or when the ad is not an express ad, and callers then skip
     * addView.
     */
    private fun createExpressView(container: ViewGroup): View?{
        val ad = ttNativeAd?: return null
        if (ad.isExpressAd()) {
            return buildExpressView(ad, container)
        }
        return null
    }
}
