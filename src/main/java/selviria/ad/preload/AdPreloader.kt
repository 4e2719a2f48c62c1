/*
 * Base logic for preloading one ad slot. start stores the config, reports the pre-apply, works out
 * the slot's width and height in dp from dimen resources, and starts a two-second timeout check.
 * The outcome then comes in through onApplySuccess or reportApplySuccess, which clear isAvailable
 * so the timeout report is skipped, or through onFail, which reports the failure and may retry
 * through AdCacheManager. start must run first, because contentObj is lateinit.
 */
package selviria.ad.preload

import android.app.Activity
import android.content.res.Resources
import android.util.Log

import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.lib.common.util.ScreenUtils

import magic.support.res.ResUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import selviria.ad.AdViewFactory
import selviria.ad.data.AdConfig
import selviria.ad.repository.AdConfigManager

abstract class AdPreloader {


    /**
     * Hold the last values passed to onFail, which reports them together.
     */
    var failCode: Int? = null
    var failMessage: String? = ""
    /**
     * Assigned only in start; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var contentObj: AdConfig
    var posId: String = ""
        private set
    /**
     * Sent with every success report; nothing in this class assigns it.
     */
    var applyId:Int = 0


    val onApplyStart: () -> Unit = {}

    /**
     * Called by the timer that start launches, and only while isAvailable is still true.
     */
    val onTimeout: () -> Unit = {
        AdConfigManager.reportPreTimeOut(posId,contentObj.reportData)
    }
    /**
     * Both success paths set this to false; the timeout coroutine reads it after its delay.
     */
    var isAvailable = true

    var widthDp:Float = 0f
        private set
    var heightDp:Float = 0f
        private set

    /**
     * 预约配置策略
     */
    open fun start(contentObj: AdConfig) {
        this.contentObj = contentObj
        posId = contentObj.posid
        AdConfigManager.reportPreApply(posId,contentObj.adtype,contentObj.reportData)

        // A missing width or height becomes 0, which skips the override branches below.
        var screenWidth = contentObj.width?:0
        var screenHeight = contentObj.height?:0



        val dm = AdViewFactory.app.resources
        // The defaults are set first, so a slot with no usable size keeps the dp_300 by dp_260
        // values.
        widthDp = getScreenSizeDp(dm).first
        heightDp = getScreenSizeDp(dm).second
        // Example: a width of 480 looks up dp_480; if no such dimen exists, the id is 0 and the
        // leading digit 4 selects dp_468. A width of exactly 400 keeps the default.
        if(screenWidth > 0 && screenWidth !=400) {
            var ID = dm.getIdentifier("dp_" + screenWidth, "dimen", AdViewFactory.app.packageName)
            if(ID<=0){
                // The fallback uses only the first digit: 4, 5 and 6 map to dp_468, dp_500 and
                // dp_640. Any other digit, as in 720 or 1080, maps to dp_720.
                ID = if(screenWidth.toString().startsWith("4")){
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 468)
                }else if(screenWidth.toString().startsWith("5")){
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 500)
                }else if(screenWidth.toString().startsWith("6")){
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 640)
                }else{
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 720)
                }
            }
            // getDimension returns pixels, so the value is converted back to dp.
            val screenSecondaryDimensionDp = dm.getDimension(ID)
            widthDp = ScreenUtils.pxToDp(screenSecondaryDimensionDp)
        }
        // Same rule as for width; a height of exactly 300 keeps the default.
        if(screenHeight>0 && screenHeight!=300){
            var ID = dm.getIdentifier("dp_" + screenHeight, "dimen", AdViewFactory.app.packageName)
            //对于无法获取对应尺寸的屏幕，可以通过其它规则转换
            if(ID<=0){
                ID = if(screenHeight.toString().startsWith("4")){
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 468)
                }else if(screenHeight.toString().startsWith("5")){
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 500)
                }else if(screenHeight.toString().startsWith("6")){
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 640)
                }else{
                    ResUtils.getDimenId(AdViewFactory.app, "dp_" + 720)
                }
            }
            val screenSecondaryDimensionDp = dm.getDimension(ID)
            heightDp = ScreenUtils.pxToDp(screenSecondaryDimensionDp)
        }


        //2秒后仍未预约成功则上报超时
        GlobalScope.launch {
            delay(2000)
            if(isAvailable)
            onTimeout.invoke()
        }
    }

    fun onPreloadDelay(delayMillis: Int) {
    }

    /**
     * 加载失败后，按剩余 preapply 次数重新预约
     */
    fun retryApply() {
        // Each failure uses up one preapply. With preapply 2, the first two failures each reapply
        // and the third does not; null or 0 means no retry.
        if (contentObj.preapply != null && (contentObj.preapply ?: 0)>0) {
            contentObj.preapply = contentObj.preapply?.minus(1)
            AdCacheManager.reapply(contentObj)
            Log.w(TAG, "执行重试 剩余preapply：${contentObj.preapply}次")
        }
    }

    open fun getScreenSizeDp(dm: Resources): Pair<Float, Float> {
        val screenWidthDp = ScreenUtils.pxToDp(dm.getDimension(ResUtils.getDimenId(AdViewFactory.app, "dp_300")))
        val screenHeightDp = ScreenUtils.pxToDp(dm.getDimension(ResUtils.getDimenId(AdViewFactory.app, "dp_260")))
        return Pair(screenWidthDp, screenHeightDp)
    }

    /**
     * Saves the result without sending a success report.
     */
    fun onApplyResult(result: Any) {
        AdCacheManager.saveResult(contentObj,result)
    }

    /**
     * Sends the same report as onApplySuccess but does not save a result.
     */
    fun reportApplySuccess() {
        onApplyStart.invoke()
        isAvailable = false
        AdConfigManager.reportPreApplySuccess(applyId, contentObj.posid,contentObj.adtype,contentObj.reportData)
    }

    /**
     * The failure is reported before the retry, so every failed attempt is reported.
     */
    fun onFail(code: Int?, message: String?) {
        failCode = code
        failMessage = message
        Log.d(TAG, "加载失败 showId：${contentObj.posid} $failMessage")
        AdConfigManager.reportPreFail(failCode, failMessage, contentObj.posid, contentObj.adtype,contentObj.reportData)
        retryApply()
    }

    fun onApplySuccess(result: Any) {
        onApplyStart.invoke()
        isAvailable = false
        AdConfigManager.reportPreApplySuccess(applyId, contentObj.posid,contentObj.adtype,contentObj.reportData)
        AdCacheManager.saveResult(contentObj,result)
    }


    val activity: Activity
        get() = AdViewFactory.getActivity()

    val currentActivity: Activity?
        get() = BaseActivity.context

    companion object {
        val TAG = "adPreload"
    }
}
