/*
 * Wraps a GroMore mediated interstitial ad behind the BaseLoader contract. create either adopts a
 * cached ad or starts a load, and defers that load through configCallback until the mediation SDK
 * config is ready. loadAD records the container's Activity and shows whichever ad is ready;
 * otherwise it sets pendingShow so the load callback shows the ad when it arrives. Showing
 * attaches a listener that forwards click, show and close events to BaseLoader's callbacks, while
 * reflection helpers reach the network ad inside the GroMore wrapper. destroy releases both ads
 * and unregisters the config callback.
 */
package renbezo.gromore.fullvideo

import ad.AdView
import renbezo.gromore.base.BaseLoader
import app.ad.mapper.AdInfoMapper
import app.ad.mapper.AdSlotConfigs
import app.ad.support.AdLogger
import app.ad.support.ViewUtils
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAd
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAdListener
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitial
import com.bytedance.msdk.core.corelogic.TTAdHeaderBidingRequestCore
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.nativ.NativeExpressADView

/**
 * GroMore interstitial ad view.
 *
 * [create] either takes a cached ad or requests a new one; when the GroMore
 * config is not loaded yet, the request waits for
 * [GMSettingConfigCallback.configLoad]. [loadAD] shows the ad when it is
 * ready, or remembers to show it once loading finishes.
 */
class GroMoreInterstitialView : BaseLoader() {

    /**
     * Set only by loadInterstitial, so it stays uninitialized when create used a cached ad; every
     * reader therefore checks isInitialized first.
     */
    private lateinit var ttInterstitialAd: GMInterstitialAd
    /**
     * Set only from the cache in create; loadAD prefers it over ttInterstitialAd.
     */
    private lateinit var ttPreInterAd: GMInterstitialAd
    /**
     * Activity of the last container passed to loadAD; showInterstitial prefers it over
     * BaseLoader's activity.
     */
    private var showActivity: Activity? = null
    /**
     * Set by loadAD when no ad is ready and read when the load finishes; nothing here resets it
     * after a show.
     */
    private var pendingShow: Boolean = false

    /**
     * Registered only when config is not yet loaded. It loads once and then unregisters itself, so
     * a later config event does not start a second request.
     */
    private val configCallback = object : GMSettingConfigCallback {
        override fun configLoad() {
            loadInterstitial()
            GMMediationAdSdk.unregisterConfigCallback(this)
        }
    }

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setAdType(adType)
        setPosId(posId)

        // A cache hit skips super.create and the network request entirely; the ad is reported
        // through notifyCachedAdLoaded instead.
        val cached = loadCachedAd() as GMInterstitialAd?
        if (cached != null) {
            ttPreInterAd = cached
            notifyCachedAdLoaded()
            return this
        }

        super.create(posId, sspName, adType)
        loadWhenConfigReady()
        return this
    }

    override fun destroy() {
        super.destroy()
        // Each ad goes through releaseTtAd before its own destroy call; the unregister below
        // covers a config that never arrived.
        if (::ttPreInterAd.isInitialized) {
            releaseTtAd(ttPreInterAd)
            ttPreInterAd.destroy()
        }
        if (::ttInterstitialAd.isInitialized) {
            releaseTtAd(ttInterstitialAd)
            ttInterstitialAd.destroy()
        }
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
    }

    override fun loadAD(container: ViewGroup, showWhenReady: Boolean) {
        super.loadAD(container, showWhenReady)
        showActivity = container.context as? Activity

        // The cached ad wins when both exist; with neither, ad is null and only pendingShow is
        // recorded.
        val ad: GMInterstitialAd? = when {
            ::ttPreInterAd.isInitialized -> ttPreInterAd
            ::ttInterstitialAd.isInitialized -> ttInterstitialAd
            else -> null
        }
        if (ad != null && ad.isReady) {
            showInterstitial(ad)
        } else {
            // If showWhenReady is false, a later load completes without showing the ad.
            pendingShow = showWhenReady
        }
    }

    private fun loadInterstitial() {
        // Uses BaseLoader's activity when set, otherwise the top Activity from ViewUtils.
        val topActivity = activity ?: ViewUtils.getTopActivity()
        ttInterstitialAd = GMInterstitialAd(topActivity, posId)

        val gdtOption = AdSlotConfigs.gdtSlotOption()
        val baiduOption = AdSlotConfigs.baiduSlotOption()

        // The image size comes from BaseLoader's imageWidth and imageHeight, converted with toInt,
        // which drops any fraction.
        val adSlot = GMAdSlotInterstitial.Builder()
            .setGMAdSlotGDTOption(gdtOption)
            .setImageAdSize(imageWidth.toInt(), imageHeight.toInt())
            .setMuted(false)
            .setGMAdSlotBaiduOption(baiduOption)
            .build()

        ttInterstitialAd.loadAd(adSlot, object : GMInterstitialAdLoadCallback {
            override fun onInterstitialLoad() {
                // Honors an earlier loadAD call made while no ad was ready; the show happens
                // before loadCallback runs.
                if (pendingShow) {
                    showInterstitial(ttInterstitialAd)
                }
                loadCallback.invoke()
                AdLogger.tag("TTMediationInterstitialAd")
                    .info("onADLoaded = " + ttInterstitialAd.isReady)
            }

            // Stores the SDK error code and message on BaseLoader before loadFailCallback fires,
            // so the failure handler can read them.
            override fun onInterstitialLoadFail(error: AdError) {
                setErrorCode(error.code)
                setErrorMessage(error.message)
                AdLogger.tag("TTMediationInterstitialAd")
                    .info("请求广告失败 showId：$posId " + showId)
                loadFailCallback.invoke()
            }
        })
    }

    private fun loadWhenConfigReady() {
        // configLoadSuccess chooses between loading immediately and waiting for configCallback.
        if (GMMediationAdSdk.configLoadSuccess()) {
            AdLogger.tag("TTMediationInterstitialAd")
                .debug("load ad 当前config配置存在，直接加载广告")
            loadInterstitial()
        } else {
            AdLogger.tag("TTMediationInterstitialAd")
                .debug("load ad 当前config配置不存在，正在请求config配置....")
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    // Reflectively calls method "c" on the wrapped TT ad before it is destroyed.
    private fun releaseTtAd(ttAd: GMInterstitialAd) {
        try {
            // When extractRealAd yields null, nothing is invoked.
            val realAd = extractRealAd<TTNativeExpressAd>(ttAd)
            if (realAd != null) {
                // getDeclaredMethod sees only methods declared on the runtime class itself. A
                // missing method throws, which is caught below.
                val m = realAd.javaClass.getDeclaredMethod("c")
                m.isAccessible = true
                m.invoke(realAd)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Puts the container's Activity into every NativeExpressADView held inside
    // the GDT ad, so the ad is shown with an Activity context.
    private fun fixGdtContext(gdt: UnifiedInterstitialAD): Boolean {
        var changed = false
        // Walks private fields by their names as they stand: "a" on the ad's grandparent class,
        // then "b", then "b" again. A null at any step ends the walk with changed still false.
        val result = runCatching {
            val outerField = gdt.javaClass.superclass.superclass.getDeclaredField("a")
            outerField.isAccessible = true
            outerField.get(gdt)?.also { outer ->
                val middleField = outer.javaClass.getDeclaredField("b")
                middleField.isAccessible = true
                middleField.get(outer)?.let { middle ->
                    val innerField = middle.javaClass.getDeclaredField("b")
                    innerField.isAccessible = true
                    innerField.get(middle)?.let { inner ->
                        inner.javaClass.declaredFields
                            .filter { it.type.name === NativeExpressADView::class.java.name }
                            .forEach { field ->
                                field.isAccessible = true
                                val nativeExpressAdView = field.get(inner) as? NativeExpressADView
                                if (nativeExpressAdView != null) {
                                    // This reads BaseLoader's container, not showActivity. Because
                                    // let, also, forEach and runCatching are inline, the return
                                    // below leaves fixGdtContext at once.
                                    val hostActivity = container?.context as? Activity
                                    if (hostActivity == null) {
                                        AdLogger.tag("GdtInterstitialAD").info("container.getContext() is not Activity")
                                        return false
                                    }
                                    // mContext is declared on android.view.View, so it is looked
                                    // up on View's class rather than on the subclass.
                                    val mContextField = View::class.java.getDeclaredField("mContext")
                                    mContextField.isAccessible = true
                                    mContextField.set(nativeExpressAdView, hostActivity)
                                    changed = true
                                }
                            }
                    }
                }
            }
        }
        // An exception anywhere in the walk is logged and yields false, even if some views were
        // already changed.
        result.exceptionOrNull()?.let { e ->
            AdLogger.tag("GdtInterstitialAD").error(e)
            return false
        }
        // True only when at least one view received the Activity.
        return changed
    }

    private fun showInterstitial(ttAd: GMInterstitialAd): Boolean {
        // Without any Activity, the ad is neither given a listener nor shown, and false is
        // returned.
        val holderActivity = showActivity ?: activity ?: return false

        ttAd.setAdInterstitialListener(object : GMInterstitialAdListener {

            override fun onInterstitialAdClick() {
                clickCallback.invoke()
            }

            override fun onInterstitialShow() {
                // The context swap runs on the show event, before showCallback receives the mapped
                // ad info.
                prepareGdtAd(ttAd)
                showCallback.invoke(AdInfoMapper.InterstitialMapper.toInterstitialInfo(ttAd))
            }

            override fun onInterstitialClosed() {
                closeCallback.invoke()
            }

            // Show failures and the two events below are only logged; no BaseLoader callback fires
            // for them.
            override fun onInterstitialShowFail(error: AdError) {
                AdLogger.tag("TTMediationInterstitialAd").info("onInterstitialShowFail ：${error.code} ${error.message}")
            }

            override fun onAdLeftApplication() {
                AdLogger.tag("TTMediationInterstitialAd").info("onAdLeftApplication")
            }

            override fun onAdOpened() {
                AdLogger.tag("TTMediationInterstitialAd").info("onAdOpened")
            }
        })
        ttAd.showAd(holderActivity)
        return true
    }

    // Reads the network ad wrapped by the GroMore ad through reflection.
    @Suppress("UNCHECKED_CAST")
    private fun <T> extractRealAd(ttAd: GMInterstitialAd): T? {
        // Any reflection error produces null instead of throwing. Field "J" is looked up on
        // TTAdHeaderBidingRequestCore itself, so get succeeds only if the object held in "b" is of
        // that class.
        return runCatching {
            val tCoreField = ttAd.javaClass.getDeclaredField("b")
            tCoreField.isAccessible = true
            val mediationManager = tCoreField.get(ttAd)

            val bdtField = TTAdHeaderBidingRequestCore::class.java.getDeclaredField("J")
            bdtField.isAccessible = true
            val bdtAd = bdtField.get(mediationManager)

            bdtAd?.let {
                it.javaClass.getDeclaredField("a").apply { isAccessible = true }.get(it)
            }
        }.getOrNull() as? T
    }

    private fun prepareGdtAd(ttAd: GMInterstitialAd) {
        runCatching {
            // Runs only when the platform id equals 3. The Boolean from fixGdtContext is
            // discarded, and runCatching swallows anything thrown.
            if (ttAd.adNetworkPlatformId == 3) {
                extractRealAd<UnifiedInterstitialAD>(ttAd)?.let { fixGdtContext(it) }
            }
        }
    }
}
