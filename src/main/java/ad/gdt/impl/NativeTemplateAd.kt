/*
 * Preloads GDT native express (template) ads for an AdConfig, renders every view that comes back
 * and caches each view that renders successfully. start builds a NativeExpressAD with the
 * application context and the size from adSize, and requests at most 3 ads. onADLoaded renders all
 * the views and reports how many arrived; each view then reports its own render success or
 * failure. Click, close and exposure events are forwarded to a listener stored as a tag on the
 * view under the "adview_ad_listener" id, so a view without that tag ignores them.
 */
package ad.gdt.impl

import android.util.Log
import ad.gdt.support.ResourceUtils
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

/*
 * 广点通 模板自渲染 广告预申请
 */
class NativeTemplateAd : AdPreloader() , NativeExpressAD.NativeExpressADListener {

    var nativeExpressAD: NativeExpressAD? = null

    override fun start(contentObj : AdConfig){
        super.start(contentObj)
        this.adConfig = contentObj
        val  posid = contentObj.posid
        // preload defaults to 1 and is capped at 3; for example, a preload of 5 requests 3 ads,
        // while 0 is passed through unchanged.
        var preload = contentObj.preload ?:1;
        if (preload > 3) preload = 3
        nativeExpressAD = NativeExpressAD(AdViewFactory.app, adSize(), posid, this)
        nativeExpressAD!!.loadAD(preload)
    }

    /**
     * width and height are read only by adSize during start, so any change must happen before
     * start is called.
     */
    var width = ADSize.FULL_WIDTH
    var height = ADSize.AUTO_HEIGHT
    fun renderAll(views: List<NativeExpressADView>){
        for (aView in views) {
            aView.render()
        }
    }

    fun adSize(): ADSize {
        return ADSize(width, height)
    }

    override fun onADClicked(v: NativeExpressADView?) {
        //点击了广告
        try {
            // Only the click handler catches exceptions from the tag lookup or the listener call,
            // and it logs them.
            val tag = v?.getTag(ResourceUtils.getIdByName(AdViewFactory.app, "adview_ad_listener"))
            (tag as? NativeExpressAD.NativeExpressADListener)?.onADClicked(v)
        }catch (e : Exception){
            Log.e(TAG, "${e.message ?:""}")
        }

    }

    override fun onADCloseOverlay(v: NativeExpressADView?) {
    }

    override fun onADClosed(v: NativeExpressADView?) {
        //关闭了广告

        val tag = v?.getTag(ResourceUtils.getIdByName(AdViewFactory.app, "adview_ad_listener"))
        (tag as? NativeExpressAD.NativeExpressADListener)?.onADClosed(v)

    }

    override fun onADExposure(v: NativeExpressADView?) {
        val tag = v?.getTag(ResourceUtils.getIdByName(AdViewFactory.app, "adview_ad_listener"))
        (tag as? NativeExpressAD.NativeExpressADListener)?.onADExposure(v)
    }

    override fun onADLeftApplication(v: NativeExpressADView?) {
    }

    override fun onADLoaded(v: List<NativeExpressADView>?) {

        // A null or empty result is only logged; it is not reported as a failure and does not
        // trigger a retry.
        if (v == null || v.isEmpty()) {
            Log.d(TAG,"请求广告为空 showId：${adConfig.posid}")
            return
        }

        Log.d(TAG,"广点通模板返回广告${ v.size}条 showId：${adConfig.posid}")

        renderAll(v)

        // Success is reported with v.size before any render result arrives, so the count is the
        // number of views returned, not the number rendered.
        onPreloadDelay(2);
        setAvailable(false)

        val posid = adConfig.posid
        AdConfigManager.reportPreApplySuccess(v.size, posid, adConfig.adtype, adConfig.reportData)
    }

    override fun onADOpenOverlay(v: NativeExpressADView?) {
    }

    override fun onNoAD(adError: AdError?) {

        setFailCode(adError?.errorCode);
        setFailMessage(adError?.errorMsg);


        Log.d(TAG,"请求广告失败 showId：${adConfig.posid} ${getFailMessage()}")
        AdConfigManager.reportPreFail(getFailCode(),getFailMessage(), adConfig.posid,adConfig.adtype,
            adConfig.reportData)

        retryApply();
    }

    override fun onRenderFail(v: NativeExpressADView?) {

        // Each view that fails to render reports the fixed code 404 and calls retryApply on its
        // own, so several failures lead to several retries.
        setFailCode(404);
        setFailMessage("GdtTemplateAd onRenderFail");


        Log.d(TAG,"渲染失败 showId：${adConfig.posid} ${getFailMessage()}")
        AdConfigManager.reportPreRenderFail(adConfig.posid, getFailCode(), getFailMessage(),adConfig.adtype,adConfig.reportData)
        retryApply()
    }

    override fun onRenderSuccess(v: NativeExpressADView?) {
         // The rendered view itself is cached, not this preloader.
         if(v == null) return
         AdConfigManager.reportPreRenderSuccess(adConfig.posid, adConfig.adtype, adConfig.reportData)
         AdCacheManager.onApplySuccess(adConfig,v)
    }
}
