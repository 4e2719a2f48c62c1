/*
 * Hosts a two-tab screen whose bottom navigation swaps child fragments inside one container by
 * hiding and showing them, so each tab's fragment stays alive once added. Tab constants (TAB_HOME
 * = 0, TAB_MINE = 3) are kept in currentPosition and turned into list indices by fragmentAt.
 * onActivityCreated must run before navigation works: it places the first fragment and registers
 * the listener. The user-agreement dialog is shown or hidden along with this fragment's
 * visibility, and the back key is consumed in every case.
 */
package com.zm.sport_zy.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.edit
import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tencent.bugly.beta.Beta
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.util.DialogPool
import com.zm.module.mine.dialog.UserAgreementDialog
import com.zm.sport_zy.R

import configs.sp

import app2.common.core.util.DialogPools

import config.UrlConfig

import app.report.EventReporter

import logging.core.Logger

import kotlinx.android.synthetic.main.hwmain_fragment.*

import java.util.Calendar

@Route(path = "/sport_zy/zy_index")

class ZyMainFragment : BaseFragment(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Order matters: index 0 is the home tab and the last index is the mine tab, which fragmentAt
     * relies on.
     */
    private val fragments: List<Fragment> = listOf(
        ZyWallPaperFragment(),
        ZyMineFragment()
    )

    /**
     * Holds a tab constant, not a list index; 0 matches the fragment placed in onActivityCreated.
     */
    private var currentPosition = 0

    /** 用户协议弹框  */
    private var userAgreementDialog = UserAgreementDialog.newInstance()

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // The report is posted to a Handler on the calling thread and fires 3000 ms later.
        Handler().postDelayed({ EventReporter.reportBhEvent("o", listOf("2")) }, 3000L)
        // The key carries the day of year, e.g. day 45 gives "sh_first_day_45"; a missing key
        // reads as true, so the first call that day sees true and then stores false.
        val firstTimeToday = Kue.context.sp.getBoolean("sh_first_day_" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR), true)
        if (firstTimeToday) {
            Kue.context.sp.edit {
                putBoolean("sh_first_day_" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR), false)
            }
        }
    }

    override fun onVisible() {
        super.onVisible()
        // Only an attached dialog is shown again, so its window follows this fragment's
        // visibility.
        if (userAgreementDialog.isAdded) {
            userAgreementDialog.dialog?.show()
        }
    }

    override fun onHidden() {
        super.onHidden()
        if (userAgreementDialog.isAdded) {
            userAgreementDialog.dialog?.hide()
        }
    }

    /**
     * 展示用户协议弹框
     */
    private fun showUserAgreementDialog() {
        val isShowedUserAgreement = Kue.context.sp
            .getBoolean("isShowedUserAgreement", false)
        if (isShowedUserAgreement) {
            return
        }
        try {
            fragmentManager?.let {
                // Dismissing an attached instance first keeps the same dialog object from being
                // enqueued while it is still added.
                if (userAgreementDialog.isAdded) {
                    userAgreementDialog.dismissAllowingStateLoss()
                }
                userAgreementDialog.setCancelableOutside(true)
                // Click type 1 opens the agreement URL and 2 the privacy URL on the same route;
                // any other value only hides the dialog.
                userAgreementDialog.setOnClickCallback { clickType ->
                    userAgreementDialog.dialog?.hide()
                    when (clickType) {
                        1 -> ARouter.getInstance()
                            .build("/module_mine/index/secrets")
                            .withString("url", UrlConfig.getUserAgreementUrl())
                            .navigation()
                        2 -> ARouter.getInstance()
                            .build("/module_mine/index/secrets")
                            .withString("url", UrlConfig.getPrivacyPolicyUrl())
                            .navigation()
                    }
                }
                // The fragment manager is passed along with the dialog so the pool can show it.
                DialogPools.getPool("main")
                    .enqueue(
                        DialogPool.PriorityDialog(
                            userAgreementDialog,
                            "ZyHealthFragment",
                            it
                        )
                    )
            }
        } catch (t: Throwable) {
            // Any failure while setting up or enqueuing is logged and not rethrown.
            Logger.withTag("ZyHealthFragment").e(t)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.hwmain_fragment, container, false)
    }

    //默认显示首页
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Beta.checkUpgrade(false, false)
        //默认显示首页
        childFragmentManager.beginTransaction()
            .replace(R.id.hw_main_pager, fragments[0]).show(fragments[0]).commit()
        // Registered after the first fragment is committed, so a selection always has a current
        // fragment to hide.
        hw_bottom_navigation.setOnNavigationItemSelectedListener(this)
    }

    fun getFragments(): List<Fragment> {
        return fragments
    }

    fun getCurrentPosition(): Int {
        return currentPosition
    }

    fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

    fun selectTab(tabIndex: Int) {
        when (tabIndex) {
            // Setting selectedItemId makes the view call onNavigationItemSelected, which does the
            // switch; other indices are ignored.
            TAB_HOME -> hw_bottom_navigation.selectedItemId =
                R.id.hw_navigation_0
            TAB_MINE -> hw_bottom_navigation.selectedItemId =
                R.id.hw_navigation_3
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Example: current 0 and hw_navigation_3 tapped gives switchFragment(0, 3), hiding
     * fragments[0], showing fragments[1], then currentPosition becomes 3. Reselecting the current
     * tab changes nothing but still returns true, so the item stays highlighted.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.hw_navigation_0 -> {
                if (currentPosition != TAB_HOME) {
                    switchFragment(currentPosition, TAB_HOME)
                    currentPosition = TAB_HOME
                }
                return true
            }
            R.id.hw_navigation_3 -> {
                if (currentPosition != TAB_MINE) {
                    switchFragment(currentPosition, TAB_MINE)
                    currentPosition = TAB_MINE
                }
                return true
            }
        }
        return false
    }

    /**
     * 碎片切换.之前先隐藏掉正在展示的碎片
     */
    private fun switchFragment(lastfragment: Int, index: Int) {

        val transaction = childFragmentManager.beginTransaction()
        transaction.hide(fragmentAt(lastfragment))  //隐藏当前的fragment
        // A fragment is added only the first time; later switches just show it, keeping its view
        // and state.
        if (!fragmentAt(index).isAdded) {
            transaction.add(R.id.hw_main_pager, fragmentAt(index))  //把切换的fragment添加到容器中
        }
        transaction.show(fragmentAt(index))  //把切换的fragment显示出来
            .commitAllowingStateLoss()
    }

    // 标签位置映射到列表下标：TAB_MINE 对应最后一个fragment
    private fun fragmentAt(position: Int): Fragment =
        fragments[if (position == TAB_MINE) fragments.lastIndex else position]

    //返回键事件
    override fun onBackPressed(): Boolean {
        // A set video flag is consumed by one back press, which is then swallowed.
        if (BaseFragment.isVideo) {
            BaseFragment.isVideo = false
            return true
        }else if(!canClick()) {
            super.onBackPressed()
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_HOME)
            startActivity(i)
        } else {
            val toast = Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.BOTTOM, 0, 300)
            toast.show()
        }
        return true
    }

    companion object {
        /**
         * TAB_MINE is not a list index; fragmentAt maps it to the last fragment.
         */
        const val TAB_HOME = 0
        const val TAB_MINE = 3
    }
}
