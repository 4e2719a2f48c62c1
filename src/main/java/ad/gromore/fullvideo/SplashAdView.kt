/*
 * Wraps a mediation splash ad. create builds the GMSplashAd, attaches listeners that forward show,
 * skip, dismiss and click events to the base-class callbacks, then starts loading with a slot
 * sized to the screen. loadAD must come after create, because mTTSplashAd is set only there. When
 * showType is 2, loadAD shows the ad at once. Otherwise the load-success callback shows it if
 * showOnLoad was requested.
 */
package ad.gromore.fullvideo

import ad.AdView
import ad.ac.a.d.ADMA
import ad.gromore.config.BaseAdView
import app.ad.mapper.AdSlotConfigs
import app.ad.mapper.AdInfoMapper
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.lib.common.util.ScreenUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAd
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash
import kotlin.math.roundToInt

class SplashAdView: BaseAdView() {

    /**
     * lateinit, so calling loadAD before create throws UninitializedPropertyAccessException.
     */
    private lateinit var mTTSplashAd: GMSplashAd

    private var showOnLoad: Boolean = false

    /**
     * Set by onAdSkip and never reset, so every later onAdDismiss on this instance skips
     * adDismissCallback.
     */
    private var skipped: Boolean = false

    override fun create(posId: String,sspName: String, showRate: Int): AdView {
        super.create(posId, sspName, showRate)
        setLoaded(false)

        //1、创建 GMSplashAd, 传入广告位 ID
        val activity = BaseActivity.context
        mTTSplashAd = GMSplashAd(activity, posId).apply {
            setAdSplashListener(object : GMSplashAdListener {
                // Show failures are ignored and fire no callback.
                override fun onAdShowFail(adError: AdError) {}

                override fun onAdSkip() {
                    skipped = true
                    skipCallback()
                }

                override fun onAdDismiss() {
                    // A skip is followed by a dismiss, and this check keeps a skip from also
                    // reporting a dismiss.
                    if(!skipped) {
                        adDismissCallback()
                    }
                }

                override fun onAdShow() {
                    // showInfo is assigned before showCallback runs, so the callback can read it.
                    showInfo = ADMA.d(mTTSplashAd, 100)
                    showCallback.invoke(AdInfoMapper.map(mTTSplashAd))
                }

                override fun onAdClicked() {
                    adClickCallback()
                }

            })
        }

        //2、创建 AdSlot 进行广告位参数配置
        //3、获取到 AdSlot
        val splashAdSlot = GMAdSlotSplash.Builder()
            .setImageAdSize(ScreenUtils.getScreenWidth(), (ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(39f)).roundToInt())
            .setSplashPreLoad(true)
            .setMuted(false)
            .setVolume(1f)
            .setGMAdSlotGDTOption(AdSlotConfigs.gdtOption())
            .setGMAdSlotBaiduOption(AdSlotConfigs.baiduOption())
            .setTimeOut(5000)
            .setSplashButtonType(1)
            .setDownloadType(1)
            .build()
        //4、加载开屏广告
        mTTSplashAd.loadAd(splashAdSlot, object :GMSplashAdLoadCallback{
            override fun onSplashAdLoadSuccess() {
                loadSuccessCallback()
                // showOnLoad is read when loading succeeds, so a later loadAD call does not show
                // the ad from here.
                if(showOnLoad){
                    mTTSplashAd.showAd(container)
                }
            }

            override fun onSplashAdLoadFail(error: AdError) {
                errorCode = error.code
                // Falls back to a fixed text when the SDK gives no message.
                errorMessage = error.message ?: "未知错误"
                loadFailCallback()
            }

            override fun onAdLoadTimeout() {
                // A timeout takes the same failure path as a load error, with a fixed code and
                // message.
                errorCode = -404
                errorMessage = "mediation splash time out"
                loadFailCallback()
            }

        })
        return this
    }

    override fun loadAD(container: ViewGroup, showOnLoad: Boolean) {
        super.loadAD(container, showOnLoad)
        if(showType == 2) {
            mTTSplashAd.showAd(container)
        } else {
            // With showOnLoad set, showing is deferred to onSplashAdLoadSuccess, which then calls
            // showAd with the container passed here.
            this.showOnLoad = showOnLoad
        }
    }

}
