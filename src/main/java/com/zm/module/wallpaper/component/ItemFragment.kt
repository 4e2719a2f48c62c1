/*
 * Shows one media category as a horizontal tab strip above an endless list. For MP3 the list plays
 * previews and can set a ringtone; for other types it is a two-column staggered grid. setupViews
 * runs once, on first visibility, after mediaType is read from the arguments: it wires adapters
 * and scroll listeners, registers ViewModel observers, then calls loadTabs. The tab result selects
 * the first tab and loads page 1, and each media result is turned into MediaBean objects appended
 * to mediaList. Ringtone setting stores its target path and type in SpUtils, then uses the
 * existing file or downloads it first.
 */
package com.zm.module.wallpaper.component

import base.dialog.core.listener.OnMenuItemClickListener
import base.dialog.core.menu.ListDialog
import base.common.utils.file.tools.FileUtils
import base.common.utils.file.tools.SpUtils
import base.common.utils.file.tools.DownloadHelper
import base.common.core.log.LogUtils
import app.core.common.listener.ItemClickListener as OnItemClickListener

import analytics.Analytics

import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.zm.common.TabFragment
import com.zm.common.router.Animations
import com.zm.common.util.ToastUtils
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.adapter.MediaItemAdapter
import com.zm.module.wallpaper.adapter.Mp3ItemAdapter
import com.zm.module.wallpaper.adapter.TabItemAdapter
import com.zm.module.wallpaper.data.MediaBean
import com.zm.module.wallpaper.data.MediaType
import com.zm.module.wallpaper.data.TabEntityItem
import com.zm.module.wallpaper.util.RingUtils
import com.zm.module.wallpaper.viewmodel.ItemViewModel

import configs.Constants

import java.io.IOException
import java.util.LinkedList
import java.util.Queue

import kotlinx.android.synthetic.main.fragment_item.*

class ItemFragment : TabFragment(),
    OnItemClickListener<TabEntityItem>,
    Mp3ItemAdapter.OnMp3ClickListener<MediaBean> {
    // Returns [first visible position of span 0, largest last completely visible position over all
    // spans]. It also raises maxVisiblePosition as a side effect. Reading index 1 needs at least
    // two spans; the grid built in setupViews has two.
    private fun getVisibleRangeOf(
        layoutManager: StaggeredGridLayoutManager
    ): IntArray? {
        val visibleRange = IntArray(2)
        val firstVisibleItemPositionList =
            IntArray(layoutManager.spanCount)
        layoutManager.findFirstVisibleItemPositions(
            firstVisibleItemPositionList
        )
        val lastVisibleItemPositionList =
            IntArray(layoutManager.spanCount)
        layoutManager.findLastCompletelyVisibleItemPositions(
            lastVisibleItemPositionList
        )
        // Tracks the furthest position reached, using span 1 plus one. For example, if span 1's
        // last complete item is 8 and the maximum is 4, the maximum becomes 9; it never goes down.
        if (maxVisiblePosition < lastVisibleItemPositionList[1] + 1) {
            maxVisiblePosition = lastVisibleItemPositionList[1] + 1
        }
        visibleRange[0] = firstVisibleItemPositionList[0]
        // After sorting, the last slot holds the largest span value. For example, [7, 8] gives 8.
        // A span with no fully visible item reports -1 and sorts first.
        lastVisibleItemPositionList.sort()
        visibleRange[1] = lastVisibleItemPositionList[layoutManager.getSpanCount() - 1]
        return visibleRange
    }

    var dialogIndex = 0
    var loaded = false
    // Initialised only in the non-MP3 branch of setupViews; the scroll listener and
    // preloadMediaRange depend on it.
    lateinit var staggeredLayoutManager: StaggeredGridLayoutManager
    // Created only for non-MP3 types, so preloadMediaRange returns early for MP3 before touching
    // it.
    lateinit var mediaAdapter: MediaItemAdapter
    // Created only for MP3, which is why onStop checks the type before using it.
    lateinit var mp3Adapter: Mp3ItemAdapter;
    // Defaults to 1 and is overwritten from the "type" argument before setupViews picks the
    // adapter and layout.
    var mediaType = 1
    // Stays -1 until updateTabList takes the first tab's id; every page request carries it.
    var tabId = -1;
    var page = 1;
    // Each media result is appended here, and both pagination thresholds compare against its size.
    var mediaList = ArrayList<MediaBean>()
    var tabList = ArrayList<TabEntityItem>()
    // Set in showRingDialog before downloadRing reads it, so the dialog path must run first.
    var ringFileName = ""

    private fun setupViews() {
        // On a true "set_ring" event for the MP3 type, the ringtone is applied only when the app
        // may write system settings. Settings.System.canWrite exists from API 23 (M), hence the
        // version check before it.
        LiveEventBus
            .get("set_ring", Boolean::class.java)
            .observe(this, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    if (t == true) {
                        if (mediaType == MediaType.TYPE.MP3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(context)) {
                                RingUtils.setRingtone(context)
                            }
                        }
                    }
                }
            })
        var adapter = TabItemAdapter(tabList);
        adapter.setOnItemClickListener(this)
        tab_recycle.adapter = adapter
        tab_recycle.layoutManager = LinearLayoutManager(
            context,
            RecyclerView.HORIZONTAL,
            false
        )
        if (mediaType == MediaType.TYPE.MP3) {
            mp3Adapter = Mp3ItemAdapter(mediaList)
            mp3Adapter.setOnMp3ClickListener(this)
            recyclerView.adapter = mp3Adapter
            recyclerView.layoutManager = LinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                false
            )
            // The next page is requested only once scrolling has settled (IDLE). For example, with
            // 20 items, stopping with item 11 last visible (11 > 10) loads page + 1. Each such
            // stop requests one more page.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        LogUtils.d("tempfragment===scrollstate==${newState}")
                    } else {
                        val layoutManager = recyclerView.layoutManager
                        if (layoutManager is LinearLayoutManager) {
                            //如果已滚过一半，就请求下一页
                            if (layoutManager.findLastVisibleItemPosition() > mediaList.size / 2) {
                                page++
                                getViewModel().loadMediaList(mediaType, tabId, page);
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
        } else {
            mediaAdapter = MediaItemAdapter(this, router, mediaList)
            recyclerView.adapter = mediaAdapter
            staggeredLayoutManager = StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL
            )
            staggeredLayoutManager.gapStrategy =
                StaggeredGridLayoutManager.GAP_HANDLING_NONE
            recyclerView.layoutManager = staggeredLayoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    //解决瀑布流的bug
                    staggeredLayoutManager.invalidateSpanAssignments();
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        LogUtils.d("tempfragment===scrollstate==${newState}")
                    } else {
                        var layoutManager = recyclerView.layoutManager
                        if (layoutManager is StaggeredGridLayoutManager) {
                            var lastPositions =
                                IntArray(
                                    layoutManager.spanCount
                                )
                            //得到最后完全显示的item的位置数组
                            layoutManager.findLastCompletelyVisibleItemPositions(
                                lastPositions
                            )
                            // Only span 0's last complete position is compared. For example, with
                            // 30 items, position 16 > 15 requests the next page.
                            if (lastPositions[0] > mediaList.size / 2) {
                                //已滚过一半,获取后面的数据
                                page++
                                getViewModel().loadMediaList(mediaType, tabId, page);
                            }
                            // Preloading of visible positions happens only when one of the two
                            // feature checks is false. The same condition guards the preload after
                            // new items arrive.
                            if (!Constants.isFeatureOpen() || !Constants.isFeatureEnabled()) {
                                preloadMediaRange(
                                    getVisibleRangeOf(
                                        layoutManager
                                    )!![0],
                                    getVisibleRangeOf(
                                        layoutManager
                                    )!![1]
                                )
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
        }
        // A non-null tab list goes to updateTabList, which starts loading page 1; a null value
        // only shows a toast.
        getViewModel().tabs.observe(this, Observer { tabList ->
            if (tabList != null) {
                updateTabList(tabList)
            } else {
                ToastUtils.show("服务器数据异常")
            }
        })
        getViewModel().getMedias().observe(this, Observer { mediaEntities ->
            if (mediaEntities != null) {
                // The old size is recorded before appending, so only new rows are announced. For
                // example, 10 existing and 8 new gives an insertion at 10 with a count of 8. An
                // empty result announces a zero-length range.
                var originSize = mediaList.size
                if (!mediaEntities.isEmpty()) {
                    mediaEntities.forEachIndexed { index, mediaEntityItem ->
                        var mediaBean = MediaBean()
                        mediaBean.mediaType = mediaType;
                        mediaBean.id = mediaEntityItem.id.toLong()
                        mediaBean.class_id = mediaEntityItem.class_id
                        mediaBean.title = mediaEntityItem.name
                        mediaBean.tag = mediaEntityItem.taglist
                        // Kotlin string concatenation turns a null field into the text "null" here
                        // and in the lines below.
                        mediaBean.originalPath = "" + mediaEntityItem.preface
                        mediaBean.pic = "" + mediaEntityItem.pic
                        mediaBean.hit = mediaEntityItem.hit
                        // Images carry no playable URL or duration; for MP3, videoUrl holds the
                        // audio address that playPreview and showRingDialog use.
                        if (mediaType != MediaType.TYPE.IMAGE) {
                            mediaBean.videoUrl = "" + (mediaEntityItem.url)
                            mediaBean.duration = "" + mediaEntityItem.duration
                        }
                        mediaList.add(mediaBean)
                        if (mediaType != MediaType.TYPE.MP3 && (!Constants.isFeatureOpen() || !Constants.isFeatureEnabled())) {
                            if (dialogEnabled) {
                                if (index == 2 || index == 6) {
                                    var dialogName = dialogNames[dialogIndex % 3]
                                }
                            } else {
                                if (index % 5 == 0) {
                                }
                            }
                        }

                    }
                }
                // Notifies whichever adapter setupViews installed, MP3 or media.
                recyclerView.adapter!!.notifyItemRangeInserted(originSize, mediaList.size - originSize)
                if ((!Constants.isFeatureOpen() || !Constants.isFeatureEnabled())
                    && mediaType != MediaType.TYPE.MP3
                ) {
                    // After each batch, positions 0 to 5 are preloaded; preloadMediaRange drops
                    // position 0 itself.
                    preloadMediaRange(
                        0, 5
                    )
                }
            }
        })
        // Runs after the observers above are registered, so the tab result that starts the whole
        // loading chain reaches them.
        getViewModel().loadTabs(mediaType)
    }

    // Starts at 4 and only grows through getVisibleRangeOf. onDestroy reports it halved with
    // integer division, so 9 is reported as 4.
    var maxVisiblePosition = 4

    // Visits the inclusive range and keeps only positions above 0. For example, (0, 5) yields 1 to
    // 5 and a range of (-1, 3) yields 1 to 3. Each position is looked up through mediaAdapter, and
    // missing items are skipped.
    private fun preloadMediaRange(firstPosition: Int, lastFullPosition: Int) {
        if (mediaType == MediaType.TYPE.MP3) {
            return
        }
        val array = ArrayList<Int>()
        for (i in firstPosition..lastFullPosition) {
            if (i > 0) {
                array.add(i)
            }
        }
        for (position in array) {
            val imageBean: MediaBean? = mediaAdapter.getMediaItem(position)
            if (imageBean != null) {
                if (imageBean.isAD) {
                    // 如果广告被预加载，则跳过
                    if (imageBean.frameLayout == null) {
                        imageBean.adName
                    }
                }
            }
        }
    }

    var frameQueue: Queue<FrameLayout> = LinkedList()
    var player: MediaPlayer = MediaPlayer();
    var dialogEnabled = true

    private val dialogNames: List<String> =
        listOf("in_zsy_dialog", "in_zsy_dialog1", "in_zsy_dialog2")

    // Acts as a toggle for a single player. Tapping the URL that is playing stops it and returns.
    // Any other URL releases the old player, records the play, and starts a new player
    // asynchronously.
    private fun playPreview(soundUrl: String, mediaId: String) {
        try {
            if (player != null) {
                // the completion listener may already have released the player: it plays no more
                if (try { player.isPlaying } catch (e: IllegalStateException) { false }) {
                    player.stop()
                    // Only reached while a preview is still playing. A same-URL tap leaves the
                    // stopped player unreleased, and stopPlayer tolerates that.
                    if (currentUrl.equals(soundUrl)) {
                        return
                    }
                }
                player.release()
            }
            // The play is recorded before the data source is set, so it is counted even if
            // setDataSource throws IOException.
            getViewModel().recordPlay(mediaId);
            player = MediaPlayer()
            player.setDataSource(soundUrl)
            player.prepareAsync()
            // Remembered so the next call can detect a repeat tap on the same preview.
            currentUrl = soundUrl
            // Playback starts only once asynchronous preparation finishes.
            player.setOnPreparedListener { mp: MediaPlayer? -> mp!!.start() }
            // Releases the player when a preview ends. Later isPlaying calls on it can throw
            // IllegalStateException, which the guarded checks catch.
            player.setOnCompletionListener { mp: MediaPlayer? ->
                if (mp == null) {
                    return@setOnCompletionListener
                }
                run {
                    mp.release()
                }
            }
            // Returning false lets MediaPlayer go on to call the completion listener, which
            // releases the player.
            player.setOnErrorListener { mp: MediaPlayer?, what: Int, extra: Int -> false }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    var currentUrl = "";

    // The ViewModel is fragment-scoped and created on first use, so every getViewModel call shares
    // one instance and its LiveData.
    private val viewModelLazy = lazy {
        ViewModelProviders.of(this).get(
            ItemViewModel::class.java
        )
    }

    private fun getViewModel(): ItemViewModel {
        return viewModelLazy.value;
    }

    // The parameter shadows the field. The tabs are appended to the field list that setupViews
    // handed to TabItemAdapter, even when empty, and then the strip is refreshed. A non-empty list
    // resets paging to page 1 of the first tab.
    private fun updateTabList(tabList: List<TabEntityItem>) {
        if (tabList.size > 0) {
            page = 1;
            tabId = tabList[0].id;
            getViewModel().loadMediaList(mediaType, tabId, page);
        } else {
            ToastUtils.show("服务器数据异常")
        }
        this.tabList.addAll(tabList)
        (tab_recycle.adapter as? TabItemAdapter)?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Stores the media type under "type"; onFragmentFirstVisible reads it back with a default
         * of 1.
         */
        fun newInstance(type: Int): ItemFragment {
            var fragment = ItemFragment()
            var bundle = Bundle();
            bundle.putInt("type", type)
            fragment.arguments = bundle;
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onDestroy() {
        // Reports how far the user scrolled, only for image and video types, as maxVisiblePosition
        // divided by two.
        if (mediaType == MediaType.TYPE.IMAGE) {
            Analytics.trackCount("sp", "" + (maxVisiblePosition / 2))
        } else if (mediaType == MediaType.TYPE.VIDEO) {
            Analytics.trackCount("sl", "" + (maxVisiblePosition / 2))
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        var args = arguments
        if (args != null) {
            // Must be read before setupViews, because mediaType decides the adapter, layout and
            // scroll behaviour.
            mediaType = args.getInt(
                "type",
                1
            )
        }
        setupViews()
    }

    // Opens the list screen for the tapped tab with its id, name and this fragment's media type.
    // Analytics receives the position counted from 1.
    override fun onItemClick(item: TabEntityItem?, view: View, position: Int) {
        if (item != null) {
            router.navigate(
                "/module_wallpaper/list",
                mapOf(
                    "tab_id" to item.id,
                    "title" to item.name,
                    "media_type" to mediaType
                ),
                Animations.DEFAULT,
                false
            )
            Analytics.trackClick(
                "hp_ct", "" + mediaType,
                "" + (position + 1)
            )
        }
    }

    // needStop only stops playback; otherwise the item's videoUrl is previewed and its id is
    // recorded as a play.
    override fun onMP3Click(item: MediaBean?, view: View, position: Int, needStop: Boolean) {
        if (needStop) {
            stopPlayer()
        } else {
            if (item != null) {
                playPreview(item.videoUrl, item.id.toString())
            }
        }

    }

    // The ringtone dialog opens only when both feature checks are true; otherwise the tap only
    // logs the analytics event.
    private fun setRingFromMedia(mediaBean: MediaBean?) {
        if (Constants.isFeatureOpen() && Constants.isFeatureEnabled()) {
            showRingDialog(mediaBean)
        }
    }

    fun showRingDialog(mediaBean: MediaBean?) {
        val listDialog = ListDialog.show(context as AppCompatActivity,
            arrayOf("来电铃声", "闹钟铃声"),
            object : OnMenuItemClickListener {
                override fun onClick(text: String, id: Int) {
                    // Menu id 0 selects the incoming-call ringtone and 1 selects the alarm; any
                    // other id keeps TYPE_RINGTONE.
                    var ringType = RingtoneManager.TYPE_RINGTONE;
                    when (id) {
                        0 -> {
                            ringType = RingtoneManager.TYPE_RINGTONE
                        }
                        1 -> {
                            ringType = RingtoneManager.TYPE_ALARM
                        }
                    }
                    mediaBean?.let {
                        var voiceFileName = it.videoUrl
                        if (!TextUtils.isEmpty(voiceFileName)) {
                            // The file name is taken from the last "/" onward, slash included.
                            // For example, "http://host/ring/abc" gives "/abc.mp3". A URL without
                            // "/" makes lastIndexOf return -1, and substring(-1) throws.
                            var index = voiceFileName.lastIndexOf("/")
                            var voiceName = voiceFileName.substring(index)
                            ringFileName = "$voiceName.mp3"
                            // For example, "/abc.mp3" gives "<external
                            // storage>/Music/xdbz/abc.mp3".
                            var ringFilePath =
                                Environment.getExternalStorageDirectory()
                                    .absolutePath + "/Music/xdbz" + ringFileName
                            // The path and ring type are saved before the existence check, so both
                            // the local and the download branch leave them stored.
                            SpUtils.getInstance()
                                .putString("ring_path", ringFilePath)
                            SpUtils.getInstance()
                                .putInt("ring_type", ringType)
                            // An existing file is applied at once; otherwise it is downloaded and
                            // applied in the download's success callback.
                            if (FileUtils.isFileExists(
                                    ringFilePath
                                )
                            ) {
                                requestRingAction();
                                RingUtils.setRingtone(context);
                                Analytics.trackEvent("ld_st", "", "")
                            } else {
                                downloadRing(voiceFileName)
                            }
                        } else {
                            Log.e("sax", "onClick: 地址有误")
                        }
                    }
                }

            })
        listDialog.setTitle("铃声设置")//修改标题文字
    }

    fun downloadRing(url: String) {
        // Hides the loading view two seconds after the download starts, whatever the download's
        // progress.
        loading.postDelayed(Runnable {
            loading.visibility = View.GONE
        }, 2 * 1000L)
        // Saves under "Music" using ringFileName, which showRingDialog sets before calling this
        // method.
        DownloadHelper.getInstance()
            .setContext(context)   //context
            .setFileName(ringFileName)  //文件名
            .setSavePath("Music") //保存路径
            .setUrl(url)   //下载地址
            .setListener(object : DownloadHelper.DownloadListener {
                override fun onFailed() {
                    loading.visibility = View.GONE
                }

                // Same steps as the existing-file branch in showRingDialog, except for the
                // analytics event.
                override fun onSuccess(uri: Uri?) {
                    loading.visibility = View.GONE
                    requestRingAction()
                    RingUtils.setRingtone(context)
                }

                override fun onProgress(totalBytes: Int) {
                    // Passes totalBytes to the progress bar as it is, without scaling.
                    circleProgressbar.setProgress(totalBytes)
                }
            }).start()
    }

    // Called on every successful ringtone setting, from either the existing-file or the download
    // path.
    fun requestRingAction() {
        getViewModel().requestAction(53)
    }

    override fun onPositionSelected(position: Int) {
    }

    override fun tagName(): String {
        return "";
    }

    override fun onSetMp3ToRing(mediaBean: MediaBean?, view: View, position: Int) {
        Analytics.trackEvent("bd_st", "", "")
        setRingFromMedia(mediaBean);
    }

    // Only the MP3 type created mp3Adapter, so the type check keeps a lateinit access from
    // throwing. Setting the playing id to -1 and refreshing resets every row's play state before
    // playback stops.
    override fun onStop() {
        super.onStop()
        if (mediaType == MediaType.TYPE.MP3) {
            mp3Adapter.setPlayingId(-1)
            mp3Adapter.notifyDataSetChanged()
            stopPlayer()
        }
    }

    // Catching every exception covers a player already released by the completion listener, where
    // isPlaying throws IllegalStateException.
    fun stopPlayer() {
        try {
            if (player != null && player.isPlaying()) {
                player.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
