/*
 * Loads one template express ad through NativeExpressAD2, or reuses a preloaded one from
 * AdCacheManager, and shows it in the container passed to loadAD. create tries loadFromCache first
 * and only sends a request on a miss. The result then arrives in onLoadSuccess or onNoAD and is
 * passed on through the BaseAdView callbacks. loadAD either attaches the cached ad's view directly
 * or renders the loaded ad. If the ad has not arrived yet, loadAD stores renderOnLoad so that
 * onLoadSuccess renders it later. Render, exposure, click and close events come back through the
 * listener set in bindListener, which puts the rendered view into adContainer() and reports to
 * AdConfigManager.
 */
package ad.gdt.interstitial

import ad.AdView

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.qq.e.ads.nativ.express2.AdEventListener
import com.qq.e.ads.nativ.express2.NativeExpressAD2
import com.qq.e.ads.nativ.express2.NativeExpressADData2
import com.qq.e.ads.nativ.express2.VideoOption2
import com.qq.e.comm.util.AdError

import kotlin.math.roundToInt

import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

import ad.gdt.tracking.core.AdEventTracker
import app.core.config.AdConfigHolder

/**
 * Acts as its own load listener, so the result of loadAd in create arrives in onLoadSuccess or
 * onNoAD on this instance.
 */
class DomainUpdater : BaseAdView(), NativeExpressAD2.AdLoadListener {
    private val tag = "GdtAd2"
    /**
     * Ad delivered by onLoadSuccess; it is null until then and is rendered by loadAD or
     * onLoadSuccess.
     */
    private var adData: NativeExpressADData2? = null
    /**
     * Ad taken from AdCacheManager by loadFromCache; when it is set, loadAD shows it instead of
     * adData and no load request is made.
     */
    private var cachedAd: NativeExpressADData2? = null
    /**
     * Set by loadAD when it runs before an ad has arrived; onLoadSuccess checks it to render at
     * once.
     */
    private var renderOnLoad = false

    override fun create(posId: String, sspName: String, position: Int): AdView {
        setSspName(sspName)
        setPosition(position)
        setPosId(posId)
        // The identity fields are set before loadFromCache because it reads them back through
        // currentPosId, currentPosition and currentSspName.
        setLoaded(false)
        
        // On a cache hit the method returns before super.create and before any request, so the
        // cached ad is the only ad this instance holds.
        if (loadFromCache()) {
            AdConfigManager.reportApplyCache(sspName, position, currentAdType(), posId)
            return this
        }

        super.create(posId, sspName, position)
        
        val nativeExpressAD = NativeExpressAD2(AdViewFactory.app, posId, this)
        // Width and height are rounded to whole pixels, e.g. 359.6 becomes 360.
        nativeExpressAD.setAdSize(adWidth().roundToInt(), adHeight().roundToInt())
                // Video autoplays muted on Wi-Fi only, the detail page plays with sound, and both
                // duration limits are 0.
                val option =
                    VideoOption2.Builder()
                .setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.WIFI)
                        .setAutoPlayMuted(true)
                        .setDetailPageMuted(false)
                .setMaxVideoDuration(0)
                .setMinVideoDuration(0).build()
        nativeExpressAD.setVideoOption2(option)
        // Requests a single ad; onLoadSuccess reads only index 0 of the returned list.
        nativeExpressAD.loadAd(1)
        return this
    }

    override fun destroy() {
        super.destroy()
        // Both ads are destroyed because either one may be held; the ?. calls skip whichever is
        // null.
        adData?.destroy()
        cachedAd?.destroy()
    }

        override fun loadAD(container: ViewGroup, renderOnLoad: Boolean) {
        super.loadAD(container, renderOnLoad)
        val posId = currentPosId()
        val position = currentPosition()
        val script = AdConfigManager.getScript(posId, position)
        val scriptObj = script?.contentObj
        
        // Load tracking runs only when the position has a script with a content object.
        if (scriptObj != null) {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            
            val configHolder = toConfigHolder(scriptObj)
            AdEventTracker.trackLoad(configHolder, container, 6)
        }

        // A cached ad is shown by adding its view directly, without calling render, after its
        // listener is bound so its events reach eventHandler.
        if (cachedAd != null) {
                prepareContainer(container)
                container.removeAllViews()
                val params =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                params.gravity = Gravity.CENTER
            bindListener(cachedAd)
            container.addView(cachedAd?.getAdView())
            } else {
                // With no ad loaded yet, only the flag is kept, and onLoadSuccess acts on it.
                val currentData = adData
                prepareContainer(container)
                if (currentData != null) {
                    container.removeAllViews()
                    // render does not add the view here; onRenderSuccess in bindListener puts it
                    // into adContainer().
                    this.adData?.let {
                            it.render()
                        }
                    } else {
                        // Not loaded yet: render as soon as the ad arrives
                        this.renderOnLoad = renderOnLoad
                    }
                }
    }

    // Takes a preloaded ad from the cache if one is available; reports a miss otherwise
    fun loadFromCache(): Boolean {
        val posId = currentPosId()
        val position = currentPosition()
        val isPreloaded = AdConfigManager.checkIsPreload(posId, position)
        
        // When the position is not set up for preload, nothing is reported and false is returned,
        // so create goes on to a normal load.
        if (isPreloaded) {
            val adType = currentAdType()
            val sspName = currentSspName()
            val cachedAd = AdCacheManager.getCachedAd(posId, position, adType, sspName)
            // A null result or an ad of another type fails this check and is reported as a miss
            // below.
            if (cachedAd is NativeExpressADData2) {
					this.cachedAd = cachedAd
                setAdState(2)
                setCached(true)
					setLoading(false)
					return true
				}
				
            val scriptObj = currentScript()
            val reportData = scriptObj?.contentObj?.reportData
            AdConfigManager.reportNoS(posId, position, adType, reportData)
            handleCacheMiss()
			}
        
        return false
    }

    /**
     * Used for both cached and freshly loaded ads; a null argument leaves no listener bound.
     */
    fun bindListener(currentData: NativeExpressADData2?) {
        currentData?.setAdEventListener(object : AdEventListener {
            override fun onAdClosed() {
                eventHandler.onClosed()
            }

            override fun onClick() {
                eventHandler.onClicked()
            }

            override fun onExposed() {
                eventHandler.onExposed()
            }

            // A failed render sets code 404, calls the fail callback, then reports the failure
            // with null for two of its arguments.
            override fun onRenderFail() {
				setErrorCode(404)
				setErrorMessage("GdtTemplateAd onRenderFail")
				failCallback().invoke()
				val posId = currentPosId()
				val position = currentPosition()
				val sspName = currentSspName()
					val adType = currentAdType()
                val scriptObj = currentScript()
                val reportData = scriptObj?.contentObj?.reportData
				AdConfigManager.reportRenderFail(posId, position, null, null, sspName, adType, reportData)
            }

            override fun onRenderSuccess() {
                // The container is cleared before the view is added, so a repeated render leaves
                // only one ad view.
                adContainer()?.removeAllViews()
                if (currentData.getAdView() != null) {
                    adContainer()?.addView(currentData.getAdView())
                }
					
                val posId = currentPosId()
                val position = currentPosition()
                val sspName = currentSspName()
                    val adType = currentAdType()
                    val scriptObj = currentScript()
                    val reportData = scriptObj?.contentObj?.reportData
                	AdConfigManager.reportRenderSuccess(posId, position, sspName, adType, reportData)
            }
        })
    }

    /**
     * Shared by every listener that bindListener creates; each handler calls the matching
     * BaseAdView callback and AdEventTracker with the current container.
     */
    private val eventHandler = object {
				fun onExposed() {
					Log.i(tag, "onADExposure")
					exposureCallback().invoke()
                AdEventTracker.trackExposure(adContainer())
			}
			
				fun onClosed() {
                val container = adContainer()
                // The container is cleared and hidden only if it exists and has children; the
                // close callback runs in every case.
                if (container != null && container.childCount > 0) {
                        adContainer()?.removeAllViews()
                        adContainer()?.visibility = View.GONE
					}
					closeCallback().invoke()
                AdEventTracker.trackClick(adContainer())
			}
			
			fun onClicked() {
					Log.i(tag, "onADClicked")
					clickCallback().invoke()
                AdEventTracker.trackClick(adContainer())
			}
		}
		
		override fun onLoadSuccess(datas: List<NativeExpressADData2>?) {
            adData?.render()
            
        // A null list counts as empty: datas = null gives size 0 and takes the 404 branch.
        if ((datas?.size ?: 0) > 0) {
				setLoading(false)
				adData = datas?.get(0)
				bindListener(adData)
				successCallback()?.invoke()
                // renderOnLoad is true only if loadAD ran before this callback; otherwise loadAD
                // renders the ad when it is called.
                if (renderOnLoad) {
						adContainer()?.removeAllViews()
						adData?.render()
					}
				} else {
					setErrorCode(404)
					setErrorMessage("GdtTemplateAd2 ad empty")
					failCallback()?.invoke()
			}
		}
		
    override fun onNoAD(error: AdError?) {
        // error may be null; then code and message are set to null and the log prints null for
        // both.
        setErrorCode(error?.errorCode)
        setErrorMessage(error?.errorMsg)
        failCallback()?.invoke()
        AdConfigHolder.clear()
        Log.i(tag, String.format("onNoAD, error code: %d, error msg: %s", error?.errorCode, error?.errorMsg))
    }
}
