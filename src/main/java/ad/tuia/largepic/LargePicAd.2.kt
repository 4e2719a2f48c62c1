package ad.tuia.largepic

import ad.AdView
import adapter.tuia.base.AdLoader
import adapter.tuia.data.AdDataBean
import adapter.tuia.data.AdLoadListener
import app.ad.support.AdLogger
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import selviria.ad.dialog.LargePicDialog
import selviria.ad.manager.AdManager

class LargePicAd : AdLoader() {

    private var cachedData: AdDataBean? = null
    private var pendingData: AdDataBean? = null
    private var adView: View? = null
    private var dialog: LargePicDialog? = null
    private var shouldShowDialog = false

    override fun create(posId: String, sspName: String, adIndex: Int): AdView {
        setSspName(sspName)
        setAdIndex(adIndex)
        setPosId(posId)
        setCacheEnabled(false)

        // A cached ad is marked ready and shown straight away, skipping super.create and the
        // network load.
        cachedData = loadCachedAd() as AdDataBean?
        if (cachedData != null) {
            notifyReady()
            showCachedAd()
            return this
        }
        super.create(posId, sspName, adIndex)
        AdManager.loadAd(posId, object : AdLoadListener {
            override fun onAdLoaded(adData: AdDataBean) {
                pendingData = adData
                adView = LargePicViewBinder.createView(adData)
                onLoaded.invoke()
                if (shouldShowDialog) {
                    showDialog(adData)
                }
            }

            override fun onError(sdkId: Int, msg: String) {
                errorCode = sdkId
                errorMessage = "TuiaSdkAd onFailedToReceiveAd $msg"
                onLoadFailed.invoke()
            }
        })
        return this
    }

    override fun destroy() {
        super.destroy()
        dialog?.cancel()
        dialog = null
    }

    // Shows the dialog at once if data is available, otherwise requests it and shows it on arrival when asked to
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, immediate: Boolean) {
        super.loadAD(container, immediate)
        // A cached ad takes precedence over one that arrived from the load.
        val adData = cachedData ?: pendingData
        if (adData != null) {
            showDialog(adData)
        } else {
            requestAd(container)
            // Shows the dialog when the ad arrives only if the caller asked for immediate display.
            shouldShowDialog = immediate
        }
    }

    private fun showDialog(adData: AdDataBean) {
        // Falls back to the current BaseActivity when there is no container or its context is not
        // an Activity.
        val activity: Activity? = (getContainer()?.context as? Activity) ?: BaseActivity.getContext()
        if (activity == null) {
            AdLogger.tag("LinkInterstitialAd").log("no Activity attach")
            return
        }

        // The dialog is built once and reused, so later calls keep the ad data it was first built
        // with.
        if (dialog == null) {
            dialog = LargePicDialog(activity, adData, object : LargePicDialog.Listener {
                override fun onClose() {
                    onDialogClose.invoke()
                }

                override fun onShow(view: ViewGroup) {
                    adData.reportExposure()
                    onDialogShow.invoke()
                }

                override fun onClick(view: View) {
                    adData.reportClick()
                    adData.reportDownload()
                    onDialogClick.invoke()
                }
            })
        }

        // Skips show when the dialog is already visible or the activity is finishing.
        dialog?.takeIf { !it.isShowing && !activity.isFinishing }?.show()
    }
}
