/*
 * Renders the signed-in user's avatar and name from the local user database, and wires the profile
 * screen's buttons for login, profile, QQ copy, cache clearing, about, logout and account
 * deletion. All setup is deferred to onFragmentFirstVisible, which loads user info, registers the
 * LiveData observers, builds the menu list and binds clicks, in that order. The view model belongs
 * to the host activity rather than this fragment. Any user-change emission re-reads the database
 * on a coroutine that switches between the IO and Main threads.
 */
package com.zm.sport_zy.fragment

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app2.module.mine.user.db.AppConfig2
import app2.module.mine.user.utils.CacheUtils
import app2.module.mine.user.utils.buildMenuList
import com.alibaba.android.arouter.facade.annotation.Route
import com.zm.common.BaseActivity
import com.zm.common.BaseFragment
import com.zm.common.util.ScreenUtils
import com.zm.module.mine.component.DeleteBeforeDialog
import com.zm.module.mine.model.MinelistEntity
import com.zm.module.mine.viewmodel.UserInfoViewModel
import com.zm.sport_zy.R
import configs.Constants
import configs.loadDrawable
import configs.loadImage
import events.CoinRefreshEvent
import kotlinx.android.synthetic.main.hw_mine_fragment.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.CoinInfoLiveData
import livedata.UserLiveData
import livedata.WxBindStateLiveData

@Route(path = "/sport_zy/zy_mine")
class ZyMineFragment : BaseFragment() {

    /**
     * Scoped to BaseActivity.activity, so this fragment shares one UserInfoViewModel instance with
     * anything else requesting it from that activity. It is created lazily on first access.
     */
    private val viewModel: UserInfoViewModel by lazy {
        ViewModelProviders.of(BaseActivity.activity).get(UserInfoViewModel::class.java)
    }

    /**
     * Empty until loadMenuItems replaces the whole list on first visibility.
     */
    var menuItems = ArrayList<MinelistEntity>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.hw_mine_fragment, container, false)
    }

    /**
     * Runs after the view exists, so the synthetic view references used by the helpers below are
     * available.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        viewModel.loadUserInfo()
        observeLiveData()
        loadMenuItems()
        bindClickListeners()
    }

    private fun loadMenuItems() {
        menuItems = buildMenuList()
    }

    private fun bindClickListeners() {
        btn_login.setOnClickListener {
            router.navigate("/module_mine/index/login")
        }

        image_head_image.setOnClickListener {
            if (Constants.isGuest()) {
                router.navigate("/module_mine/index/login")
            } else {
                router.navigate("/module_mine/index/mycenter")
            }
        }

        // Shows the deletion toast only while resumed, and only when member is 0, need_bind_phone
        // is false and isDelete is true. Other emissions are ignored.
        viewModel.getUserInfoLiveData().observe(this, {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it.member == 0) {
                    if (!it.need_bind_phone) {
                        if (it.isDelete) {
                            toast("账号已注销")
                        }
                    }
                }
            } else {
                return@observe
            }
        })

        // Copies whatever qq_text currently shows, which is filled by the QQ LiveData observer
        // registered just below.
        hw_mine_line_us.setOnClickListener {
            val cm: ClipboardManager = BaseActivity.activity
                ?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(
                ClipData.newPlainText(
                    Constants.getCopyLabel(),
                    qq_text.text
                )
            )
            toast("复制QQ号成功")
        }
        // loadQq is expected to feed getQqLiveData, whose observer writes the number into qq_text.
        viewModel.loadQq()
        viewModel.getQqLiveData().observe(this, {
            qq_text.text = it
        })
        hw_mine_clear_cache.setOnClickListener {
            AlertDialog.Builder(BaseActivity.activity).apply {
                setPositiveButton("确认") { _, _ ->
                    progressbar_loading?.visibility = View.VISIBLE
                    // Cache clearing runs on GlobalScope off the main thread. The nested Main
                    // launch then hides the spinner, with ?. because the view may be gone by the
                    // time clearing finishes.
                    GlobalScope.launch {
                        CacheUtils.clearCache(BaseActivity.activity)
                        GlobalScope.launch(Dispatchers.Main) {
                            progressbar_loading?.visibility = View.GONE
                            toast("缓存清理完成")
                        }
                    }
                }
                setNegativeButton("取消", null)
                setTitle("确定要删除所有缓存？")
            }.show()
        }

        hw_mine_about.setOnClickListener {
            router.navigate("/module_mine/index/about")
        }

        hw_mine_logout.setOnClickListener {
            viewModel.logout()
        }
    }

    private fun observeLiveData() {
        UserLiveData.observe(this, {
            updateUserUI()
        })
        WxBindStateLiveData.observe(this, {
            // The avatar changes only when the fragment is resumed and errorCode is 0. Emissions
            // arriving in any other state are dropped, not deferred.
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it.errorCode == 0) {
                    image_head_image.loadImage(it.head_img, null, null, headImageSize)
                    image_head_image.invalidate()
                }
            } else {
                return@observe
            }
        })
        // The emitted value is ignored. Any change, including null or false, triggers a coin
        // refresh.
        CoinRefreshEvent.observe(this, object : Observer<Boolean> {
            override fun onChanged(refresh: Boolean?) = CoinInfoLiveData.refresh()
        })
        // Draws the current user right away instead of waiting for the first UserLiveData
        // emission.
        updateUserUI()

        btn_log_off.setOnClickListener {
            showDeleteDialog()
        }
    }

    /**
     * Built once when the fragment is constructed. The confirm callback reads viewModel only when
     * clicked, so the lazy lookup happens then.
     */
    private val deleteDialog: DeleteBeforeDialog =
        DeleteBeforeDialog.newInstance().apply {
            setContent("账号注销后，此账号的全部数据信息将被彻底删除且不可恢复，确认要注销吗?")
            setOnConfirm({
                viewModel.deleteAccount()
            })
        }

    private fun showDeleteDialog() {
        try {
            // Dismissing an already-added instance first avoids showing the same dialog fragment
            // twice. Any failure while showing is swallowed.
            if (deleteDialog.isAdded) {
                deleteDialog.dismissAllowingStateLoss()
            }
            deleteDialog.show(BaseActivity.activity.supportFragmentManager, "showDelete")
        } catch (e: Throwable) {

        }
    }

    /**
     * 66dp converted to pixels once at construction, then passed to loadImage for the avatar.
     */
    private val headImageSize: Float = ScreenUtils.dp2px(66F).toFloat()

    private fun updateUserUI() {
        // The DAO query runs on IO and the view updates on Main. Nothing happens if there is no
        // online user or the activity is null or finishing.
        GlobalScope.launch(Dispatchers.Main) {
            val user = withContext(Dispatchers.IO) {
                AppConfig2.getInstance().database.userDao().findOnlineUser()
            }
            if (user != null) {
                if ((activity == null) || ((activity as Activity).isFinishing)) {
                    return@launch
                }
                // With an empty head_img, gender 1 shows the male default image. Any other gender
                // value, such as 0 or 2, shows the female one.
                if (!TextUtils.isEmpty(user.head_img)) {
                    image_head_image?.loadImage(user.head_img, null, null, headImageSize)
                } else {
                    if (Constants.getGender() == 1) {
                        image_head_image?.loadDrawable(R.drawable.img_head_man)
                    } else {
                        image_head_image?.loadDrawable(R.drawable.img_head_woman)
                    }
                }
                txt_username?.text = user.user_name
            }
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    override fun onVisible() {
        super.onVisible()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
