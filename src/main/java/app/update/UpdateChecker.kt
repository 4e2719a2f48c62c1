/*
 * Starts a version check through the update SDK. checkForUpdate initializes the app settings,
 * builds the check and report URLs, and registers the app's identity, a notification icon and a
 * listener before it triggers the check. The listener only records in type whether the reported
 * update type is 5. All its other callbacks do nothing.
 */
package app.update

import android.content.Context
import android.magic.sdk.updatesdk.UpdateUtils
import android.magic.sdk.updatesdk.liseners.UpdateLisener
import androidx.core.content.ContextCompat
import configs.KueHttp
import com.zm.module.R

/**
 * 检查是否有新版本可升级
 */
object UpdateChecker {
    fun checkForUpdate(context: Context) {
        // Settings must be initialized first, because versionCode, versionName and channel are
        // read from them below.
        configs.Constants.appSettings.initialize()

        val url = KueHttp.resolve("/api/outer/uncheck/app/versionControl/check")
        val reportUrl = KueHttp.resolve("/api/outer/uncheck/app/versionControl/report")
        val appSecret = "YOUR_UPDATE_APP_SECRET"
        val versionCode = configs.Constants.appSettings.versionCode().toString()
        val versionName = configs.Constants.appSettings.versionName()
        val channel = configs.Constants.appSettings.channel()
        UpdateUtils.initAppInfo(url, reportUrl, appSecret, versionCode, versionName, channel)
            .setUpdateNotificationIcon(ContextCompat.getDrawable(context, R.mipmap.icon_launcher))
            .setUpdateLisener_2(object : UpdateLisener {
                // Starts at 2, so it holds the non-5 value until onGetUpdateConfig runs.
                var type = 2
                override fun onGetUpdateConfig(
                    result: Boolean,
                    newVersion: String,
                    updateType: Int
                ) {
                    // 强制更新配置，仅遵守UpdateType=5的更新类型
                    type = if (5 == updateType) 1 else 2
                }

                override fun onClickUpdate() {}

                override fun onShowUpdateDialog() {}
                override fun onClickCancel() {}


                override fun onDownloadStart() {
                }

                override fun onDownLoadBackgroundImg(result: Boolean, url: String) {
                }

                override fun onDownloadProgress(progress: Int) {}
                override fun onMD5Check(result: UpdateLisener.MD5CheckResult) {}
                override fun onDownloadError(e: Throwable) {}
                override fun onDownloadFinish() {}

                override fun onGotoInstallAPP() {
                }
            })
        // Called last, after the app info and the listener have been registered with the SDK.
        UpdateUtils.checkUpdate(false)
    }
}
