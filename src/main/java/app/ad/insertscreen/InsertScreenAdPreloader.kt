/*
 * Preloads one insert-screen ad through the magic SDK and, once it is cached and rendered, passes
 * it to AdCacheManager. The start method stores the config and apply id on the base preloader,
 * then calls loadAd. Loading moves through three stages: load, then cache, then render. Each stage
 * is driven by an SDK listener callback. Each failure path stores a code and message on the base
 * class and reports them through AdConfigManager. Every failure path except the empty-list one
 * then calls retryApply.
 */
package app.ad.insertscreen

import android.magic.sdk.ad.ADConfig
import android.magic.sdk.ad.ADListenerBase
import android.magic.sdk.ad.ADListenerInsertScreen
import android.magic.sdk.ad.ADLoadListener
import android.magic.sdk.ad.ADSlot
import android.magic.sdk.ad.Consts
import android.magic.sdk.adItems.ADItem
import android.magic.sdk.adItems.ADItemInsertScreen
import android.util.Log
import android.view.View
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class InsertScreenAdPreloader : AdPreloader() {

    /**
     * 开始预加载
     */
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        setAdConfig(contentObj)
        // A null preapply falls back to apply id 0.
        setApplyId(contentObj.preapply ?: 0)
        // Runs last because its callbacks read getAdConfig, which setAdConfig has just filled.
        loadAd()
    }

    /**
     * 加载广告
     */
    fun loadAd(){
        val slot = ADSlot(getPosId(), "", Consts.IMAGE_MODE_INSERT_SCREEN)
        ADConfig.loadAD(slot, object : ADLoadListener {
            override fun onError(code: Int, message: String) {
                // The failure is stored first so the report and log read the same code and message
                // back through the getters.
                setFailCode(code)
                setFailMessage(message)
                Log.d(TAG, "请求广告失败 showId：${getAdConfig().posid} ${getFailMessage()}")
                AdConfigManager.reportPreFail(getFailCode(), getFailMessage(), getAdConfig().posid, getAdConfig().adtype,getAdConfig().reportData)
                retryApply()
            }

            override fun onNativeExpressAdLoad(ads: List<ADItem>) {
                if (ads.isNotEmpty()) {
                    // Only the first item is used. If it is not an ADItemInsertScreen, the safe
                    // cast gives null: no listener is set, nothing is cached and no failure is
                    // reported.
                    val ad = ads[0] as? ADItemInsertScreen
                    ad?.setListener(object:ADListenerInsertScreen{
                        override fun onCacheFail() {
                            // Uses the same -404 code as the empty-list branch below, with its own
                            // message.
                            setFailCode(-404)
                            setFailMessage("缓存失败")
                            Log.d(TAG, "缓存Dsp插屏广告失败 showId：${getAdConfig().posid} ${getFailMessage()}")
                            //预申请-请求成功并且请求缓存失败
                            AdConfigManager.reportPreFail(getFailCode(), getFailMessage(), getAdConfig().posid, getAdConfig().adtype,getAdConfig().reportData)
                            retryApply()
                        }

                        override fun onCacheSuccess() {
                            //判断是否获取到缓存
                            if(ad.isCached()) {
                                ad.render()
                            }
                        }

                        override fun onDispatch(param: ADListenerBase.DispatchParam) {

                        }

                        override fun onError(code: Int, message: String) {
                            setFailCode(code)
                            setFailMessage(message)
                            Log.d(TAG, "请求广告失败 showId：${getAdConfig().posid} ${getFailMessage()}")
                            AdConfigManager.reportPreFail(getFailCode(), getFailMessage(), getAdConfig().posid, getAdConfig().adtype ,getAdConfig().reportData )
                            retryApply()
                        }

                        override fun onRenderFail(adView: View?, failTitle: String, code: Int) {
                            super.onRenderFail(adView, failTitle, code)
                        }

                        override fun onRenderSuccess(view: View, width: Float, height: Float) {
                            // The success steps run only when the item confirms it is rendered.
                            // The ad reaches AdCacheManager last, after the base state changes and
                            // the success report.
                            if(ad.isRendered()){
                                getOnApplyStart().invoke()
                                onPreloadDelay(2)
                                setAvailable(false)
                                AdConfigManager.reportPreApplySuccess(1, getAdConfig().posid, getAdConfig().adtype ,getAdConfig().reportData)
                                AdCacheManager.onApplySuccess(getAdConfig(), ad)
                            }
                        }

                        override fun onAdCShow(view: View, type: Int) {
                            super.onAdCShow(view, type)
                        }

                        override fun onAdCClose() {
                            super.onAdCClose()
                        }

                        override fun onAdClicked(view: View, type: Int) {
                            super.onAdClicked(view, type)
                        }
                    })
                    // cache is called after setListener so that the cache and render callbacks
                    // reach the listener above.
                    ad?.cache()
                }else {
                    // An empty ad list is reported as a failure but, unlike the other failure
                    // paths, does not call retryApply.
                    setFailCode(-404)
                    setFailMessage("无广告数据")
                    Log.d(TAG, "请求广告失败 showId：${getAdConfig().posid} ${getFailMessage()}")
                    AdConfigManager.reportPreFail(getFailCode(), getFailMessage(), getAdConfig().posid, getAdConfig().adtype,getAdConfig().reportData )
                }
            }
        })
    }
}
