/*
 * Gates app startup behind a user agreement. On each resume, a stored flag decides whether to show
 * the agreement dialog or go straight to MainActivity. The dialog reports taps as codes that open
 * the document pages, record consent, or switch to a disagree dialog that can exit or reopen the
 * agreement. After consent the flag is saved and missing permissions are requested, then
 * application init runs before navigation.
 */
package com.garvolia.wallpaper

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.MyApplication

import com.alibaba.android.arouter.launcher.ARouter
import com.garvolia.wallpaper.dialog.UserAgreementDialogNew
import com.zm.common.BaseActivity
import com.zm.common.Kue

import configs.kuePreferences

import config.UrlConfig

import foundation.kit.android.common.dialog.DialogUtils

class SplashActivity : BaseActivity() {

    /**
     * Created only in showUserAgreementDialog. onResume checks isInitialized, so one instance
     * serves the whole session, and the callbacks that use it run only after it exists.
     */
    private lateinit var userProtocolDialog: UserAgreementDialogNew

    /**
     * Built on the first disagree and reused after that, so its view and listeners are set up
     * once.
     */
    var unAgreeDialog: Dialog? = null

    // Define all required permissions
    private val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.SET_WALLPAPER
    )

    var mPermissionList: MutableList<String> = ArrayList()
    private val PERMISSION_REQUEST_CODE = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    private fun checkAndRequestPermissions() {
        // Check which permissions are missing
        mPermissionList.clear()
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                mPermissionList.add(permission)
            }
        }
        // For example, if both storage permissions are granted but SET_WALLPAPER is not, the list
        // holds one entry and only that permission is requested. With nothing missing, startup
        // continues at once. The request is made only on API 23 and later.
        if (mPermissionList.isEmpty())
            initAppAndNavigate()
        else {
            // Request permissions if not all granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(mPermissionList.toTypedArray(), PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Runs on every resume, including the return from the agreement pages, where the agreement
     * dialog already shown stays the only one. Once the flag is true, startup goes straight to
     * MainActivity and skips both init and the permission check.
     */
    override fun onResume() {
        super.onResume()
        //就是这个标志，确保只被调用一次
        if (!kuePreferences(Kue.getKue()).getBoolean(
                "isShowedUserAgreement",
                false
            )
        ) {
            if (!::userProtocolDialog.isInitialized) showUserAgreementDialog()
        } else {
            navigateToMain()
        }
    }

    //用户同意用户协议
    private fun onUserAgreed() {
        // Consent is saved before the permission check, so any later onResume sees the flag and
        // navigates. apply() writes asynchronously.
        kuePreferences(Kue.getKue()).edit().apply {
            putBoolean("isShowedUserAgreement", true)
            apply()
        }
        //这里要继续干活了。
        userProtocolDialog.dismiss()
        checkAndRequestPermissions()
    }

    //用户不同意用户协议:显示不同意的对话框
    private fun showUnAgreeDialog() {
        val unAgreeView: View = View.inflate(this, R.layout.dialog_unagreement_new, null)
        unAgreeDialog = DialogUtils.createDialog(this, unAgreeView)
        // 不同意
        unAgreeView.findViewById<TextView>(R.id.tvUnAgree).setOnClickListener {
            // Declining a second time closes the splash screen, and nothing else runs.
            finish()
        }
        // 重新查看
        unAgreeView.findViewById<TextView>(R.id.tvCheck).setOnClickListener {
            //重新查看就是隐藏自己
            //重新显示欢迎对话框：同意、不同意、用户协议、隐私政策
            unAgreeDialog?.dismiss()
            //重新查看就是显示原先的欢迎对话框
            userProtocolDialog.show()
        }
    }

    //真正的显示/弹出 user协议对话框
    private fun showUserAgreementDialog() {
        userProtocolDialog = UserAgreementDialogNew(this, R.style.DialogCommon)
        // The codes come from UserAgreementDialogNew: 1 and 2 open the document pages, 3 records
        // consent, and 4 shows the disagree dialog. Any other value is ignored.
        userProtocolDialog.dialogCallback = { type->
            when (type) {
                1 -> openUserAgreement()
                2 -> openPrivacyPolicy()
                3 -> onUserAgreed()
                4 -> onUserDisagreed()
            }
        }
        userProtocolDialog.show()
    }

    private fun openUserAgreement() {
        //去查看
        val url: String = UrlConfig.getUserAgreementUrl()
        // Both document links use the same route and differ only in the url extra. Coming back
        // from that page triggers onResume again.
        ARouter.getInstance()
            .build("/module_mine/index/secrets")
            .withString("url", url)
            .navigation()
    }

    private fun openPrivacyPolicy() {
        //去查看
        val url: String = UrlConfig.getPrivacyPolicyUrl()
        ARouter.getInstance()
            .build("/module_mine/index/secrets")
            .withString("url", url)
            .navigation()
    }

    //用户不同意用户协议:显示不同意的对话框
    private fun onUserDisagreed() {
        //隐藏自己
        userProtocolDialog.dismiss()
        //显示别人
        if (unAgreeDialog == null)
            showUnAgreeDialog()
        else
            unAgreeDialog!!.show()
    }

    private fun initAppAndNavigate() {
        // Init runs only here, after consent and the permission step, and before MainActivity
        // starts.
        MyApplication.getInstance().init()
        navigateToMain()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Continues to the main screen whatever the grant results are, so a denied permission does
        // not block startup.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            initAppAndNavigate()
            return
        }
    }

    private fun navigateToMain() {
        // Create intent to navigate to MainActivity
        startActivity(Intent(this, MainActivity::class.java))
        finish() // Close the splash activity so user can't return to it
    }

}
