/*
 * Preloads a rewarded video ad and forwards its SDK events to at most one listener. start saves
 * the config, derives applyId from preapply, builds the ad with the application context, then
 * loads it. onADLoad runs onApplyStart, reports success, sets isAvailable to false and hands the
 * adapter to AdCacheManager. onError stores and reports the failure, then retries. onVideoCached
 * only logs and is not forwarded.
 */
package ad.gdt.impl

import android.util.Log
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class RewardVideoAdAdapter : AdPreloader(), RewardVideoADListener {
    var rewardVideoAd: RewardVideoAD? = null
        private set
    private var listener: RewardVideoADListener? = null
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        // A missing preapply gives applyId 0; otherwise its numeric value is used, so a preapply
        // of 3 gives applyId 3.
        applyId = if (contentObj.preapply == null) {
            0
        } else {
            contentObj.preapply!!.toInt()
        }
        rewardVideoAd = RewardVideoAD(AdViewFactory.getApp(), posId, this)
        rewardVideoAd!!.loadAD()
    }

    fun setListener(listener: RewardVideoADListener) {
        this.listener = listener
    }

    override fun onADClick() {
        Log.i(tag, "广点通激励视频 onADClick")
        listener?.onADClick()
    }

    override fun onADClose() {
        Log.i(tag, "广点通激励视频 onADClose")
        listener?.onADClose()
    }

    override fun onADExpose() {
        Log.i(tag, "广点通激励视频 onADExpose")
        listener?.onADExpose()
    }

    override fun onADLoad() {
        Log.i(tag, "广点通激励视频 onADLoad")
        // onApplyStart is invoked before the success report and before the adapter is handed to
        // the cache.
        onApplyStart.invoke()
        onPreloadDelay(2)
        isAvailable = false
        AdConfigManager.reportPreApplySuccess(1, adConfig.posid, adConfig.adtype, adConfig.reportData)
        AdCacheManager.onApplySuccess(adConfig, this)
    }

    override fun onADShow() {
        listener?.onADShow()
    }

    override fun onError(e: AdError?) {
        failCode = e?.errorCode
        failMessage = e?.errorMsg
        Log.d(tag, "广点通激励视频 请求广告失败 showId：" + adConfig.posid + " " + failMessage)
        AdConfigManager.reportPreFail(
            failCode,
            failMessage,
            adConfig.posid,
            adConfig.adtype,
            adConfig.reportData
        )
        // Retry is requested only after the failure has been reported, with failCode and
        // failMessage already set. A null error leaves both null.
        retryApply()
    }

    override fun onReward(map: Map<String, Any>?) {
        Log.i(tag, "广点通激励视频 onReward")
        listener?.onReward(map)
    }

    override fun onVideoCached() {
        Log.i(tag, "广点通激励视频 onVideoCached")
    }

    override fun onVideoComplete() {
        Log.i(tag, "广点通激励视频 onVideoComplete")
        listener?.onVideoComplete()
    }
}
