/*
 * Splash screen that decides how the app starts: it reports launch statistics, then either goes
 * straight to MainActivity or first runs the user agreement and permission flow. In the agreement
 * flow, showUserAgreementDialog either shows the agreement dialog or, if the stored flag says it
 * was already accepted, goes on to checkPermissions. Accepting leads to the permission check, and
 * refusing leads to a second dialog that either quits or returns to the agreement. Every path that
 * continues ends in goToMainActivity, which also finishes this screen.
 */
package com.garvolia.wallpaper

import app2.ui.common.common.dialog.HostStore
import config.AppConfig
import app.MyApplication
import app.report.EventReporter
import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.zm.common.Kue
import com.zm.module.wallpaper.dialog.UserAgreementDialogNew
import configs.AliveType
import configs.Constants
import configs.LaunchType
import configs.kuePreferences
import livedata.IsHwLiveData
import selviria.device.DeviceRepository

class StartActivity : AppCompatActivity() {

    var unAgreeDialog: Dialog? = null
    private var agreementRequired: Boolean = false
    /**
     * Assigned only in showUserAgreementDialog, so showUnAgreeDialog, onUserAgreed and the tvCheck
     * click may run only after that dialog has been created, as they do when reached from its
     * callback.
     */
    private lateinit var userProtocolDialog: UserAgreementDialogNew

    // 权限请求码
    private val permissionRequestCode = 200

    /**
     * Holds the permissions from the latest check that are still missing and is rebuilt on every
     * call to checkPermissions.
     */
    var mPermissionList: MutableList<String> = ArrayList()

    // 权限数组
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_SETTINGS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * 显示用户不同意协议的提示对话框。
     */
    private fun showUnAgreeDialog() {
        userProtocolDialog.dismiss()
        // The first call only builds the dialog through HostStore.createDialog; later calls reuse
        // the stored instance and show it.
        if (unAgreeDialog == null) {
            createUnAgreeDialog()
        } else {
            unAgreeDialog?.show()
        }
    }

    /**
     * 初始化应用并跳转到主界面。
     */
    private fun initAppAndGoMain() {
        MyApplication.initializer().init()
        goToMainActivity()
    }

    /**
     * 打开用户协议页面。
     */
    private fun openUserAgreementPage() {
        val secretUrl = AppConfig.secretPageUrl
        ARouter.getInstance().build("/module_mine/index/secrets")
            .withString("url", secretUrl).navigation()
    }

    /**
     * 创建用户未同意协议的提示对话框。
     */
    private fun createUnAgreeDialog() {
        val view = View.inflate(this, R.layout.dialog_unagreement_new, null)
        unAgreeDialog = HostStore.createDialog(this, view)
        // Refusing again closes the splash screen without initializing the app.
        view.findViewById<TextView>(R.id.tvUnAgree).setOnClickListener {
            finish()
        }
        // Goes back to the agreement dialog so the user can still accept.
        view.findViewById<TextView>(R.id.tvCheck).setOnClickListener {
            unAgreeDialog?.dismiss()
            userProtocolDialog.show()
        }
    }

    private fun showUserAgreementDialog() {
        val sharedPreferences = kuePreferences(Kue.getContext())
        // The flag is written only by onUserAgreed, so after one acceptance later launches skip
        // the dialog and go straight to the permission check.
        val isShowedUserAgreement = sharedPreferences.getBoolean("isShowedUserAgreement", false)
        if (!isShowedUserAgreement) {
            userProtocolDialog = UserAgreementDialogNew(this, R.style.DialogCommon).apply {
                // Codes from the dialog are 1 for the privacy page, 2 for the agreement page, 3
                // for accept and 4 for refuse; any other value is ignored.
                setCallback { options ->
                    when (options) {
                        1 -> openPrivacyPolicyPage()
                        2 -> openUserAgreementPage()
                        3 -> onUserAgreed()
                        4 -> showUnAgreeDialog()
                    }
                }
            }
            userProtocolDialog.show()
        } else {
            checkPermissions()
        }
    }

    private fun startDeviceReporting() {
        DeviceRepository.startAppLauncher(object : DeviceRepository.CallBackImpl {
            override fun getFirstTime(): Long = Constants.firstTime
            override fun getUdi(): String = Constants.udi
            // The pull value passed to the device reporting is always 0 here.
            override fun getPull(): Int = 0
        })
    }

    private fun goToMainActivity() {
        startActivity(Intent(this@StartActivity, MainActivity::class.java))
        // Finishing removes the splash screen from the back stack, so pressing back in
        // MainActivity does not return here.
        finish()
    }

    /**
     * 打开隐私政策页面。
     */
    private fun openPrivacyPolicyPage() {
        val userPageUrl = AppConfig.userPageUrl
        ARouter.getInstance().build("/module_mine/index/secrets")
            .withString("url", userPageUrl).navigation()
    }

    private fun initLaunchStats() {
        EventReporter.reportAlive(AliveType.LAUNCH)
        EventReporter.reportCreateTime(this)
        // 尚未记录启动类型时，记录一次并上报
        if (Constants.launchState == -1) {
            Constants.launchState = LaunchType.LAUNCH.type
            EventReporter.reportBhEvent("l", listOf(Constants.launchState.toString()))
        }
    }

    /**
     * 检查权限是否已授予。
     */
    private fun checkPermissions() {
        // Clearing first keeps permissions that were missing in an earlier call from being
        // requested again after they have been granted.
        mPermissionList.clear()

        // 检查每个权限是否已授予
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission)
            }
        }

        // 如果没有未授予的权限，直接初始化应用
        if (mPermissionList.isEmpty()) {
            initAppAndGoMain()
        } else {
            // 请求未授予的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = mPermissionList.toTypedArray()
                requestPermissions(permissions, permissionRequestCode)
            }
        }
    }

    /**
     * 用户同意协议后的回调。
     */
    private fun onUserAgreed() {
        val editor = kuePreferences(Kue.getContext()).edit()
        editor.putBoolean("isShowedUserAgreement", true)
        editor.apply()
        userProtocolDialog.dismiss()
        checkPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        agreementRequired = Constants.isAgreementRequired
        setContentView(R.layout.fragment_splash)
        ARouter.getInstance().inject(this)
        initLaunchStats()
        // For the "nomal" flavor, device reporting starts and the app goes straight to
        // MainActivity, with no agreement dialog and no call to init here.
        if (BuildConfig.FLAVOR == "nomal") {
            startDeviceReporting()
            goToMainActivity()
        } else {
            if (agreementRequired) {
                showUserAgreementDialog()
            } else {
                // The choice waits for IsHwLiveData: a true value goes through the agreement flow,
                // and a false value initializes the app, starts device reporting and opens
                // MainActivity. Because the observer is bound to this activity's lifecycle, it
                // stops receiving values once the activity is destroyed.
                IsHwLiveData.observe(this, object : Observer<Boolean> {
                    override fun onChanged(isHw: Boolean) {
                        if (isHw) {
                            showUserAgreementDialog()
                        } else {
                            MyApplication.initializer().init()
                            startDeviceReporting()
                            goToMainActivity()
                        }
                    }
                })
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the result of the request made in checkPermissions is handled, and it leads to the
        // same init and navigation as the case with nothing missing.
        if (requestCode == permissionRequestCode) {
            // 无论权限是否全部授予，都初始化应用
            initAppAndGoMain()
        }
    }

}
