/*
 * Tracks the lifecycle of every activity: it records the activity in front, forwards pause and
 * resume to the analytics agent, and restarts the first WebView found in a resumed activity. It
 * also holds a notify receiver while one main activity class is alive. Pausing a BaseActivity
 * stamps the time, and the next resume of a BaseActivity starts a hot start to a splash route if
 * at least 30 seconds have passed. Activities whose local class name starts with
 * "com.android.sdk", and GdtInstallActivity, skip both the stamp and the hot-start logic, so they
 * leave the stamp untouched.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.GdtInstallActivity
import app.MyApplication
import app.SysNotifyReceiver
import app.navigation2.Navigator
import app.report.EventReporter
import app2.core.utils.log.LogHub
import com.umeng.analytics.MobclickAgent
import com.zm.common.BaseActivity
import com.zm.common.router.Animations
import com.zm.common.util.ToastUtils
import configs.Constants
import core.utils.TagLogger

class ActivityLifecycleHandler : Application.ActivityLifecycleCallbacks {
    /**
     * Kept so that the same instance registered in onActivityCreated can be passed to
     * unregisterReceiver in onActivityDestroyed.
     */
    private var sysNotifyReceiver: SysNotifyReceiver? = null
    /**
     * Wall-clock milliseconds of the last BaseActivity pause. A value of 0 disables the hot-start
     * check.
     */
    var backgroundStamp = 0L

    /**
     * Searches from the window's decor view. If no WebView is found, the null-safe calls skip both
     * onResume and resumeTimers.
     */
    private fun resumeWebView(activity: Activity?) {
        val rootView = activity?.window?.decorView
        if (rootView is ViewGroup) {
            val webView = findWebView(rootView)
            LogHub.withTag("fixWebView").info("fixWebView = $webView")
            webView?.onResume()
            webView?.resumeTimers()
        }
    }

    /**
     * Searches depth-first in child index order, going into each ViewGroup before moving on to its
     * next sibling. It returns the first WebView it meets, or null if the subtree has none.
     */
    private fun findWebView(parent: ViewGroup): WebView? {
        var result: WebView? = null
        var child: View?
        val childCount = parent.childCount
        var i = 0
        while (i < childCount) {
            child = parent.getChildAt(i)
            if (child is WebView) {
                result = child
                break
            } else if (child is ViewGroup) {
                result = findWebView(child)
                if (result != null) break
            }
            i++
        }
        return result
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        TagLogger.tag("Tag260").d("onActivityCreated :" + activity)
        // Set here as well as on resume, so currentActivity is filled before the first resume.
        currentActivity = activity
        // Matches the full component class name, so only that exact activity registers the
        // receiver for the custom action below.
        if (activity?.componentName?.className == "com.garvolia.wallpaper.MainActivity") {
            sysNotifyReceiver = SysNotifyReceiver()
            val filter = IntentFilter()
            filter.addAction("sysNotifyReceiver")
            activity?.registerReceiver(sysNotifyReceiver, filter)
        }
    }

    override fun onActivityDestroyed(activity: Activity?) {
        TagLogger.tag("Tag260").d("onActivityDestroyed :" + activity)
        if (activity?.componentName?.className == "com.garvolia.wallpaper.MainActivity") {
            sysNotifyReceiver?.let {
                activity?.unregisterReceiver(it)
            }
        }
    }

    override fun onActivityPaused(activity: Activity?) {
        MobclickAgent.onPause(activity)
        // Cleared on every pause, so currentActivity stays null between one activity pausing and
        // the next one resuming.
        currentActivity = null
        LogHub.withTag("Tag260").info("onActivityPaused $activity，backgroundStamp=$backgroundStamp")
        if (activity?.localClassName?.startsWith("com.android.sdk") == true) {
            return
        }
        if (activity is GdtInstallActivity) {
            return
        }
        // Pausing any other unskipped activity sets the stamp to 0. That cancels the hot-start
        // check until a BaseActivity pauses again.
        when (activity) {
            is BaseActivity -> {
                backgroundStamp = System.currentTimeMillis()
            }

            else -> {
                backgroundStamp = 0
            }
        }
    }

    companion object {
        /**
         * Shared by all handler instances and written by the created, resumed and paused
         * callbacks.
         */
        var currentActivity: Activity? = null
    }

    override fun onActivityResumed(activity: Activity?) {
        currentActivity = activity
        MobclickAgent.onResume(activity)
        LogHub.withTag("Tag260").info("onActivityResumed $activity，backgroundStamp=$backgroundStamp")
        // Runs before the skip checks, so WebViews in skipped activities are resumed too.
        resumeWebView(activity)
        if (activity?.localClassName?.startsWith("com.android.sdk") == true) {
            return
        }
        if (activity is GdtInstallActivity) {
            return
        }
        when (activity) {
            is BaseActivity -> {
                if (backgroundStamp != 0L) {
                    // Example: paused at 1,000,000 ms and resumed at 1,030,000 ms gives 30000,
                    // which qualifies. Resumed at 1,029,999 ms does not, and the stamp is kept for
                    // a later resume.
                    if (System.currentTimeMillis() - backgroundStamp >= 30000) {
                        // 热启动逻辑
                        BaseActivity.context?.let { ctx ->
                            val currentLocation =
                                Navigator.currentLocation
                            // Example: if the current location is "/app/splash", the route stays
                            // splash. From any other location it starts as "/app/splashAd", which
                            // becomes "/app/splash" if a delay path is pending or the device is a
                            // test device.
                            var path = if (currentLocation == "/app/splash") "/app/splash" else "/app/splashAd"
                            val delayPath = SysNotifyReceiver.getDelayPath()
                            // 延时执行的path，延时执行的界面存在时，强制使用splash
                            if (delayPath.isNotEmpty()) {
                                path = "/app/splash"
                            }
                            // 测试设备时，强制使用splash
                            if ((path == "/app/splashAd") && Constants.isTestDevice) {
                                path = "/app/splash"
                            }
                            LogHub.withTag("HotStartTag").info(
                                "currentLocation= :" + currentLocation + ",count=" + ctx.supportFragmentManager.backStackEntryCount + ",delayPath=" + delayPath + ",path :" + path + ",PUSH_DELAY_ROUTER=" + SysNotifyReceiver.getDelayPath()
                            )
                            // If a splash screen is already showing, the route is swapped in
                            // place. One pop is requested per back-stack entry counted beforehand,
                            // then the new fragment replaces the content view.
                            // commitAllowingStateLoss avoids an exception if state has already
                            // been saved.
                            if (currentLocation == "/app/splash" || currentLocation == "/app/splashAd") {
                                val fm = ctx.supportFragmentManager
                                var i = fm.backStackEntryCount
                                while (i > 0) {
                                    ctx.supportFragmentManager.popBackStack()
                                    i--
                                }
                                val fragment =
                                    Navigator.buildFragment(path)
                                if (fragment != null) {
                                    val fragmentTransaction =
                                        ctx.supportFragmentManager.beginTransaction()
                                    fragmentTransaction.replace(
                                        android.R.id.content,
                                        fragment
                                    )
                                    fragmentTransaction.commitAllowingStateLoss()
                                    // currentLocation changes only when the fragment was built and
                                    // committed.
                                    Navigator.currentLocation = path
                                } else {
                                    ToastUtils.show("参数错误 ：$path")
                                }
                            } else {
                                // Otherwise the route is pushed through the navigator with a flag
                                // that marks a return from background, and two events are reported
                                // afterwards.
                                Navigator.navigate(
                                    path,
                                    mapOf("isHotstartBack" to true),
                                    Animations.DEFAULT
                                )
                                EventReporter.run {
                                    reportBhEvent(
                                        "o",
                                        listOf(
                                            when (Constants.isPrivacyAccepted && Constants.isTestDevice) {
                                                true -> "2"
                                                false -> "1"
                                            },
                                            "1",
                                            when (MyApplication.isAdInitialized) {
                                                true -> "1"
                                                false -> "0"
                                            },
                                            when (MyApplication.isReaSdkInitialized) {
                                                true -> "1"
                                                false -> "0"
                                            },
                                        )
                                    )
                                    reportBhEvent(
                                        "i",
                                        listOf("1")
                                    )
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                // Resuming any unskipped activity other than a BaseActivity clears the stamp.
                backgroundStamp = 0
            }
        }
    }

    /**
     * These remaining callbacks only log. The stopped log also prints the stamp for tracing.
     */
    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        TagLogger.tag("Tag260").d("onActivitySaveInstanceState :" + activity)
    }

    override fun onActivityStarted(activity: Activity?) {
        TagLogger.tag("Tag260").d("onActivityStarted :" + activity)
    }

    override fun onActivityStopped(activity: Activity?) {
        TagLogger.tag("Tag260").d("onActivityStopped :" + activity + "，backgroundStamp=" + backgroundStamp)
    }
}
