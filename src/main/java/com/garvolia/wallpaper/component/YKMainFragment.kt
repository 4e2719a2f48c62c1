/*
 * Hosts a two-tab main screen where a bottom navigation bar swaps a wallpaper child fragment and a
 * mine child fragment inside one container. On first visibility it wires the auto-wallpaper
 * button, schedules a delayed report of SDK init flags, queues the user agreement dialog, asks the
 * wallpaper service to check its dialog, and sends a device report at most once per day-of-year
 * key. Any choice in the agreement dialog then leads into the permission check, which may start
 * location and request what is missing. currentTab and the fragments list must stay in step,
 * because each switch hides by the old index and shows by the new one.
 */
package com.garvolia.wallpaper.component

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ads.DeviceInfo
import app.config.ApiUrls
import app.config.AppRoutes
import app.MyApplication
import app.navigation2.Navigator
import app2.common.core.util.DialogPools
import app2.common.core.util.LogHub
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garvolia.wallpaper.R
import com.tencent.bugly.beta.Beta
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.util.DialogPool
import com.zm.sport_zy.fragment.ZyMineFragment
import com.zm.module.mine.dialog.UserAgreementDialog
import com.zm.module.walk.component.WallPaperFragment
import configs.getPrefs
import java.util.Calendar
import logging.core.Logger
import service.IWallPaperService
import app.report.EventReporter

/**
 * Registered under this ARouter path so other code can open it by route.
 */
@Route(path = "/app/yk_index")
class YKMainFragment : BaseFragment(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Index into fragments of the child now shown: 0 is the wallpaper tab and 1 is the mine tab.
     */
    var currentTab = 0
    /**
     * Throttle state for startLocating: while locationReady is true, calls within 30 minutes of
     * lastLocationTime return early.
     */
    private var locationReady = false
    private var lastLocationTime: Long = 0

    /**
     * One dialog instance is reused, so showUserAgreement dismisses it first if it is already
     * added before queuing it again.
     */
    private var userAgreementDialog = UserAgreementDialog.newInstance()

    /**
     * Checked in this order; a granted ACCESS_FINE_LOCATION triggers startLocating during the
     * check.
     */
    private val permissions = arrayOf(
        //存储权限
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,

        // 系统设置/修改权限
        Manifest.permission.WRITE_SETTINGS,

        //音频设置/电话状态权限
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.READ_PHONE_STATE,

        //定位权限
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    private val requestCode = 200
    /**
     * Rebuilt on each checkPermissions call and passed to requestPermissions tagged with
     * requestCode 200.
     */
    var missingPermissions: MutableList<String> = mutableListOf()

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()


        initAutoWallpaper()

        // The flags are read when the delayed task runs, 3 seconds later, so an SDK that finishes
        // init within that window reports "1".
        Handler().postDelayed({
            EventReporter.reportBhEvent(
                "o", listOf(
                    "2",
                    "1",
                    if (MyApplication.isAdInitialized()) "1" else "0",
                    if (MyApplication.isReaSdkInitialized()) "1" else "0"
                )
            )
        }, 3000L)

        showUserAgreement()
        Navigator.findService<IWallPaperService>(AppRoutes.WALLPAPER_SERVICE).checkOperateDialog()

        val spfs = getPrefs(Kue.context)
        // The key carries the day of the year, e.g. day 45 gives "sh_first_day_45"; the default
        // true lets the first visit under that key send the report, and writing false blocks it
        // afterwards.
        if (spfs.getBoolean("sh_first_day_"+Calendar.getInstance().get(Calendar.DAY_OF_YEAR), true)){
            val deviceId = DeviceInfo.getDeviceId()
            var macAddress = DeviceInfo.getMacAddress()
            EventReporter.reportShEvent(deviceId, macAddress)

            spfs.edit().putBoolean("sh_first_day_"+Calendar.getInstance().get(Calendar.DAY_OF_YEAR), false).apply()
        }

    }

    /**
     * If no activity is attached, every entry is skipped, the list ends empty and the all-granted
     * branch runs.
     */
    private fun checkPermissions() {
        missingPermissions.clear()
        permissions.forEach {
            // Without an attached activity the permission is skipped
            val currentActivity = activity ?: return@forEach
            if (ContextCompat.checkSelfPermission(currentActivity, it) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                LogHub.withTag("Tag265").d("checkSelfPermission permission=$it")
                missingPermissions.add(it)
            } else if (it == Manifest.permission.ACCESS_FINE_LOCATION) {
                LogHub.withTag("Tag265").d("checkSelfPermission同意权限 permission=$it")
                startLocating()
            }
        }


        if (missingPermissions.isNullOrEmpty()) {
            onAllPermissionsGranted()
        } else {
            requestPermissions(missingPermissions.toTypedArray(), requestCode)
            LogHub.withTag("Tag265").d("requestPermissions permissions=$missingPermissions")
        }
    }

    private fun onAllPermissionsGranted() {
    }

    /**
     * requireView throws without a view, so this must run after onCreateView; each call reports
     * one exposure event and each tap reports a click after navigating.
     */
    private fun initAutoWallpaper(){
        EventReporter.reportArEvent("ar_bs")
        requireView().findViewById<ImageView>(R.id.auto_wallpaper).setOnClickListener {
            router.navigateTo("/module_mine/index/auto_wallpaper/library")
            EventReporter.reportArEvent("ar_bc")
        }
    }

    private fun startLocating() {
        if (locationReady) {
            // 1000 * 60 * 30 is 1,800,000 ms; e.g. a fix 10 minutes ago with locationReady true
            // returns here, otherwise the method only logs.
            if ((System.currentTimeMillis() - lastLocationTime) < (1000 * 60 * 30)) {
                return
            }
        }


        LogHub.withTag("Tag265").d("开始定位")
    }

    private fun showUserAgreement() {
        val isOpenAgreement =
            getPrefs(Kue.context).getBoolean("isShowedUserAgreement", false)
        // Skipped when the preference says the agreement was already shown; this method never
        // writes that preference.
        if (isOpenAgreement) return

        try {
            val fm: FragmentManager? = fragmentManager
            if (fm != null) {
                if (userAgreementDialog.isAdded) {
                    userAgreementDialog.dismissAllowingStateLoss()
                }
                userAgreementDialog.allowDismiss = true
                // Tags 1 and 2 each open the secrets route with a different URL; for every tag the
                // dialog is hidden, not dismissed, and checkPermissions runs, so the permission
                // prompt follows the user's choice.
                userAgreementDialog.setOnChoice { tag ->
                    val dialog = userAgreementDialog.dialog
                    dialog?.hide()
                    when (tag) {
                        1 -> {
                            ARouter.getInstance().build("/module_mine/index/secrets").withString(
                                "url",
                                ApiUrls.frequentlyUrl
                            ).navigation()
                        }
                        2 -> {
                            ARouter.getInstance().build("/module_mine/index/secrets").withString(
                                "url",
                                ApiUrls.secretCoinUrl
                            ).navigation()
                        }
                    }
                    checkPermissions()
                }
                // Queued in the "main" pool rather than shown directly, so the pool decides when
                // it appears relative to other dialogs.
                DialogPools.getPool("main")
                    .enqueue(DialogPool.PriorityDialog(userAgreementDialog, "ZyHealthFragment", fm))
            }
        } catch (e: Throwable) {
            // Any failure while preparing the dialog is logged and swallowed, leaving the screen
            // without the agreement.
            Logger.withTag("ZyHealthFragment").d(e)
        }
    }
    override fun onBackPressed(): Boolean {

        // Every path returns true, so the back press never falls through to the host; a pending
        // exit flag is cleared and consumed first.
        if (isExitPending) {
            isExitPending = false
            return true
        }

        if (!canClick()) {
            super.onBackPressed()

            // Instead of finishing, the user is sent to the home screen, leaving this task alive.
            val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
            }
            startActivity(launchIntent)
        } else {
        val toast = Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.BOTTOM, 0, 300)
        toast.show()
    }

        return true
    }

    /**
     * Order matters: index 0 pairs with navigation_0 and index 1 with navigation_2.
     */
    val fragments = listOf<Fragment>(
        WallPaperFragment(),
        ZyMineFragment()
    )

    /**
     * The target is added only on its first show and is afterwards just hidden or shown;
     * commitAllowingStateLoss keeps a switch after state save from throwing.
     */
    private fun switchFragment(lastfragment: Int, index: Int) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.hide(fragments[lastfragment])
        if (!fragments[index].isAdded) {
            transaction.add(R.id.yk_main_pager, fragments[index])
        }
        transaction.show(fragments[index]).commitAllowingStateLoss()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_0 -> {
                // Reselecting the current tab changes nothing but still returns true so the item
                // stays selected; unknown ids return false.
                if (currentTab != 0) {
                    switchFragment(currentTab, 0)
                    currentTab = 0
                }
                return true
            }
            R.id.navigation_2 -> {
                if (currentTab != 1) {
                    switchFragment(currentTab, 1)
                    currentTab = 1
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Goes through the navigation view so its listener runs onNavigationItemSelected; it works
     * only after onActivityCreated sets that listener, and positions other than 0 and 1 are
     * ignored.
     */
    fun selectTab(position: Int) {
        when (position) {
            0 -> requireView().findViewById<BottomNavigationView>(R.id.yk_bottom_navigation)
                .setSelectedItemId(R.id.navigation_0)
            1 -> requireView().findViewById<BottomNavigationView>(R.id.yk_bottom_navigation)
                .setSelectedItemId(R.id.navigation_2)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //检查更新
        Beta.checkUpgrade(false, false)
        // Puts fragments[0] in the container to match the initial currentTab of 0; plain commit
        // throws if state is already saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.yk_main_pager, fragments[0])
            .show(fragments[0]).commit()

        requireView().findViewById<BottomNavigationView>(R.id.yk_bottom_navigation)
            .setOnNavigationItemSelectedListener(this)
    }

    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.yk_main_fragment, container, false)
    }

    override fun onHidden() {
        super.onHidden()
        // Hides only the dialog window while this screen is hidden, keeping the dialog added so
        // onVisible can show it again.
        if (userAgreementDialog.isAdded) {
            val dialog = userAgreementDialog.dialog
            dialog?.hide()
        }
    }

    override fun onVisible() {
        super.onVisible()
        if (userAgreementDialog.isAdded) {
            userAgreementDialog.dialog?.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
