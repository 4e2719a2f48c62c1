/*
 * Wraps the mediation SDK's full-screen interstitial ad as an AdViewHolder. create either reuses
 * an ad from loadCachedAd or starts a fresh load once the SDK config is available, waiting on
 * configCallback if it is not yet. loadAD shows a ready ad at once; otherwise it records
 * showWhenReady so the cached callback can show it. Showing attaches a listener that forwards
 * events to the holder's callbacks. Reflection reaches the network-level ad object behind the
 * mediation ad, both to release it in destroy and to swap a view context on show.
 */
package ad.gromore.fullvideo

import ad.AdView
import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import app.ad.mapper.AdInfoMapper
import app.ad.support.AdLogger
import app.ad.support.ViewUtils
import app.ad.config.AdViewHolder
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdListener
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull
import com.bytedance.msdk.core.corelogic.TTAdHeaderBidingRequestCore
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.nativ.NativeExpressADView
import selviria.ad.device.DeviceInfo

class GMInterstitialAdapter : AdViewHolder() {
    /**
     * Ad loaded by this holder through initInterstitialAd; stays null on a cache hit, because no
     * load is started then.
     */
    private var ttInterstitialAd: GMInterstitialFullAd? = null
    /**
     * Ad taken from the cache in create; loadAD prefers it over ttInterstitialAd.
     */
    private var preInterstitialAd: GMInterstitialFullAd? = null
    /**
     * Set by loadAD only when no ready ad exists; onInterstitialFullCached reads it to decide
     * whether to show as soon as the ad is cached.
     */
    private var showWhenReady: Boolean = false

    /**
     * Context of the container from the last loadAD; null when that context is not an Activity, in
     * which case showAd falls back to getActivity().
     */
    private var activity: Activity? = null

    override fun create(posId: String, sspName: String, type: Int): AdView {
        setSspName(sspName)
        setAdType(type)
        setPosId(posId)

        // A cache hit returns before super.create, so neither the base setup nor a network load
        // runs for this holder.
        val cachedAd = loadCachedAd<GMInterstitialFullAd?>()
        if (cachedAd != null) {
            preInterstitialAd = cachedAd
            onAdCacheHit()
            return this
        }


        super.create(posId, sspName, type)
        loadAdWhenConfigReady()
        return this
    }

    override fun destroy() {
        super.destroy()

        // Each ad is first destroyed through the SDK and then released reflectively; releaseAd
        // swallows its own failures, so destroy always reaches the unregister step.
        preInterstitialAd?.let {
            it.destroy()
            releaseAd(preInterstitialAd!!)
        }
        ttInterstitialAd?.let {
            it.destroy()
            releaseAd(ttInterstitialAd!!)
        }


        // Covers a destroy that happens before configLoad fired, so the pending callback does not
        // start a load for this holder afterwards.
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
    }

    override fun loadAD(container: ViewGroup, showAfterLoad: Boolean) {
        super.loadAD(container, showAfterLoad)
        //检查activity
        val activity = container.context
        this.activity = activity as? Activity

        // Example: with a cached ad present, it is chosen even if ttInterstitialAd also exists.
        val interstitialAd = preInterstitialAd ?: ttInterstitialAd
        // A ready ad is shown regardless of showAfterLoad; only the not-ready branch keeps the
        // flag.
        if (interstitialAd != null && interstitialAd.isReady) {
            //已经准备好了显示广告
            showAd(interstitialAd)

        } else {
            //记录加载完成后是否直接显示广告
            showWhenReady = showAfterLoad
        }
    }

    private fun initInterstitialAd() {
        // The Activity passed to the ad constructor comes from the holder, or else from whichever
        // Activity ViewUtils reports as current.
        val activity = getActivity() ?: ViewUtils.currentActivity()
        val adSlot = GMAdSlotInterstitialFull.Builder()
            .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build()) //百度可选
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build()) //优量汇可选
            .setImageAdSize(adWidth.toInt(), adHeight.toInt()) //若是模板类型，则必须设置#setImageAdSize参数
            .setVolume(0.5f) //设置音量
            .setUserID(DeviceInfo.instance.userId().toString()) //用户id,必传参数
            .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) //必填参数，期望视频的播放方向：AdConstant.HORIZONTAL 或 AdConstant.VERTICAL
            .build()

        ttInterstitialAd = GMInterstitialFullAd(activity, slotId)
        ttInterstitialAd!!.loadAd(adSlot, object : GMInterstitialFullAdLoadCallback {
            override fun onInterstitialFullAdLoad() {

            }

            override fun onInterstitialFullLoadFail(error: AdError) {
                // Error code and message are stored before onFailCallback runs, so the failure
                // listener can read them.
                setErrorCode(error.code)
                setErrorMessage(error.message)

                AdLogger.tag("TTMediationRewardAd").info("请求广告失败 showId：${slotId} ${sspName}")
                onFailCallback.invoke()
            }

            override fun onInterstitialFullCached() {
                // The show happens here instead of in onInterstitialFullLoad, because this
                // callback signals that the ad is cached.
                onCachedCallback.invoke()

                if (showWhenReady) {
                    showAd(ttInterstitialAd!!)
                }
            }
        })
    }

    /**
     * One-shot listener: it unregisters itself after the first config load, so a later config
     * refresh does not start a second load.
     */
    private val configCallback = object : GMSettingConfigCallback {
        override fun configLoad() {
            // 配置拉取完成后的回调 可以在这里加载广告
            initInterstitialAd()
            GMMediationAdSdk.unregisterConfigCallback(this)
        }
    }

    private fun loadAdWhenConfigReady() {
        // Chooses between loading now and waiting for the config; both paths end in
        // initInterstitialAd.
        if (GMMediationAdSdk.configLoadSuccess()) {
            AdLogger.tag("TTMediationRewardAd")
                .debug("load ad 当前config配置存在，直接加载广告")
            //直接加载广告
            initInterstitialAd()
        } else {
            AdLogger.tag("TTMediationRewardAd")
                .debug("load ad 当前config配置不存在，正在请求config配置....")
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    /**
     * 通过反射释放底层的 TTNativeExpressAd
     */
    private fun releaseAd(ad: GMInterstitialFullAd) {
        // Any reflection failure is printed and swallowed, leaving the ad destroyed only through
        // the SDK.
        try {
            //GMInterstitialFullAd - TTNativeExpressAd
            val realAd = getFieldValue<TTNativeExpressAd>(ad)
            // A null result means the field chain in getFieldValue could not be walked, and the
            // release is skipped.
            if (realAd != null) {
                //通过反射调用c方法销毁
                realAd::class.java.run {
                    // getDeclaredMethod searches only the runtime class itself, not its
                    // superclasses, so a method declared higher up throws and lands in the catch.
                    getDeclaredMethod("c").run {
                        isAccessible = true
                        invoke(realAd)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 将优量汇插屏内部 NativeExpressADView 的 mContext 替换为容器所在的 Activity
     * @return 操作是否成功
     */
    private fun patchGdtViewContext(interstitialAd: UnifiedInterstitialAD): Boolean {
        // Becomes true only when at least one view's context was actually replaced.
        var patchResult = false
        val result = runCatching {
            // The first field, a, is looked up on the grandparent of the ad's runtime class, not
            // on the class itself.
            val sdkModelManage = interstitialAd.javaClass
                .superclass
                .run {
                    superclass.getDeclaredField("a")
                }.run {
                    isAccessible = true
                    get(interstitialAd)
                } ?: return@runCatching null

            val gDTInterstitial = sdkModelManage::class.java
                .getDeclaredField("b").run {
                    isAccessible = true
                    get(sdkModelManage)
                } ?: return@runCatching sdkModelManage

            val uiBase = gDTInterstitial::class.java
                .getDeclaredField("b").run {
                    isAccessible = true
                    get(gDTInterstitial)
                } ?: return@runCatching sdkModelManage

            // Fields are matched on the exact type name, so fields typed as a subclass or
            // supertype of NativeExpressADView are not picked.
            val nativeExpressADViews = uiBase::class.java
                .declaredFields
                .filter { NativeExpressADView::class.java.name == it.type.name }

            for (field in nativeExpressADViews) {
                field.isAccessible = true
                val view = field.get(uiBase) as? NativeExpressADView ?: continue
                // The lambda is inline, so this return leaves patchGdtViewContext directly with
                // false and skips the exception check below.
                val activity = container?.context as? Activity ?: let {
                    AdLogger.tag("GdtInterstitialAD").info("container.getContext() is not Activity")
                    return false
                }
                // mContext is View's own field, so replacing it changes what getContext() returns
                // for that view.
                val mContext = View::class.java.getDeclaredField("mContext").apply {
                    isAccessible = true
                }
                mContext.set(view, activity)
                patchResult = true
            }
            sdkModelManage
        }

        val exceptionOrNull = result.exceptionOrNull()
        exceptionOrNull?.let {
            AdLogger.tag("GdtInterstitialAD").error(it)
        }
        // Example: no exception but no matching view field gives false; an exception gives false
        // even if some views were already patched.
        return exceptionOrNull == null && patchResult
    }

    private fun showAd(ad: GMInterstitialFullAd): Boolean {
        // Returns false without showing when neither the loadAD Activity nor getActivity() is
        // available.
        val ac = activity ?: getActivity()
        if (ac == null) {
            return false
        }
        // The listener is set right before each show, replacing any listener from an earlier show
        // of the same ad.
        ad.setAdInterstitialFullListener(object : GMInterstitialFullAdListener {
            override fun onInterstitialFullShow() {
                // Runs before onShowListener, so the view context is swapped as the ad appears.
                applyGdtWorkaround(ad)

                onShowListener.invoke(AdInfoMapper.Converter.convert(ad))
                AdLogger.tag("GMediationFullInterAd").info("onInterstitialFullShow")
            }

            // Show failures are only logged; no holder callback is invoked.
            override fun onInterstitialFullShowFail(error: AdError) {
                AdLogger.tag("GMediationFullInterAd")
                    .info("onInterstitialShowFail ：${error.code} ${error.message}")
            }

            override fun onInterstitialFullClick() {
                onClickCallback.invoke()
                AdLogger.tag("GMediationFullInterAd").info("onInterstitialFullClick")
            }


            override fun onInterstitialFullClosed() {
                onCloseCallback.invoke()
                AdLogger.tag("GMediationFullInterAd").info("onInterstitialFullClosed")
            }

            override fun onAdOpened() {
                AdLogger.tag("GMediationFullInterAd").info("onAdOpened")
            }

            override fun onAdLeftApplication() {
                AdLogger.tag("GMediationFullInterAd").info("onAdLeftApplication")
            }

            override fun onSkippedVideo() {
                AdLogger.tag("GMediationFullInterAd").info("onSkippedVideo")
            }

            override fun onVideoComplete() {
                AdLogger.tag("GMediationFullInterAd").info("onVideoComplete")
            }

            override fun onVideoError() {
                AdLogger.tag("GMediationFullInterAd").info("onVideoError")
            }

            override fun onRewardVerify(rewardItem: RewardItem) {

            }
        })
        ad.showAd(ac)
        return true
    }

    /**
     * 反射获取字段值
     * @param ad GMInterstitialFullAd
     * @return 字段值
     */
    private fun <T> getFieldValue(ad: GMInterstitialFullAd): T? {
        return kotlin.runCatching {
            ad::class.java.getDeclaredField("b").run {
                isAccessible = true
                get(ad)
            }.let { request ->
                TTAdHeaderBidingRequestCore::class.java.getDeclaredField("I").run {
                    isAccessible = true
                    get(request)
                }
            }.let { holder ->
                holder::class.java.getDeclaredField("a").run {
                    // T is erased, so this cast does not check the type here; a mismatch surfaces
                    // only where the caller uses the result.
                    isAccessible = true
                    get(holder) as? T
                }
            }
        }.getOrNull()
    }

    /**
     * 广告平台 id 为 3 时修正优量汇插屏视图的 Context
     * @param ad GMInterstitialFullAd
     */
    private fun applyGdtWorkaround(ad: GMInterstitialFullAd) {
        // runCatching keeps any failure in the patch from escaping the show callback, so
        // onShowListener still fires.
        runCatching {
            // Only ads whose platform id equals 3 are patched; all others are left untouched.
            if (ad.adNetworkPlatformId == 3) {
                getFieldValue<UnifiedInterstitialAD>(ad)?.let { patchGdtViewContext(it) }
            }
        }
    }
}
