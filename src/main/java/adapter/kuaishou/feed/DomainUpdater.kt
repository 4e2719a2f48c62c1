/*
 * Wraps a Kuaishou feed ad as a BaseAdView and shows it inside a caller-supplied container. create
 * either adopts a preloaded KsFeedAd from AdCacheManager or requests one through
 * KsLoadManagerHolder, and loadAD attaches the ad's feed view to the container. The two calls may
 * finish in either order. If loadAD runs before any ad exists, it records pendingRender, and
 * onFeedAdLoad then renders as soon as the ad arrives. A cached ad takes precedence over a loaded
 * one, and bindAdListener routes SDK interaction events to the base callbacks and AdEventTracker.
 */
package adapter.kuaishou.feed

import ad.AdView
import adapter.kuaishou.tracking.event.AdEventTracker
import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.lib.common.util.ScreenUtils
import com.kwad.sdk.api.KsFeedAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import java.lang.reflect.Field
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class DomainUpdater: BaseAdView() {

    /**
     * Set only by tryLoadFromCache; while non-null, loadAD renders this ad and ignores loadedAd.
     */
    private var cachedAd: KsFeedAd? = null
    private var loadedAd : KsFeedAd? = null
    /**
     * True when loadAD asked for rendering before any ad was available, so that onFeedAdLoad
     * renders immediately on arrival.
     */
    private var pendingRender = false
    /**
     * Keeps onShowCallback and expose tracking to a single firing per instance, even if the SDK
     * reports onAdShow more than once.
     */
    private var shown = false

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        setSspName(sspName)
        setAdType(adType)
        setPosId(posId)
        // A cache hit skips super.create and the network request entirely; only the cache use is
        // reported.
        if (tryLoadFromCache()) {
            AdConfigManager.reportApplyCache(sspName, adType, source, posId)
        } else {
            super.create(posId, sspName, adType)
            // posId must parse as a Long, so a non-numeric id throws NumberFormatException before
            // any request is made; the width and height below are converted from dp to px.
            val scene = KsScene.Builder(posId.toLong()).build()
            scene.setAdNum(1)
            scene.setWidth(ScreenUtils.dipTopx(adWidth))
            scene.setHeight(ScreenUtils.dipTopx(adHeight))
            // If the holder returns no load manager, no request is sent and no callback ever
            // fires.
            KsLoadManagerHolder.ksLoadManager()?.loadConfigFeedAd(scene, object : KsLoadManager.FeedAdListener {
                override fun onError(code: Int, msg: String) {
                    reportErrorCode(code)
                    reportErrorMessage(msg)
                    onErrorCallback.invoke()
                    container?.removeAllViews()
                }

                override fun onFeedAdLoad(list: List<KsFeedAd>?) {
                    // A null or empty list is dropped silently, so neither the loaded nor the
                    // error callback fires; only the first ad is used, matching setAdNum(1).
                    if (!list.isNullOrEmpty()) {
                        setRequesting(false)
                        loadedAd = list[0]
                        bindAdListener(loadedAd)
                        onLoadedCallback.invoke()
                        if (pendingRender) {
                            container?.removeAllViews()
                            val layoutParams = FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                            layoutParams.gravity = Gravity.CENTER
                            container?.addView(loadedAd?.getFeedView(container?.context ?: AdViewFactory.app), layoutParams)
                            AdConfigManager.reportRenderSuccess(sspName, adType, posId, source, script?.contentObj?.reportData)
                        }
                    }
                }
            })
        }
        return this
    }

    override fun destroy() {
        super.destroy()
    }

    fun bindAdListener(ksFeedAd: KsFeedAd?) {
        ksFeedAd?.setAdInteractionListener(object : KsFeedAd.AdInteractionListener {
            override fun onAdClicked() {
                onClickCallback.invoke()
                AdEventTracker.trackClick(container)
            }

            override fun onAdShow() {
                if (!shown) {
                    onShowCallback.invoke()
                    shown = true
                    AdEventTracker.trackExpose(container)
                }
            }

            override fun onDislikeClicked() {
                container?.removeAllViews()
                AdEventTracker.trackClick(container)
            }

            override fun onDownloadTipsDialogShow() = Unit

            override fun onDownloadTipsDialogDismiss() = Unit

        })
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, pendingRender: Boolean) {
        super.loadAD(container, pendingRender)
        // Render tracking runs only when both the script and its contentObj exist.
        AdConfigManager.getScript(sspName, adType)?.let {
            val adConfig = it.contentObj ?: return@let
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            AdEventTracker.trackRender(toEventParams(adConfig), container, 12)
        }
        // View has no public setter for its context, so the private mContext field is written
        // reflectively; a lookup or access failure propagates as the declared exceptions.
        if (container.context !is Activity) {
            val activityContext = BaseActivity.context
            if (activityContext != null) {
                //如果传进来的不是activity，又有activity可用，强制替换
                val declaredField: Field = View::class.java.getDeclaredField("mContext")
                declaredField.isAccessible = true
                declaredField.set(container, activityContext)
            }
        }
        // The cached path binds its listener here, because tryLoadFromCache does not, and it
        // reports no render success, unlike the loaded path.
        val feedAd = cachedAd
        if (feedAd != null) {
            trackContainer(container)
            //读取缓存对象渲染
            container.removeAllViews()
            val layoutParams = FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            bindAdListener(cachedAd)
            container.addView(cachedAd?.getFeedView(container.context ?: AdViewFactory.app), layoutParams)
        } else {
            val currentAd = loadedAd
            trackContainer(container)
            if (currentAd != null) {
                container.removeAllViews()
                val layoutParams = FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER
                container.addView(loadedAd?.getFeedView(container.context ?: AdViewFactory.app), layoutParams)
                AdConfigManager.reportRenderSuccess(
                    sspName, adType, posId, source, script?.contentObj?.reportData)
            } else {
                // With no ad ready, the flag defers rendering to onFeedAdLoad; if it is false, a
                // later load does not display anything.
                this.pendingRender = pendingRender
            }
        }
    }

    /**
     * Returns true only when preload is enabled and the cache holds a KsFeedAd. On a miss it
     * reports and calls requestLoad, yet still returns false, so create also issues its own
     * request.
     */
    fun tryLoadFromCache(): Boolean {
        if (AdConfigManager.checkIsPreload(sspName, adType)) {
            val cachedAd = AdCacheManager.getCachedAd(sspName, adType, source, posId)
            if (cachedAd is KsFeedAd) {
                this.cachedAd = cachedAd
                setLoadState(2)
                setFromCache(true)
                setRequesting(false)
                return true
            } else {
                AdConfigManager.reportNoS(sspName, adType, source, script?.contentObj?.reportData)
                requestLoad()
            }
        }
        return false
    }

}
