/*
 * Loads a Kuaishou splash ad when create is called and shows it in the container given to loadAD.
 * Whichever comes second, the load result or loadAD, triggers the display. The load listener
 * stores the ad and calls showAd if loadAD already set pendingShow. showAd gets a Fragment from
 * the ad, puts it into the container's FragmentManager, and forwards show, click, skip and end
 * events to the base callbacks and AdEventTracker.
 */
package ad.kuaishou.feed

import ad.AdView
import ad.kuaishou.feed.KsLoadManagerHolder
import app.ad.support.AdLogger
import ad.kuaishou.track.event.AdEventTracker
import android.app.Activity
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsSplashScreenAd
import selviria.ad.base.BaseAdView
import selviria.ad.view.ks.KsSplashHelper

class KsSplashAd : BaseAdView() {

    private var splashScreenAd: KsSplashScreenAd? = null
    private var pendingShow = false
    private var shown = false

    override fun create(posId: String, sspName: String, prio: Int): AdView {
        super.create(posId, sspName, prio)
        setSkipCache(false)
        // posId must parse as a Long, otherwise toLong throws before any request is made.
        val scene: KsScene = KsScene.Builder(posId.toLong()).build()
        scene.adNum = 1
        // If no load manager is available, the safe call skips the request, and neither the load
        // nor the error callback fires.
        KsLoadManagerHolder.getLoadManager()?.loadSplashScreenAd(
            scene,
            object : KsLoadManager.SplashScreenAdListener {
                override fun onSplashScreenAdLoad(splashScreenAd: KsSplashScreenAd?) {
                    // The load callback fires before the ad is stored, and also when the returned
                    // ad is null.
                    getLoadCallback().invoke()
                    this@KsSplashAd.splashScreenAd = splashScreenAd
                    // Only shows here if loadAD ran first; it uses the container that loadAD
                    // stored.
                    if (this@KsSplashAd.splashScreenAd != null && pendingShow) {
                        container?.let { showAd(it) }
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    // The code and message are stored before the error callback runs, so the
                    // callback can read them.
                    setErrorCode(code)
                    setErrorMessage(msg)
                    getErrorCallback().invoke()
                }

                override fun onRequestResult(adNumber: Int) {}
            }
        )
        return this
    }

    override fun destroy() {
        super.destroy()
        container?.let { KsSplashHelper.unWrapper(it) }
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, fullScreen: Boolean) {
        super.loadAD(container, fullScreen)
        setContainer(container)
        // Show right away if the ad is already loaded, otherwise once it arrives
        if (splashScreenAd == null || shown) {
            // The flag stays set, so a later load result with a non-null ad calls showAd.
            pendingShow = true
        } else {
            showAd(container)
        }
    }

    private fun showAd(v: ViewGroup) {
        try {
            // Set before getFragment, so a failed attempt still counts as shown.
            shown = true
            val splashFragment =
                splashScreenAd?.getFragment(object : KsSplashScreenAd.SplashScreenAdInteractionListener {
                    override fun onAdShowEnd() {
                        getShowEndCallback().invoke()
                        AdEventTracker.trackAdEvent(v)
                    }

                    override fun onDownloadTipsDialogCancel() {
                    }

                    override fun onDownloadTipsDialogDismiss() {
                    }

                    override fun onDownloadTipsDialogShow() {
                    }

                    override fun onAdShowError(code: Int, extra: String?) {
                    }

                    override fun onAdShowStart() {
                        getShowStartCallback().invoke()
                        AdEventTracker.trackAdShowStart(v)
                    }

                    override fun onAdClicked() {
                        getClickCallback().invoke()
                        AdEventTracker.trackAdEvent(v)
                    }

                    override fun onSkippedAd() {
                        getSkipCallback().invoke()
                        AdEventTracker.trackAdEvent(v)
                    }
                })
            // With no fragment, nothing is shown and no callback fires.
            if (splashFragment != null) {
                (v.context as? Activity)?.apply {
                    // commitAllowingStateLoss lets the replace go through even after the
                    // activity's state has been saved.
                    if (!isFinishing) {
                        (KsSplashHelper.unWrapper(v) as? FragmentManager)?.beginTransaction()
                            ?.replace(
                                v.id,
                                splashFragment
                            )?.commitAllowingStateLoss()
                    }
                }
            }
        } catch (e: Throwable) {
            // Every Throwable is only logged, so the caller gets no error callback for a failed
            // show.
            AdLogger.tag("KSSplashAd").error(e.toString())
        }
    }
}
