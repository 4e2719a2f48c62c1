/*
 * Shows and edits a wallpaper library as a three-column grid backed by wallpaperList. The list is
 * filled in one of three ways: from the list kept by AutoChangeWallpaperHelper, from images chosen
 * in the media picker, or from a random set fetched from the server and downloaded into app
 * storage. initView, run from onViewCreated, wires the grid, toolbar and add button. initData then
 * shows either the saved list or the empty state, and the empty state can fetch recommendations.
 * Every addition goes through showWallpapers and every deletion through removeWallpaper, both
 * writing through the helper, and storage permission gates both fetching and picking.
 */
package com.zm.module.mine.component

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.report.EventReporter
import app2.common.utils.download.DownloadCallback
import app2.common.utils.download.FileDownloadSaveTask
import app2.picker.lib.core.MediaPicker
import app2.picker.lib.core.config.MediaType
import app2.picker.lib.core.listener.ResultCallback
import com.alibaba.android.arouter.facade.annotation.Route
import com.jeremyliao.liveeventbus.LiveEventBus
import com.luck.picture.lib.entity.LocalMedia
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.util.ToastUtils
import com.zm.module.mine.R
import com.zm.module.mine.adapter.ItemWallpaperViewerAdapter
import configs.kueRequest
import configs.parseList
import data.WallpaperData
import data.WallpaperNetData
import imageengine.ImageEngine
import utils.AutoChangeWallpaperHelper
import java.io.File

@Route(path = "/module_mine/index/auto_wallpaper/library")
class WallpaperLibraryFragment :
    BaseFragment() {

    /**
     * Backing list for the grid; it is only appended to by showWallpapers and shrunk by
     * removeWallpaper, never cleared here.
     */
    private val wallpaperList: MutableList<WallpaperData> by lazy { ArrayList() }
    /**
     * Library cap: the add button refuses once 49 items are present, and the picker may select
     * only the remainder, e.g. 10 saved leaves 39 picks.
     */
    private val maxWallpaperCount = 49
    /**
     * Finished items of the current download batch; downloadNetWallpapers resets it and
     * finishDownloadIfComplete compares it with the batch size.
     */
    private var downloadedCount = 0
    /**
     * Null until initView runs; every use goes through ?., so updates before then change only the
     * list, not the grid.
     */
    private var adapter: ItemWallpaperViewerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_wallpaper_library, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initData() {
        // An empty saved list switches to the empty state, and with the isAutoRecommend argument
        // set the recommended set is fetched at once instead of waiting for a tap.
        val list = AutoChangeWallpaperHelper.getWallpapers()
        if (list.isNullOrEmpty()) {
            showEmptyState()
            if (arguments?.getBoolean("isAutoRecommend") == true) {
                requestStoragePermission {
                    fetchRecommendedWallpapers()
                }
                EventReporter.reportArEvent("ar_sss")
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.wait_add_wallpaper).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE
            // 直接显示缓存的列表
            requireView().findViewById<RecyclerView>(R.id.recycler_wallpaper_lib).visibility = View.VISIBLE
            // Passes false because these items were just read from AutoChangeWallpaperHelper and
            // need not be written back.
            showWallpapers(list, false)

        }
    }

    /**
     * Hides the edit toggle, makes the grid INVISIBLE so it keeps its layout space, and shows the
     * placeholder; the recommend listener is set again on each call.
     */
    private fun showEmptyState() {
        requireView().findViewById<TextView>(R.id.toolbar_right).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_wallpaper_lib).visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.wait_add_wallpaper).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_recommend_wallpaper)
            .setOnClickListener {
                requestStoragePermission {
                    fetchRecommendedWallpapers()
                }
                EventReporter.reportArEvent("ar_prc")
            }
    }

    private fun fetchRecommendedWallpapers() {
        // Errors are only logged, leaving the empty state in place.
        kueRequest(Kue.okHttp()).request {
            url = "/sucai/get_sucai_rand"
            onError { e -> Log.d("WallpaperHelper", "壁纸拉取出错：$e") }
            onSuccess { httpResponse ->
                activity?.runOnUiThread {
                    val list = httpResponse.parseList(WallpaperNetData::class.java)
                    // An empty response shows a toast and keeps the placeholder visible.
                    if (list.isEmpty()) {
                        ToastUtils.show("没有获取到数据")
                        return@runOnUiThread
                    }
                    requireView().findViewById<LinearLayout>(R.id.wait_add_wallpaper).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_wallpaper_lib).visibility = View.VISIBLE
                    downloadNetWallpapers(list)
                }
            }
        }
    }

    /**
     * Appends rather than replaces, then redraws the whole grid; with isAddLib left at its default
     * true the new items are also saved through AutoChangeWallpaperHelper.
     */
    @UiThread
    @SuppressLint("NotifyDataSetChanged")
    private fun showWallpapers(list: List<WallpaperData>, isAddLib: Boolean = true) {
        wallpaperList.addAll(list)
        adapter?.notifyDataSetChanged()

        requireView().findViewById<TextView>(R.id.add_wallpaper).visibility = View.VISIBLE

        if (isAddLib) {
            AutoChangeWallpaperHelper.addWallpapers(list)
        }
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.toolbar_back).setOnClickListener {
            router.back()
        }
        val rv = requireView().findViewById<RecyclerView>(R.id.recycler_wallpaper_lib)
        rv.layoutManager = GridLayoutManager(rv.context, 3)
        adapter = ItemWallpaperViewerAdapter(wallpaperList)

        adapter?.setOnItemClickListener {
            // The preview uses the local path when there is one, else the url; the mime type is
            // fixed to image/jpeg, which the single-mode check in launchImagePicker compares with
            // the image type.
            val localMedia = LocalMedia().apply { path = it.path ?: it.url; chooseModel = MediaType.ofImage(); mimeType = "image/jpeg" }
            launchImagePicker(true, localMedia)
        }

        adapter?.setOnDeleteClickListener {
            removeWallpaper(it)
        }
        rv.adapter = adapter

        requireView().findViewById<TextView>(R.id.toolbar_right)
            .setOnClickListener {
                // The adapter reports the new mode, and the toolbar label switches between the
                // done text in edit mode and the edit text otherwise.
                adapter?.toggleEditMode { isEdit ->
                    if (isEdit) {
                        (requireView().findViewById<TextView>(R.id.toolbar_right)).text = "完成"
                        EventReporter.reportArEvent("ar_pnc")
                    } else {
                        (requireView().findViewById<TextView>(R.id.toolbar_right)).text = "编辑"
                        EventReporter.reportArEvent("ar_pno")
                    }
                }
            }

        requireView().findViewById<TextView>(R.id.add_wallpaper)
            .setOnClickListener {
                EventReporter.reportArEvent("ar_pac")
                // Checked before asking for permission, so a full library never opens the picker.
                if (wallpaperList.size >= maxWallpaperCount) {
                    ToastUtils.show("壁纸库已满")
                    return@setOnClickListener
                }
                launchImagePicker(false)
            }
    }

    private fun removeWallpaper(item: WallpaperData) {
        // Only a removal that really happened updates the grid and helper; the delete event is
        // reported either way.
        if (wallpaperList.remove(item)) {
            adapter?.notifyDataSetChanged()
            AutoChangeWallpaperHelper.removeWallpaper(wallpaperList, item)
            if (wallpaperList.isEmpty()) {
                // Posts false when the last item goes, the counterpart of the true posted after a
                // finished download.
                LiveEventBus.get<Boolean>("auto_change_wallpaper").post(false)
                showEmptyState()
            }
        }
        EventReporter.reportArEvent("ar_pdc")
    }

    /**
     * Single mode previews the given media, while multi mode picks new images up to the remaining
     * capacity; both run only after storage permission is granted.
     */
    private fun launchImagePicker(isSingle: Boolean, media: LocalMedia? = null) {
        requestStoragePermission {
            if (isSingle) {
                // Returns early unless the media is a picture.
                if (MediaType.getMediaType(media?.mimeType) != MediaType.ofImage()) {
                    return@requestStoragePermission
                }
                MediaPicker.create(this)
                    .themeStyle(R.style.picture_default_style)
                    .orientation(-1)
                    .imageEngine(ImageEngine.create())
                    .setSelectedList(0, arrayListOf(media))
            } else {
                MediaPicker.create(this)
                    .mimeType(MediaType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(maxWallpaperCount - wallpaperList.size)
                    .imageEngine(ImageEngine.create())
                    .cropEngine(null)
                    .forResult(object : ResultCallback<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            // A null result adds nothing, but the completion event is still
                            // reported.
                            result?.let {
                                addLocalMediaWallpapers(it)
                            }
                            EventReporter.reportArEvent("ar_apcs")
                        }

                        override fun onCancel() {
                        }
                    })
            }
        }
    }

    /**
     * Runs block at once when permission is already held; otherwise asks and runs it only on
     * grant, showing a toast on denial.
     */
    private fun requestStoragePermission(block: () -> Unit) {
        RxPermissions(this).apply {
            if (isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                block.invoke()
            } else {
                request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe {
                    if (it) {
                        block.invoke()
                    } else {
                        Toast.makeText(context, "需要存储权限", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun addLocalMediaWallpapers(list: List<LocalMedia>) {
        requireView().findViewById<LinearLayout>(R.id.wait_add_wallpaper).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_wallpaper_lib).visibility = View.VISIBLE
        // Picked media become path-only entries and are saved through the default isAddLib of
        // true.
        showWallpapers(list.map { WallpaperData(path = it.path) })
    }

    private fun downloadNetWallpapers(list: List<WallpaperNetData>) {
        if (list.isEmpty()) {
            return
        }
        // Each batch starts counting from zero, so the completion check compares against this
        // batch only.
        downloadedCount = 0
        // The dialog cannot be cancelled by the user and is dismissed only by
        // finishDownloadIfComplete, once every item has been counted.
        val pd = ProgressDialog(context).apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage("资源加载中...")
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            create()
            show()
        }
        // Each server item becomes an entry with no path and its preface as url; the path is
        // filled in on a successful download.
        val newList = list.map { WallpaperData(null, url = it.preface) }
        newList.forEach { wallpaperData ->
            val url = wallpaperData.url
            // Items with an empty url start no download and count as finished at once.
            if (!url.isNullOrEmpty()) {
                downloadWallpaper(url, wallpaperData) {
                    downloadedCount += 1
                    finishDownloadIfComplete(newList, pd)
                }
            } else {
                downloadedCount += 1
                finishDownloadIfComplete(newList, pd)
            }
        }
    }

    private fun finishDownloadIfComplete(newList: List<WallpaperData>, pd: ProgressDialog) {
        // E.g. with 6 items, the first five callbacks return here and the sixth shows the batch.
        if (downloadedCount < newList.size) {
            return
        }
        // The whole batch is added at once, including items whose download failed and that still
        // carry only their url.
        showWallpapers(newList)
        pd.dismiss()
        requireView().findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE
        // Tells listeners on the auto_change_wallpaper bus that the library now has wallpapers.
        LiveEventBus.get<Boolean>("auto_change_wallpaper").post(true)
    }

    private fun downloadWallpaper(url: String, wallpaperData: WallpaperData, block: () -> Unit) {
        if (url.isNotEmpty()) {
            // The name keeps the leading slash, so a url ending in /b.png gives /b.png and the
            // file wallpaper/b.png.jpeg under the external files folder.
            val fileName = url.substring(url.lastIndexOf("/"))
            val wallpaperFolder = "${context?.getExternalFilesDir(null)?.absolutePath}/wallpaper/"
            var file = File(wallpaperFolder)
            // Creates the wallpaper folder on first use so the file below can be created.
            if (!file.exists()) {
                file.mkdirs()
            }

            file = File("$wallpaperFolder$fileName.jpeg")
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (_: Exception) {
                }
            }
            // Only an empty file is downloaded; a file that already has content is not fetched
            // again, and the callback runs at once.
            if (file.length() == 0L) {
                FileDownloadSaveTask(url, file, object : DownloadCallback {
                    override fun onProgress(progress: Int) {
                    }

                    override fun onSuccess() {
                        // The entry now points at the saved file before the batch counter
                        // advances.
                        wallpaperData.path = file.absolutePath
                        block.invoke()
                    }

                    // A failed download counts as finished too, its item keeping only its url.
                    override fun onError() {
                        block.invoke()
                    }
                }).execute()
            } else {
                block.invoke()
            }
        } else {
            Log.e("WallpaperHelper", "downloadRes: 下载地址不存在")
        }
    }
}
