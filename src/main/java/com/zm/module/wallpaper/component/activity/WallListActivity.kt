/*
 * Shows a paged list of media fetched by ListViewModel, either as a vertical list of MP3 rows with
 * play and set-as-ringtone actions or as a two-column staggered grid with ad rows mixed in for
 * users who are not logged-in VIPs. onCreate reads media_type, tab_id and title from the intent,
 * and then initView picks the adapter and scroll listener and requests page 1. Each listData
 * emission is turned by addMediaItems into MediaBean rows appended to recycleList, which the
 * adapter shares. When scrolling stops past half the list, page is raised and more is fetched; in
 * grid mode, ads are also loaded into visible ad rows. Setting a ringtone may first show a full
 * ad, then checks storage permissions and asks for ringtone or alarm, and either uses an existing
 * file or downloads it before calling RingUtils.
 */
package com.zm.module.wallpaper.component.activity

import common.ui.bar.StatusBarStyler
import common.dialog.base.listener.OnMenuItemClickListener
import common.dialog.base.bottom.BottomMenuDialog
import common.core.utils.file.helper.FileHelper
import common.core.utils.file.helper.PrefsStore
import common.core.utils.file.helper.FileDownloader
import app.navigation2.Navigator
import common.core.base.log.LogHub
import logging.base.TagLogger

import app.report.EventReporter

import ad.AdPoolFactory
import ad.AdViewFactory
import ad.repository.AdConfigManager
import ad.repository.AdInfo

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.alibaba.android.arouter.facade.annotation.Route
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.adapter.MediaItemAdapter
import com.zm.module.wallpaper.adapter.Mp3ItemAdapter
import com.zm.module.wallpaper.data.MediaBean
import com.zm.module.wallpaper.data.MediaEntityItem
import com.zm.module.wallpaper.data.MediaType
import com.zm.module.wallpaper.util.RingUtils
import com.zm.module.wallpaper.view.CircularProgressView
import com.zm.module.wallpaper.viewmodel.ListViewModel

import configs.Constants

import java.io.File
import java.io.IOException

@Route(path = "/module_wallpaper/list")
class WallListActivity : AppCompatActivity(), Mp3ItemAdapter.OnMp3ItemListener<MediaBean> {
    /**
     * Counts the ad rows inserted so far. adIndex modulo adSlotNames.size picks the next slot
     * name, so slots rotate in order, and the count is raised only when a slot was actually
     * inserted.
     */
    var adIndex = 0
    /**
     * Set only in grid mode and left uninitialized in MP3 mode, which is why loadAdView returns
     * before touching it when media_type is MP3.
     */
    lateinit var mediaAdapter: MediaItemAdapter
    /**
     * Created together with the grid adapter; only the grid scroll listener and
     * findVisiblePositions use it.
     */
    lateinit var staggeredLayoutManager: StaggeredGridLayoutManager

    /**
     * Read from the intent before initView. It selects the adapter, is copied onto each MediaBean
     * and is sent with every fetch.
     */
    var media_type = 1
    var tab_id = 1
    var title = ""
    /**
     * Page sent to fetchListData. It is 1 for the initial load, and the scroll listeners increment
     * it before each further request.
     */
    var page: Int = 1
    /**
     * True until the first batch has been added. addMediaItems uses it to choose between the fixed
     * first-batch ad positions and the every-fifth rule.
     */
    var isFirst = true
    /**
     * Set by the ringtone dialog to the file name derived from the URL. downFile reads it as the
     * download file name, so it must be set before downFile runs.
     */
    var name = ""
    /**
     * Replaced with a new instance for each track in playMp3 and released on completion, so calls
     * on it must tolerate a released player.
     */
    var mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * URL of the last track started; it lets a second tap on the same playing track stop it
     * instead of restarting it.
     */
    var currentMP3 = ""
    private val adSlotNames = mutableListOf("in_zsy_dialog", "in_zsy_dialog1", "in_zsy_dialog2")
    /**
     * Shared by reference with whichever adapter initView creates. Rows are only appended, and the
     * adapter learns of them through notify calls.
     */
    var recycleList: ArrayList<MediaBean> = ArrayList()
    val mRouter: Navigator = Navigator

    // 使用by lazy延迟初始化ViewModel
    private val viewModel: ListViewModel by lazy {
        ViewModelProviders.of(this)[ListViewModel::class.java]
    }

    /**
     * Walks adapter positions firstPosition..lastFullPosition. For each ad row with no loaded
     * view, it requests an ad for that row's slot and observes the result on this activity's
     * lifecycle. Position 0 is always skipped. A successful result is loaded into a temporary
     * FrameLayout, and when the SDK adds its child, that child is stored on the row. Example:
     * after the first batch the ad sits at position 3, so loadAdView(0,5) covers it.
     */
    private fun loadAdView(firstPosition: Int, lastFullPosition: Int) {
        if (media_type == MediaType.TYPE.MP3) return

        for (i in firstPosition..lastFullPosition) {
            if (i <= 0) continue

            val item = mediaAdapter.getMediaItem(i)

            // A null frameLayout marks an ad row whose view is not loaded yet, so rows already
            // filled are not requested again each time scrolling stops.
            if (item!=null && item.isAD && item.frameLayout == null) {
                val adName = item.adName
                try {
                    // Slots without valid scripts are not requested; the row keeps a null frame
                    // and the whole list is refreshed.
                    if (AdConfigManager.hasValidScripts(adName)) {
                        val data = AdViewFactory.requestAd(adName)
                        data?.observe(this, Observer<AdInfo> { adInfo ->
                            val isSuccess = adInfo?.success
                            if (isSuccess == true) {
                                val adFrame = FrameLayout(this)
                                val layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                                )
                                adFrame.layoutParams = layoutParams
                                adFrame.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                                    override fun onChildViewAdded(parent: View?, child: View?) {
                                        // The ad SDK adds its view into the temporary adFrame
                                        // container. The child is taken out and cleared from adFrame
                                        // because a view can have only one parent. This lets the
                                        // adapter attach it to the row at position i when
                                        // notifyItemChanged rebinds it.
                                        item.frameLayout = adFrame[0] as FrameLayout
                                        adFrame.removeAllViews()
                                        mediaAdapter.notifyItemChanged(i)
                                    }
 
                                    override fun onChildViewRemoved(parent: View?, child: View?) {

                                    }
                                })

                                val adView = AdPoolFactory.loadAd(adInfo, adFrame)
                                // On close, the stored view is dropped and the row is rebound so
                                // it no longer shows the ad. Because frameLayout is null again, a
                                // later loadAdView over this position requests a new ad.
                                adView?.onAdClose {
                                    item.frameLayout = null
                                    mediaAdapter.notifyItemChanged(i)
                                }
                                // When no ad is delivered, the row is cleared without a rebind.
                                adView?.onNoAD {
                                    item.frameLayout = null
                                }
                            }
                        })
                    } else {
                        Log.e("---------->", "----------->2222")
                        item.frameLayout = null
                        mediaAdapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    // Any exception from the ad calls leaves the row with a null frame, so a later
                    // loadAdView over it tries again.
                    item.frameLayout = null
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Toggles playback. If a track is playing it is stopped, and if that track has the same URL
     * the call ends there, so a second tap stops it. Otherwise the old player is released, the
     * play is recorded through recordPlay with the item id, and a fresh player prepares soundUrl
     * asynchronously and starts once prepared.
     */
    private fun playMp3(soundUrl: String, id: String) {
        try {
            // the completion listener may already have released the player
            val isPlaying = try {
                mediaPlayer.isPlaying
            } catch (e: IllegalStateException) {
                false
            }
            if (isPlaying) {
                mediaPlayer.stop()
                // Same track tapped while playing: stopping is the whole action, and currentMP3 is
                // left as it is.
                if (currentMP3 == soundUrl) return
            }
            // The old instance is released before the field is overwritten with a new player.
            mediaPlayer.release() // 释放旧的媒体播放器实例
            viewModel.recordPlay(id)
            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(soundUrl)
            // prepareAsync returns at once; playback begins only in the OnPreparedListener below.
            mediaPlayer.prepareAsync() // 异步准备
            currentMP3 = soundUrl
            mediaPlayer.setOnPreparedListener {
                it.start()
            }
            // Releasing on completion leaves the field holding a released player until the next
            // playMp3. isPlaying on that player throws, which the check above and onMp3Stop
            // absorb.
            mediaPlayer.setOnCompletionListener { it?.release() }
            // Returning false lets MediaPlayer go on to call the completion listener, which
            // releases the player.
            mediaPlayer.setOnErrorListener { mp, what, extra ->
                false
            }
        } catch (e: IOException) {
            // An IOException from setDataSource leaves the new player unprepared, and currentMP3
            // is not yet updated to soundUrl.
            e.printStackTrace()
        }
    }

    /**
     * Entry point for the MP3 row's ringtone action. ad_root is made visible while the full ad is
     * up and hidden again in both ad callbacks before doSetRing runs.
     */
    private fun setMp3ToRing(mediaBean: MediaBean?) {
        // For non-VIP users without the black config, doSetRing runs after the ad reports no ad or
        // is closed, or at once when the ad request fails.
        if (!AdConfigManager.hasBlackConfig() && !Constants.AppSettings.isVip()){
            val data = AdViewFactory.requestAd("in_set_video")
            data?.observe(this, Observer<AdInfo> { adInfo ->
                val isSuccess = adInfo?.success

                if (isSuccess == true) {
                    findViewById<FrameLayout>(R.id.ad_root).visibility = View.VISIBLE;
                    val adView = AdPoolFactory.loadAd(
                        adInfo,
                        findViewById(R.id.ad_root)
                    );
                    adView?.onNoAD {
                        findViewById<FrameLayout>(R.id.ad_root).visibility = View.GONE
                        doSetRing(mediaBean)
                    }
                    adView?.onAdClose {
                        findViewById<FrameLayout>(R.id.ad_root).visibility = View.GONE
                        doSetRing(mediaBean)
                    }
                } else {
                    doSetRing(mediaBean)
                }
            })
        } else {
            doSetRing(mediaBean)
        }
    }

    /**
     * Builds the list UI for media_type and issues the first fetch. The listData observer is
     * registered first, and each emission is appended through addMediaItems rather than replacing
     * the list.
     */
    private fun initView() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<AppCompatTextView>(R.id.titleTV).text = "" + title

        viewModel.listData.observe(this) { data ->
            data?.let { addMediaItems(it) }
        }

        // 初始化适配器
        if (media_type == MediaType.TYPE.MP3) {
            var adapter = Mp3ItemAdapter(recycleList)
            adapter.setListener(this)
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        // 列表在滚动中
                        LogHub.d(
                            "tempfragment===scrollstate==" + newState
                        )
                    } else {
                        // 列表停止了滚动
                        val layoutManager: RecyclerView.LayoutManager? = recyclerView.getLayoutManager()
                        if (layoutManager != null && layoutManager is LinearLayoutManager) {
                            // 最后一个可见的item的position
                            val last = layoutManager.findLastVisibleItemPosition()
                            // Loads the next page once the last visible row passes half the list.
                            // Example: with 20 rows, a last position of 11 passes (11 > 10), but
                            // 10 does not.
                            if (last > recycleList.size / 2) {
                                // page is raised before the fetch, so the first scroll-triggered
                                // request asks for page 2.
                                page++
                                viewModel.fetchListData(media_type, tab_id, page)
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
        }else {
            mediaAdapter = MediaItemAdapter(this, mRouter, recycleList)
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = mediaAdapter
            // Two columns, vertical. The paging check and findVisiblePositions size their arrays
            // from spanCount, so they follow if this count changes.
            staggeredLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager = staggeredLayoutManager

            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Called on every scroll state change so the grid can reassign spans after
                    // rows change height through notifyItemChanged.
                    staggeredLayoutManager.invalidateSpanAssignments()

                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        LogHub.d("tempfragment===scrollstate==" + newState)
                    } else {
                        val layoutManager: RecyclerView.LayoutManager? = recyclerView.getLayoutManager()
                        if (layoutManager != null && layoutManager is StaggeredGridLayoutManager) {
                            val last = IntArray(layoutManager.spanCount)
                            // Only span 0's last completely visible position is compared with half
                            // the list, so paging follows the first column.
                            layoutManager.findLastCompletelyVisibleItemPositions(last)
                            if (last[0] > recycleList.size / 2) {
                                page++
                                viewModel.fetchListData(media_type, tab_id, page)
                            }

                            // Ads load for anyone not logged in or not VIP; only a logged-in VIP
                            // skips them.
                            if (!Constants.AppSettings.isLoggedIn() || !Constants.AppSettings.isVip()){
                                val visiblePositions: IntArray = findVisiblePositions(layoutManager)
                                val firstPosition = visiblePositions[0]
                                val lastFullPosition = visiblePositions[1]

                                loadAdView(firstPosition, lastFullPosition)
                            }

                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
        }

        // 初始加载数据
        viewModel.fetchListData(media_type, tab_id, page)
    }

    /**
     * Returns [first, last]. first is span 0's first visible position, and last is the largest
     * last-completely-visible position over all spans; for example, spans reporting [9, 8] give 9.
     * A span with nothing fully visible reports RecyclerView.NO_POSITION (-1), which sorting moves
     * to the front, so it wins only when every span reports it.
     */
    private fun findVisiblePositions(layoutManager: StaggeredGridLayoutManager): IntArray {
        val result = IntArray(2)

        // 获取第一行的可见位置数组
        val firstVisiblePositions = IntArray(layoutManager.spanCount)
        layoutManager.findFirstVisibleItemPositions(firstVisiblePositions)

        // 获取最后一行的可见位置数组
        val lastVisiblePositions = IntArray(layoutManager.spanCount)
        layoutManager.findLastCompletelyVisibleItemPositions(lastVisiblePositions)

        // 从第一行的可见位置数组中找到第一个可见的位置
        val firstVisiblePosition = firstVisiblePositions[0]
        result[0] = firstVisiblePosition

        // 从最后一行的可见位置数组中找到最后一个可见的位置
        val lastVisiblePosition = lastVisiblePositions.sortedArray()[layoutManager.spanCount - 1]
        result[1] = lastVisiblePosition

        return result
    }

    /**
     * Converts one fetched page into MediaBean rows appended to recycleList, adding ad rows in
     * grid mode for users who are not logged-in VIPs. It then refreshes the adapter and tries ads
     * in positions 0..5. A null list changes nothing, not even isFirst, while an empty list still
     * clears isFirst.
     */
    private fun addMediaItems(data: List<MediaEntityItem>?) {
        if (data == null) return
        for ((index, item) in data.withIndex()) {
            val mediaBean = MediaBean()
            mediaBean.mediaType = media_type
            mediaBean.id = item.id.toLong()
            mediaBean.title = item.name
            mediaBean.class_id = item.class_id
            mediaBean.tag = item.taglist
            // Concatenating with "" always yields a String; a null source field becomes the text
            // "null".
            mediaBean.originalPath = "" + item.preface
            mediaBean.pic = "" + item.pic
            mediaBean.hit = item.hit
            mediaBean.hitStr = item.hitStr
            mediaBean.share_url = item.share_url
            mediaBean.collect = item.is_collect
            // Image items keep no url or duration. Every other type stores them, and MP3 rows play
            // and download from videoUrl.
            if (media_type != MediaType.TYPE.IMAGE) {
                mediaBean.videoUrl = "" + item.url
                mediaBean.duration = "" + item.duration
            }
            recycleList.add(mediaBean)

            if (media_type!=MediaType.TYPE.MP3){
                if (!Constants.AppSettings.isLoggedIn() || !Constants.AppSettings.isVip()){
                    if (isFirst) {
                        // First batch: when both slots are valid, the list reads items 0-2, an ad
                        // at position 3, items 3-6 at positions 4-7, and an ad at position 8.
                        if (index == 2 || index == 6){//第3 && 第7项加入广告
                            // Rotates through adSlotNames. A slot without valid scripts is skipped
                            // without raising adIndex, so the same slot is tried at the next ad
                            // point.
                            val nextSlot = adSlotNames[adIndex % adSlotNames.size]
                            val adState = AdConfigManager.hasValidScripts(nextSlot)
                            if (adState){
                                recycleList.add(MediaBean(true, nextSlot))
                                adIndex++
                            }
                        }
                    }else{
                        // Later batches: indices 0, 5, 10 and so on qualify, so an ad follows the
                        // 1st, 6th, 11th item of each new page.
                        if (index % 5 == 0){//每5项加入广告
                            val nextSlot = adSlotNames[adIndex % adSlotNames.size]
                            val adState = AdConfigManager.hasValidScripts(nextSlot)
                            if (adState){
                                recycleList.add(MediaBean(true, nextSlot))
                                adIndex++
                            }
                        }
                    }
                }
            }
        }

        isFirst = false
        // Refreshes whichever adapter initView set; the full refresh covers both appended items
        // and inserted ads.
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        if (!Constants.AppSettings.isLoggedIn() || !Constants.AppSettings.isVip()){
            // Only positions 1..5 are tried, since loadAdView skips 0. In MP3 mode loadAdView
            // returns at once.
            loadAdView(0,5)
        }
    }

    /**
     * Shows the ringtone/alarm chooser once both storage permissions are held, requesting any
     * missing ones first. The chosen item's videoUrl gives the file name and target path, both
     * saved in PrefsStore. An existing file is applied at once through RingUtils.setRingtone;
     * otherwise downFile fetches it.
     */
    fun doSetRing(mediaBean: MediaBean?){
        val rxPermissions = RxPermissions(this)
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        val permissionsToRequest = mutableListOf<String>()
        for (permission in permissions) {
            if (!rxPermissions.isGranted(permission)) {
                permissionsToRequest.add(permission)
            }
        }
        // Both permissions already granted: the chooser is shown directly. The branch below shows
        // the same chooser only after the request comes back with all permissions granted.
        if (permissionsToRequest.isEmpty()) {
            TagLogger.tag("Permissions").d("requestPermission onSuccess")
            //文件读写权限已获取  弹出弹框
            val dialog = BottomMenuDialog.show(
                this, arrayOf("来电铃声", "闹钟铃声"),
                object : OnMenuItemClickListener {
                    override fun onClick(content: String?, index: Int) {
                        // Index 0 is the incoming-call option and 1 is the alarm option; any other
                        // index keeps the ringtone default.
                        var ringType = RingtoneManager.TYPE_RINGTONE
                        when (index) {
                            0 -> {
                                ringType = RingtoneManager.TYPE_RINGTONE
                            }

                            1 -> {
                                ringType = RingtoneManager.TYPE_ALARM
                            }
                        }
                        mediaBean?.let {
                            val videoUrl = it.videoUrl
                            if (!TextUtils.isEmpty(videoUrl)) {
                                // lastIndexOf keeps the slash in the substring, so a videoUrl
                                // ending in "/abc" gives name "/abc.mp3" and mp3Path
                                // "<storage>/Music/xdbz/abc.mp3". A URL with no slash makes
                                // lastIndexOf return -1, and substring(-1) then throws.
                                val i = videoUrl!!.lastIndexOf("/")
                                val result = videoUrl!!.substring(i)
                                name = "$result.mp3"
                                val path = Environment.getExternalStorageDirectory().absolutePath + "/Music/xdbz"
                                File(path).mkdirs()
                                val mp3Path = "$path$name"
                                // Path and ring type are stored before either branch, so both are
                                // in place when setRingtone or the download's success handler
                                // runs.
                                PrefsStore.getInstance()
                                    .putString("ring_path", mp3Path)
                                PrefsStore.getInstance()
                                    .putInt("ring_type", ringType)
                                // An existing file skips the download, and the event is reported
                                // here. The download path calls finishTask and setRingtone on
                                // success but does not send this event.
                                if (FileHelper.isFileExists(mp3Path)) {
                                    finishTask()
                                    RingUtils.setRingtone(this@WallListActivity)
                                    EventReporter.reportBdEvent("ld_st","","")
                                } else {
                                    downFile(videoUrl)
                                }
                            } else {
                                Log.e("sax", "onClick: 地址有误")
                            }
                        }
                    }
                })
            dialog.setTitle("铃声设置")
        }else{
            // Only the missing permissions are requested. buffer(2) groups up to two results into
            // one list so a single handler checks them together.
            rxPermissions.requestEach(*permissionsToRequest.toTypedArray())
                .buffer(2)
                .subscribe({ permissionList ->
                    for (permission in permissionList) {
                        // Any denied permission ends the handler without showing the chooser. A
                        // toast appears only when the system would still show a rationale;
                        // otherwise the denial is just logged.
                        if (!permission.granted) {
                            if (permission.shouldShowRequestPermissionRationale) {
                                Toast.makeText(this, "需要存储权限", Toast.LENGTH_SHORT).show()
                                TagLogger.tag("Permissions").e("requestPermission onFailure")
                                return@subscribe
                            } else {
                                TagLogger.tag("Permissions").e("requestPermission onFailureWithNeverAsk")
                                return@subscribe
                            }
                        }
                    }

                    // Same chooser and handling as in the already-granted branch above.
                    val dialog = BottomMenuDialog.show(
                        this, arrayOf("来电铃声", "闹钟铃声"),
                        object :
                            OnMenuItemClickListener {
                            override fun onClick(content: String?, index: Int) {
                                var ringType = RingtoneManager.TYPE_RINGTONE
                                when (index) {
                                    0 -> {
                                        ringType = RingtoneManager.TYPE_RINGTONE
                                    }

                                    1 -> {
                                        ringType = RingtoneManager.TYPE_ALARM
                                    }
                                }
                                mediaBean?.let {
                                    val videoUrl = it.videoUrl
                                    if (!TextUtils.isEmpty(videoUrl)) {
                                        val i = videoUrl!!.lastIndexOf("/")
                                        val result = videoUrl!!.substring(i)
                                        name = "$result.mp3"
                                        val path = Environment.getExternalStorageDirectory().absolutePath + "/Music/xdbz"
                                        File(path).mkdirs()
                                        val mp3Path = "$path$name"
                                        PrefsStore.getInstance()
                                            .putString("ring_path", mp3Path)
                                        PrefsStore.getInstance()
                                            .putInt("ring_type", ringType)
                                        if (FileHelper.isFileExists(mp3Path)) {
                                            finishTask()
                                            RingUtils.setRingtone(this@WallListActivity)
                                            EventReporter.reportBdEvent("ld_st","","")
                                        } else {
                                            downFile(videoUrl)
                                        }
                                    } else {
                                        Log.e("sax", "onClick: 地址有误")
                                    }
                                }

                            }
                        })
                    dialog.setTitle("铃声设置")
                }) { throwable ->
                    TagLogger.tag("Permissions").e("requestPermission onError")
                }
        }
    }

    /**
     * Downloads url under the current name into the Music directory, updating the circular
     * progress view as it goes. The loading view is hidden on success and also after 2000 ms,
     * whatever the progress. On success, finishTask runs and then the ringtone is applied through
     * RingUtils.setRingtone.
     */
    fun downFile(url: String){
        findViewById<LinearLayoutCompat>(R.id.llc_loading).postDelayed({
            findViewById<LinearLayoutCompat>(R.id.llc_loading)!!.setVisibility(View.GONE)
        }, 2000)
        FileDownloader.getInstance().with(this).setFileName(name)
            .setDirName("Music")
            .setUrl(url)
            .setListener(object : FileDownloader.DownloadListener {
                override fun onFailed() {

                }

                override fun onProgress(progress: Int) {

                    findViewById<CircularProgressView>(R.id.circleProgressbar).setProgress(progress)
                }

                override fun onSuccess(uri: Uri?) {
                    findViewById<LinearLayoutCompat>(R.id.llc_loading).setVisibility(View.GONE)
                    finishTask()
                    RingUtils.setRingtone(this@WallListActivity)
                }

            }).start()
    }

    /**
     * Called once a ringtone file is available, both when it already exists and after a download
     * succeeds.
     */
    fun finishTask(){
        viewModel.finishTask(53)
    }

    /**
     * Return point for requests matched by RingUtils.REQUEST_WRITE_SETTINGS. On API 23 and above,
     * canWrite is checked again: if allowed, setRingtone is retried; if not, the user is told the
     * ringtone could not be set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RingUtils.REQUEST_WRITE_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                RingUtils.setRingtone(this)
            } else {
                Toast.makeText(this, "用户未授权，无法完成设置铃声", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Extras must be read before initView, which picks the adapter from media_type and fetches
     * with tab_id. A missing media_type or tab_id defaults to 1, while a missing title makes the
     * !! throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        // Dark status bar text over a transparent status bar and a white navigation bar; init
        // applies the settings.
        val statusBarOptions = StatusBarStyler.with(this)
        statusBarOptions.statusBarDarkFont(true, 0.3f)
        statusBarOptions.statusBarColor(android.R.color.transparent)
        statusBarOptions.navigationBarColor(R.color.white)
        statusBarOptions.init()

        media_type = intent.getIntExtra("media_type", 1)
        tab_id = intent.getIntExtra("tab_id", 1)
        title = intent.getStringExtra("title")!!
        initView()
    }

    /**
     * Stops without releasing, so a later playMp3 still releases this instance. The catch covers a
     * player already released on completion.
     */
    fun onMp3Stop() {
        try {
            if (mediaPlayer.isPlaying) mediaPlayer.stop()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishes on the toolbar home item but still passes the item on to super.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        // Playback stops when the screen leaves the foreground; only MP3 mode plays audio.
        if (media_type == MediaType.TYPE.MP3) onMp3Stop()
    }

    /**
     * Adapter callback. When the adapter passes needStop, playback stops; otherwise the tapped
     * item plays, which requires a non-null videoUrl.
     */
    override fun onMP3Click(item: MediaBean?, view: View, position: Int, needStop: Boolean) {
        if (needStop)
            onMp3Stop()
        else {
            item?.let {
                playMp3(it.videoUrl!!,it.id.toString())
            }

        }
    }

    /**
     * The set-ring event is reported before any ad or permission step, so it is sent even if no
     * ringtone ends up being set.
     */
    override fun onSetMp3ToRing(mediaBean: MediaBean?, view: View, position: Int) {
        EventReporter.reportBdEvent("bd_st","","")
        setMp3ToRing(mediaBean)
    }
}
