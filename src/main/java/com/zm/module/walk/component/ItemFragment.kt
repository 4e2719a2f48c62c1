/*
 * Shows one media category as a horizontal strip of tabs above a two-column grid of media cards,
 * with both loaded through the view model once the fragment first becomes visible. The media type
 * comes from the "type" argument that newInstance sets. It is read before any view is wired, so
 * every tab request, page request and bean uses it. The fragment owns the tab and media lists, and
 * the adapters hold the same list objects, so the observers append to them and then notify.
 * Loading more bumps the page number, and tapping a tab routes to that tab's list screen.
 */
package com.zm.module.walk.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.zm.common.TabFragment
import com.zm.common.router.Animations
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.adapter.MediaItemAdapter
import com.zm.module.wallpaper.adapter.TabItemAdapter
import com.zm.module.wallpaper.data.MediaBean
import com.zm.module.wallpaper.data.MediaEntityItem
import com.zm.module.wallpaper.data.MediaType
import com.zm.module.wallpaper.data.TabEntityItem
import com.zm.module.wallpaper.viewmodel.ItemViewModel
import app.core.common.listener.ItemClickListener
import app.shared.core.tracker.PageTrackerHub
import kotlinx.android.synthetic.main.fragment_item.*

class ItemFragment : TabFragment(), ItemClickListener<TabEntityItem>{


    var mediaType : Int = 1//媒体类型 1.视频 2图片
    var page = 1; //分页页码
    var mediaList = ArrayList<MediaBean>()
    var tabList = ArrayList<TabEntityItem>()

    // Created lazily on first use inside initViews, and scoped to this fragment, so the video and
    // image instances each get their own view model.
    private val viewModel by lazy {ViewModelProviders.of(this).get(ItemViewModel::class.java)}


    override fun pageName() = ""
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PageTrackerHub.of("main").track()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_item, container, false)

    // Arguments are read before initViews because the tab request it makes already needs
    // mediaType; the first page is requested only after both observers are attached.
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        arguments?.let {
            mediaType = it.getInt("type",1)
        }
        initViews()
        viewModel.loadMediaList(mediaType, page) //获取最新列表数据
    }

    private fun initViews() {
        val tabAdapter = TabItemAdapter(tabList)
        tabAdapter.setOnItemClickListener(this)
        tab_recycle.adapter = tabAdapter
        tab_recycle.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The adapter holds mediaList itself, so rows appended later appear once
        // notifyDataSetChanged runs.
        recyclerView.adapter = MediaItemAdapter(this, router,mediaList)
        recyclerView.layoutManager =
            GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)

        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setOnRefreshListener(PullRefreshListener)
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // The page is incremented before the request, so the first load-more asks for page
                // 2 after the initial page 1.
                page++
                viewModel.loadMediaList(mediaType, page)
            }
        })

        viewModel.tabLiveData().observe(this, Observer {
            if(it!=null){
                appendTabs(it)
            }
        })

        viewModel.loadTabs(mediaType)
        viewModel.mediaLiveData().observe(this, Observer {
            if(it!=null){
                appendMediaItems(it)
            }
        })

    }

    private fun appendTabs(tabs: List<TabEntityItem>) {
        tabList.addAll(tabs)
        (tab_recycle.adapter as? TabItemAdapter)?.notifyDataSetChanged()
    }


    // Turns each entity into a MediaBean and appends it, so pages accumulate in order. A non-null
    // empty page ends paging with the no-more-data footer. A null page changes nothing except the
    // final redraw.
    private fun appendMediaItems(items: List<MediaEntityItem>?) {
        if (items != null) {
            if(items.size>0){
                refreshLayout.finishLoadMore()
                items.forEach {listItem ->
                    var media = MediaBean()
                    media.setMediaType(mediaType)
                    media.setId(listItem.id)
                    media.setTitle(listItem.name)
                    media.setTag(listItem.taglist)
                    media.setOriginalPath("" + listItem.preface)
                    media.setPic("" + listItem.pic)

                    // Only videos carry a URL, hit count and duration; images leave these
                    // unset.
                    if(mediaType==MediaType.TYPE.VIDEO){
                        media.setVideoUrl("" + listItem.url)
                        media.setHit(listItem.hit)
                        media.setDuration("" + listItem.duration)
                    }
                    // Appended, never replaced, so page 2 lands after page 1's items.
                    mediaList.add(media)
                }
            }else{
                refreshLayout.finishLoadMoreWithNoMoreData()
            }
        }

        // Relies on initViews having set the adapter, which happens before any observer can
        // deliver data.
        recyclerView.adapter!!.notifyDataSetChanged()
    }


    // Forwards the tapped tab's id and name, plus this fragment's mediaType, so the list screen
    // filters the same media kind.
    override fun onItemClick(item: TabEntityItem?, view: View, position: Int) {
        item?.let {
            router.navigate(
                "/module_wallpaper/list",
                mapOf<String,Any>("tab_id" to it.id,"title" to it.name,"media_type" to mediaType),
                Animations.DEFAULT,
                false
            )
        }
    }

    companion object FACTORY{
        /**
         * Stores the index under the same "type" key that onFragmentFirstVisible reads, where a
         * missing argument falls back to 1.
         */
        fun newInstance(index : Int) = ItemFragment().apply {
            this.arguments = Bundle().apply { putInt("type",index) }
        }
    }
}
