/*
 * The home page hosts two ItemFragment pages, media type 1 and media type 2, in a ViewPager tied
 * to a TabLayout. They are built the first time this fragment becomes visible. Tab titles pair
 * with fragments by index.
 */
package com.zm.module.walk.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.arouter.facade.annotation.Route
import com.zm.common.TabFragment
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.adapter.TabFragmentAdapter
import app.shared.core.tracker.PageTrackerHub
import kotlinx.android.synthetic.main.fragment_wallpaper.*

/**
 * WallPaper首页
 */
@Route(path = "/module_wallpaper/index")
class WallPaperFragment : TabFragment() {
    override fun pageName() = javaClass.name
    val tabTitles = arrayOf("视频", "图片")   //定义tab的标题文字
    // Order must match tabTitles: index 0 is type 1 with the first title, index 1 is type 2 with
    // the second.
    var fragments = mutableListOf<ItemFragment>()    //存储Fragment

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PageTrackerHub.of("main").track()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallpaper, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        setupTabs()
    }

    // Runs only from onFragmentFirstVisible; calling it again would append two more pages to
    // fragments.
    private fun setupTabs() {
        fragments.add(ItemFragment.newInstance(1))
        fragments.add(ItemFragment.newInstance(2))

        // With only two pages, a limit of 2 keeps both alive, so switching tabs keeps each page's
        // loaded list and page counter.
        viewpager.offscreenPageLimit = 2
        viewpager!!.adapter = TabFragmentAdapter(childFragmentManager, fragments, tabTitles)//给ViewPager设置适配器
        tabs.setupWithViewPager(viewpager)//将TabLayout和ViewPager关联起来。
    }
}
