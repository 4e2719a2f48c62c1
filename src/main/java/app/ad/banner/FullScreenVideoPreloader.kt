/*
 * Requests full-screen video ads from the TTAdNative SDK for one position and hands each loaded ad
 * to AdCacheManager. start reads the request settings from AdConfig and, only when AdManagerHolder
 * supplies a manager, creates the loader and calls loadAd. loadAd builds an AdSlot and sends a
 * single request, and its listener reports the outcome through AdConfigManager. A failed request
 * ends in retryApply, while a loaded ad is cached and isAvailable is cleared.
 */
package app.ad.banner

import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import app.ad.express.AdManagerHolder
import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.device.DeviceInfo
import selviria.ad.preload.AdCacheManager
import selviria.ad.preload.AdPreloader
import selviria.ad.repository.AdConfigManager

class FullScreenVideoPreloader : AdPreloader() {
    /**
     * Assigned only in start when AdManagerHolder.get() is non-null, so calling loadAd before that
     * throws on the uninitialized lateinit field.
     */
    lateinit var mTTAdNative: TTAdNative

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)

        // A missing preload value defaults to 1 and larger values are capped, e.g. 5 becomes 3.
        var preloadCount = contentObj.preload ?: 1
        if (preloadCount > 3) {
            preloadCount = 3
        }
        applyId = contentObj.preapply ?: 0
        // Without a manager nothing further happens: no loader is created and no request is sent.
        if (AdManagerHolder.get() != null) {
            mTTAdNative = AdManagerHolder.get()!!.createAdNative(AdViewFactory.app)
            AdViewFactory.app.resources
            loadAd(preloadCount, screenWidthDp, screenHeightDp)
        }

    }

    fun loadAd(preloadCount: Int, screenWidthDp: Float, screenHeightDp: Float) {

        val adSlot = AdSlot.Builder()
            .setCodeId(posId)
            .setSupportDeepLink(true)
            .setExpressViewAcceptedSize(500f, 500f)
            .setImageAcceptedSize(1080, 1920)
            .setUserID(DeviceInfo.getUserId().toString() + "") //用户id
            .setOrientation(TTAdConstant.VERTICAL) //期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
            .build()

        //请求广告
        mTTAdNative.loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {
            // Records the error code and message, reports them, then leaves the next attempt to
            // retryApply.
            override fun onError(code: Int, message: String?) {
                failCode = code
                failMessage = message
                Log.d(TAG, "请求广告失败 showId：" + adConfig.posid + " " + failMessage)
                AdConfigManager.reportPreFail(
                    failCode,
                    failMessage,
                    adConfig.posid,
                    adConfig.adtype,
                    adConfig.reportData
                )
                retryApply()
            }

            override fun onFullScreenVideoAdLoad(ttFullScreenVideoAd: TTFullScreenVideoAd?) {
                // A null ad is only logged: nothing is reported and no retry starts.
                if (ttFullScreenVideoAd == null) {
                    Log.d(TAG, "请求广告为空 showId：" + adConfig.posid)
                    return
                }
                Log.d(TAG, "穿山甲模板返回广告1条 showId：" + adConfig.posid)
                onPreloadDelay(2);
                isAvailable = false;

                AdConfigManager.reportPreApplySuccess(
                    1,
                    adConfig.posid,
                    adConfig.adtype,
                    adConfig.reportData
                )
                AdCacheManager.onApplySuccess(adConfig, ttFullScreenVideoAd)
            }

            override fun onFullScreenVideoCached(ttFullScreenVideoAd: TTFullScreenVideoAd?) {

            }

            override fun onFullScreenVideoCached() {

            }
        })
    }


}
