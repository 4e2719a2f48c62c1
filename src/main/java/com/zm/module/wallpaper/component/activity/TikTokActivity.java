/*
 * Shows a vertically paging feed of videos or images. The first item comes from the launching
 * intent, and later batches arrive through ListViewModel LiveData and are appended with ad
 * placeholder items mixed in. One VideoView is moved into the selected page by attachVideoToItem,
 * and currentPosition records which page holds it; getCurrentTikTokView depends on that field to
 * find the visible item view. The TikClickListener callbacks for wallpaper, lock screen, ringtone,
 * collect and share may first show an ad. They then request storage permission, let the user pick
 * a mode in a ChoiceDialog, download the file into external storage when it is absent, and finally
 * write preferences or call the wallpaper and ringtone helpers. Mutable fields such as fileName,
 * currentBean, ringType and pendingLockBean carry state between these asynchronous steps, so the
 * later steps read whatever value was set last.
 */
package com.zm.module.wallpaper.component.activity;

import app2.widget.dialog.choice.ChoiceDialog;
import app2.widget.dialog.listener.ChoiceListener;
import app2.core.lib.base.cache.CacheReleaser;
import app2.core.lib.base.cache.ProxyCacheManager;
import app2.core.lib.base.util.Downloader;
import app.wallpaper.core.common.util.FileUtils;
import app.wallpaper.core.common.util.PrefStore;
import app.wallpaper.core.common.util.LockScreenSetter;
import app2.core.lib.base.listener.DownloadCallback;
import app2.core.lib.base.listener.TikClickListener;
import app2.core.lib.base.player.render.TikTokRenderViewFactory;

import app.report.EventReporter;

import ad.AdPoolFactory;
import ad.AdView;
import ad.AdViewFactory;
import ad.repository.AdConfigManager;
import ad.repository.AdInfo;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.sdk.lib.common.util.ToastUtils;
import com.androidquery.util.AQUtility;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.zm.module.wallpaper.R;
import com.zm.module.wallpaper.adapter.TiktokAdapter;
import com.zm.module.wallpaper.base.BaseVideoActivity;
import com.zm.module.wallpaper.data.CoinEntity;
import com.zm.module.wallpaper.data.CollectEntity;
import com.zm.module.wallpaper.data.MediaBean;
import com.zm.module.wallpaper.data.MediaEntityItem;
import com.zm.module.wallpaper.data.MediaType;
import com.zm.module.wallpaper.dialog.CoinDialog;
import com.zm.module.wallpaper.dialog.PermissionShowDialog;
import com.zm.module.wallpaper.dialog.PermissionSuccDialog;
import com.zm.module.wallpaper.dialog.ShareDialog;
import com.zm.module.wallpaper.service.VideoLiveWallpaper;
import com.zm.module.wallpaper.service.VideoLiveWallpaper2;
import com.zm.module.wallpaper.util.RingUtils;
import com.zm.module.wallpaper.view.CircularProgressView;
import com.zm.module.wallpaper.view.TikTokController;
import com.zm.module.wallpaper.view.TikTokView;
import com.zm.module.wallpaper.view.VerticalViewPager;
import com.zm.module.wallpaper.viewmodel.ListViewModel;

import configs.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Registered under a router path, so other modules open it by path; the extras read in initView
 * (TYPE, ID, CLASS_ID, NAME, TAG, PATH, PIC, URL, SHARE_URL, SINGLE) describe the first item
 * shown.
 */
@Route(path = "/module_wallpaper/BROWSE")
public class TikTokActivity extends BaseVideoActivity<VideoView>
        implements TikClickListener {
    private VerticalViewPager viewPager;
    private AppCompatImageView backButton;
    private FrameLayout frameAd;
    private LinearLayoutCompat loadingView;
    private CircularProgressView progressView;
    /**
     * Caching proxy that turns remote video URLs into playable proxy URLs and pauses or resumes
     * preloading while the pager scrolls; released in onDestroy.
     */
    private ProxyCacheManager proxyServer;

    /**
     * The same list instance is handed to TiktokAdapter, so pager positions index straight into
     * it; it holds both content beans and ad placeholder beans, and every change must be followed
     * by notifyDataSetChanged.
     */
    private List<MediaBean> mediaList = new ArrayList<>();
    /**
     * Bean that the latest collect or ring action refers to; the collect callbacks update its
     * status, and onActivityResult reuses it to retry setting a ringtone.
     */
    private MediaBean currentBean;
    /**
     * Pager position that currently owns the shared videoView; it is set only at the end of a
     * successful attachVideoToItem and steers both the visible-view lookup and preloading
     * direction.
     */
    private int currentPosition;
    private boolean loadingMore; // the next batch is asked for and has not come yet
    private TikTokController controller;
    private TiktokAdapter adapter;
    /**
     * Type of the whole feed taken from the intent; each loaded batch item is stamped with it, and
     * it picks which event family (image or video) gets reported.
     */
    public int mediaType = 1;
    public long mediaId = 1;
    public int classId = 1;
    /**
     * Last path segment of the most recent URL handled, leading slash included, e.g. a URL ending
     * in /abc.mp4 gives /abc.mp4; each set action overwrites it, and the downloader and
     * applyRingtone read it later.
     */
    public String fileName;
    public String tag;
    public String localPath;
    public String picUrl;
    public String videoUrl;
    public String shareUrl;
    /**
     * Number of ad placeholders inserted so far; adIndex % 3 rotates through adSlotIds, so values
     * 0, 1, 2, 3 pick slots 0, 1, 2, 0.
     */
    public int adIndex = 0;
    public boolean singleMode = false; // 单条浏览模式（不加载更多列表）

    /**
     * Slot names rotated for in-feed ad placeholders; a slot is inserted only when AdConfigManager
     * reports valid scripts for it.
     */
    private String[] adSlotIds = {"in_slip_draw", "in_slip_draw1", "in_slip_draw2"};

    /**
     * Most recently loaded in-feed ad; paused when a content page takes the player and resumed
     * when the user returns to an ad page whose container is already filled.
     */
    private AdView currentAdView = null;
    /**
     * True until the first batch arrives; it selects the first-batch ad positions in
     * onMediaListLoaded and is cleared there even when the batch is null.
     */
    public boolean firstLoad = true;

    /**
     * 锁屏设置时暂存待设置的 bean，权限弹窗确认后使用
     */
    private MediaBean pendingLockBean;

    /**
     * Requested through RxPermissions before every download, wallpaper, lock-screen and ringtone
     * step; the subscriber gets one combined result that is true only when both are granted.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * Request code for PermissionCheckActivity; only a RESULT_OK return under this code leads on
     * to showPermissionSuccess.
     */
    private static final int PERMISSION_REQUEST_CODE = 10052;
    public ListViewModel viewModel;

    @Override
    public int getLayoutId() {
        return R.layout.activity_tiktok;
    }

    @Override
    public void initView() {
        super.initView();
        viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
        setupTransparentStatusBar();

        // Must run before the first item is added below, because it creates the adapter that
        // notifyDataSetChanged is called on and installs the page listener.
        bindViews();

        // Obtained before any page is attached, since attachVideoToItem and the scroll listener
        // both call into it.
        proxyServer = ProxyCacheManager.getInstance(this);

        mediaType = getIntent().getIntExtra("TYPE", 1);
        mediaId = getIntent().getLongExtra("ID", 1);
        classId = getIntent().getIntExtra("CLASS_ID", 1);
        fileName = getIntent().getStringExtra("NAME");
        tag = getIntent().getStringExtra("TAG");
        // Runs after TYPE has been read, because it reports a start event chosen by mediaType.
        initVideoPlayer();
        localPath = getIntent().getStringExtra("PATH");
        picUrl = getIntent().getStringExtra("PIC");
        videoUrl = getIntent().getStringExtra("URL");
        shareUrl = getIntent().getStringExtra("SHARE_URL");
        singleMode = getIntent().getBooleanExtra("SINGLE", false);

        // The first page is built from intent extras so it can show at once, before any list data
        // returns; only video items get a video URL.
        MediaBean firstItem = new MediaBean();
        firstItem.setMediaType(mediaType);
        firstItem.setId(mediaId);
        firstItem.setTitle(fileName);
        firstItem.setTag(tag);
        firstItem.setPic(picUrl);
        firstItem.setOriginalPath(localPath);
        firstItem.setShare_url(shareUrl);
        switch (mediaType) {
            case MediaType.TYPE.VIDEO:
                firstItem.setVideoUrl(videoUrl);
                break;
            case MediaType.TYPE.IMAGE:
                EventReporter.INSTANCE.reportPdEvent("pd_s", "", "");
                break;
        }

        // In single mode no batches are requested, so the feed stays at this one item; the collect
        // state is still checked either way.
        if (!singleMode) {
            // The first request continues from the launching item's class and id; the long id is
            // narrowed to int.
            viewModel.loadMore(classId, (int) mediaId);
        }
        viewModel.checkCollect((int) mediaId);

        currentBean = firstItem;
        mediaList.add(firstItem);
        adapter.notifyDataSetChanged();

        // Posted so the pager has created its child views first; attachVideoToItem finds the page
        // by scanning current children and changes nothing if position 0 is not there yet.
        viewPager.post(this::playFirstItem);

        // Four LiveData observers tie the view model to this screen: list batches, coin rewards,
        // the initial collect state and collect toggle results.
        viewModel.getDetailedData().observe(this, this::onMediaListLoaded);

        viewModel.getCoinData().observe(this,
                this::showCoinDialog);

        viewModel.isCollectData().observe(this, this::onCollectUpdated);

        viewModel.getCollectResult().observe(this, this::onCollectResult);
    }

    /**
     * 返回按钮
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * 请求插屏广告；黑名单或免广告时直接提交记录
     */
    private void showAdThenLoad(String adId) {
        // With ads allowed, each ad result for this slot is loaded into frameAd; with ads blocked
        // or disabled, action type 52 is submitted at once.
        if (!AdConfigManager.INSTANCE.hasBlackConfig() && !Constants.Companion.isAdDisabled()) {
            if ("in_zq_video".equals(adId)) {
                ToastUtils.INSTANCE.toast("正在加载视频", 100, this);
            }
            // Each emission of the returned LiveData loads an ad into frameAd, and its close
            // handler continues the chain according to the slot name.
            AdViewFactory.INSTANCE.requestAd(adId).observe(this, adInfo -> showAdInFrame(adId, adInfo));
        } else {
            viewModel.setActionType(52);
            viewModel.submitAction();
        }
    }

    /**
     * 插屏广告 (in_zq_video) 请求结果回调
     * 注意：广告关闭后会再请求一条 in_zq_chaping，两条回调都走此方法，
     * 此处只负责加载广告到 frameAd
     */
    private void showAdInFrame(String adId, AdInfo adInfo) {
        // frameAd is the shared overlay for every full-screen ad on this screen; it gets a black
        // background whether or not an ad view was produced.
        AdView adView = AdPoolFactory.INSTANCE.loadAd(adInfo, frameAd);
        frameAd.setBackgroundColor(getResources().getColor(R.color.black));
        if (adView != null) {
            adView.onAdClose(() -> onSlipAdClosed(adId));
        }
    }

    /**
     * 插屏广告关闭后的处理
     */
    private Unit onSlipAdClosed(String adId) {
        // Two-step chain: closing the in_zq_video ad requests in_zq_chaping, and closing that
        // second ad (or any other slot) submits action type 52 and reports the completion event
        // for the feed's media type.
        if ("in_zq_video".equals(adId)) {
            showAdThenLoad("in_zq_chaping");
        } else {
            viewModel.setActionType(52);
            viewModel.submitAction();
            if (mediaType == MediaType.TYPE.IMAGE) {
                EventReporter.INSTANCE.reportPdEvent("pd_re", "", "");
            } else {
                EventReporter.INSTANCE.reportVdEvent("vd_re", "", "");
            }
        }
        // Returns null to satisfy the Kotlin Unit return type expected by the close callback.
        return null;
    }

    private void bindViews() {
        viewPager = findViewById(R.id.vvp);
        backButton = findViewById(R.id.back);
        frameAd = findViewById(R.id.frame_ad);
        loadingView = findViewById(R.id.loading);
        progressView = findViewById(R.id.circleProgressbar);

        // Keeps up to four pages on each side alive, which keeps nearby pages among the pager's
        // children where attachVideoToItem and getCurrentTikTokView look for them.
        viewPager.setOffscreenPageLimit(4);
        // The adapter shares mediaList by reference, so beans appended later become visible after
        // notifyDataSetChanged.
        adapter = new TiktokAdapter(this, mediaList);
        viewPager.setAdapter(adapter);
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // State kept across callbacks: lastPosition is the page when a drag began, and
            // scrollingBack becomes true when the user moves to an earlier page.
            private boolean scrollingBack;
            private int lastPosition;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // The start page is recorded only when a drag begins, so onPageScrolled compares
                // against where the gesture started.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    lastPosition = viewPager.getCurrentItem();
                }
                // Preloading around currentPosition pauses during any drag or settle and resumes
                // once scrolling stops, using the direction in scrollingBack.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    proxyServer.resumePreload(currentPosition, scrollingBack);
                } else {
                    proxyServer.pausePreload(currentPosition, scrollingBack);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // 通过 lastPosition 判断滑动方向
                if (position == lastPosition) {
                    //=====手机从下往上滑=====
                    return;
                }
                //=====手机从上往下滑=====
                scrollingBack = position < lastPosition;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Reselecting the page that already holds the player, e.g. after a short drag that
                // settles back, changes nothing.
                if (position == currentPosition) {
                    return;
                }

                // Moves the player to the new page and plays it, or shows the ad if the page is a
                // placeholder.
                attachVideoToItem(position);

                // 添加数据。达到两条以内就会执行
                if (mediaList != null && mediaList.size() > 1 &&
                        position >= mediaList.size() - 2 && !loadingMore) {

                    // The next batch continues from the last entry's id and class; that entry is
                    // always a content item, because placeholders are inserted only just before a
                    // content item. With 10 entries, selecting position 8 or 9 triggers the
                    // request, and size > 1 keeps the lone starting item from triggering it.
                    int lastId = (int) mediaList.get(mediaList.size() - 1).getId();
                    int lastClassId = mediaList.get(mediaList.size() - 1).getClass_id();

                    // Set before the request so further selections near the end do not send
                    // duplicates until onMediaListLoaded clears it.
                    loadingMore = true;
                    viewModel.loadMore(lastClassId, lastId);
                }
            }
        });

        backButton.setOnClickListener(this::onBackClick);
    }

    private void initVideoPlayer() {
        // One VideoView serves the whole screen and moves between pages; looping keeps the current
        // preview playing continuously.
        videoView = new VideoView(this);
        videoView.setLooping(true);
        videoView.setRenderViewFactory(TikTokRenderViewFactory.create());

        // The controller is shared too; each page's control component is attached to it when that
        // page takes the player.
        controller = new TikTokController(this);
        videoView.setVideoController(controller);

        if (mediaType == MediaType.TYPE.IMAGE) {
            EventReporter.INSTANCE.reportPdEvent("ps", "", "");
        } else {
            EventReporter.INSTANCE.reportVdEvent("vs", "", "");
        }
    }

    private void playFirstItem() {
        attachVideoToItem(0);
    }

    /**
     * 媒体列表加载完成回调
     * 首次加载在第 2、第 6 条之前插入 isAD 占位项，之后每 5 条插入一条；
     * adapter 会在该 position 展示广告布局
     */
    private void onMediaListLoaded(List<MediaEntityItem> items) {
        // Cleared first, so a null or empty batch still lets the next page selection request more.
        loadingMore = false;
        if (items != null) {
            if (items.size() > 0) {
                // Each entry becomes a MediaBean stamped with the feed's mediaType; the preface
                // field becomes the original path, and video URLs are copied only for video feeds.
                for (int i = 0; i < items.size(); i++) {
                    MediaEntityItem item = items.get(i);
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setMediaType(mediaType);
                    mediaBean.setId(item.getId());
                    mediaBean.setClass_id(item.getClass_id());
                    mediaBean.setTitle(item.getName());
                    mediaBean.setTag(item.getTaglist());
                    mediaBean.setHit(item.getHit());
                    mediaBean.setHitStr(item.getHitStr());
                    mediaBean.setShare_url(item.getShare_url());
                    mediaBean.setPic(item.getPic());
                    mediaBean.setDuration(item.getDuration());
                    mediaBean.setOriginalPath(item.getPreface());
                    mediaBean.setCollect(item.is_collect());
                    if (mediaType == MediaType.TYPE.VIDEO) {
                        mediaBean.setVideoUrl(item.getUrl());
                    }

                    // Placeholders go before the item at index i. In the first batch i is 1 and 5,
                    // so after the intent item the list reads item0, ad, item1 to item4, ad, item5
                    // onward. Later batches use i = 0, 5, 10, so each one opens with an ad. A slot
                    // without valid scripts is skipped without advancing adIndex, so the next
                    // chance retries the same slot.
                    if (!Constants.Companion.isAdDisabled()) {
                        if (firstLoad) {
                            if (i == 1 || i == 5) {
                                // Rotates slots by adIndex, e.g. the third inserted ad (adIndex 2)
                                // uses the third slot name.
                                String adName = adSlotIds[adIndex % 3];
                                if (AdConfigManager.INSTANCE.hasValidScripts(adName)) {
                                    mediaList.add(new MediaBean(true, adName));
                                    adIndex++;
                                }
                            }
                        } else if (i % 5 == 0) {
                            String adName = adSlotIds[adIndex % 3];
                            if (AdConfigManager.INSTANCE.hasValidScripts(adName)) {
                                mediaList.add(new MediaBean(true, adName));
                                adIndex++;
                            }
                        }
                    }
                    mediaList.add(mediaBean);
                }
            }
            // Refreshes the adapter for any non-null batch, empty ones included; a null batch
            // leaves the adapter untouched.
            adapter.notifyDataSetChanged();
        }
        // Cleared after every callback, so only the first delivery uses the first-batch ad
        // positions.
        firstLoad = false;
    }


    /**
     * Scans the pager's live children for the holder whose position equals currentPosition and
     * returns that page's TikTokView; it returns null when no live child has that position.
     */
    private TikTokView getCurrentTikTokView() {
        int childCount = viewPager.getChildCount();
        TikTokView slipView = null;
        for (int i = 0; i < childCount; i++) {
            View view = viewPager.getChildAt(i);
            // Relies on TiktokAdapter storing an ItemHolder as the tag of every page view.
            TiktokAdapter.ItemHolder holder = (TiktokAdapter.ItemHolder) view.getTag();
            if (holder.position == currentPosition) {
                slipView = view.findViewById(R.id.tiktok_View);
            }
        }
        return slipView;
    }

    @Override
    public int getAppNameRes() {
        return R.string.app_name;
    }

    /// 以下为回调方法 ========================
    // 播放，收藏/取消收藏，设置锁屏，设置铃声
    @Override
    public void OnMediaClick(MediaBean bean, boolean isVideo) {
        handleMediaClick(bean, isVideo);
    }

    private void handleMediaClick(MediaBean bean, boolean isVideo) {
        // The click event family follows the feed's mediaType here, not the bean's own type.
        if (mediaType == MediaType.TYPE.IMAGE) {
            EventReporter.INSTANCE.reportPdEvent("pd_sw", "", "");
        } else {
            EventReporter.INSTANCE.reportVdEvent("vd_sw", "", "");
        }
        // With ads allowed, the wallpaper step waits for the in_set_video ad result; otherwise it
        // runs immediately below.
        if (!AdConfigManager.INSTANCE.hasBlackConfig() && !Constants.Companion.isAdDisabled()) {
            AdViewFactory.INSTANCE.requestAd("in_set_video")
                    .observe(this, adInfo -> showAdThenVideoPaper(bean, isVideo, adInfo));
        } else {
            // Proceeds only when a visible TikTokView exists; videos go through setVideoPaper
            // (permission, sound choice, download), and images are handed to the view with their
            // original path.
            if (viewPager != null && bean != null) {
                TikTokView slipView = getCurrentTikTokView();
                if (slipView != null) {
                    if (isVideo) {
                        viewModel.setActionType(55);
                        setVideoPaper(bean);
                    } else {
                        viewModel.setActionType(54);
                        slipView.setWallpaper(this, bean.getOriginalPath());
                    }
                }
            }
        }
    }

    private void showAdThenVideoPaper(MediaBean bean, boolean isVideo, AdInfo adInfo) {
        AdView adView = AdPoolFactory.INSTANCE.loadAd(adInfo, frameAd);
        if (adView != null) {
            // The wallpaper work waits for the ad to close; the current view is looked up again at
            // that moment, while the clicked bean is still the one applied.
            adView.onAdClose(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (viewPager == null || bean == null) {
                        return null;
                    }
                    TikTokView slipView = getCurrentTikTokView();
                    if (slipView != null) {
                        if (isVideo) {
                            viewModel.setActionType(55);
                            // Runs 100 ms later through a posted callback instead of inside the
                            // close callback.
                            AQUtility.postDelayed(() -> setVideoPaper(bean), 100);
                        } else {
                            viewModel.setActionType(54);
                            slipView.setWallpaper(TikTokActivity.this, bean.getOriginalPath());
                        }
                    }
                    return null;
                }
            });
        } else {
            // No ad view was produced, so the same steps run without waiting for a close event.
            if (viewPager != null && bean != null) {
                TikTokView slipView = getCurrentTikTokView();
                if (slipView != null) {
                    if (isVideo) {
                        viewModel.setActionType(55);
                        AQUtility.postDelayed(() -> setVideoPaperDelayed(bean), 100);
                    } else {
                        viewModel.setActionType(54);
                        slipView.setWallpaper(this, bean.getOriginalPath());
                    }
                }
            }
        }
    }

    @Override
    public void OnSetLockClick(MediaBean bean) {
        // This click event follows the bean's own media type, unlike the wallpaper click.
        if (bean.getMediaType() == MediaType.TYPE.VIDEO)
            EventReporter.INSTANCE.reportVdEvent("vd_sl", "", "");
        else {
            EventReporter.INSTANCE.reportPdEvent("pd_sl", "", "");
        }
        // Kept so showPermissionSuccess can finish the lock-screen setup after
        // PermissionCheckActivity returns, since that path receives no bean.
        pendingLockBean = bean;
        // 黑名单用户：跳过广告直接设锁屏
        if (AdConfigManager.INSTANCE.hasBlackConfig() || Constants.Companion.isAdDisabled()) {

            // Video lock screens must go through the permission guide first; images go straight to
            // setLockScreen.
            if (bean.getMediaType() == MediaType.TYPE.VIDEO) {
                // 视频锁屏需先检查权限
                showPermissionGuide();
            } else {
                setLockScreen(bean);
            }
            return;
        }
        AdViewFactory.INSTANCE.requestAd("in_set_video")
                .observe(this, adInfo -> showAdThenLockScreen(bean, adInfo));
    }

    /**
     * 锁屏设置：广告加载完成回调
     */
    private void showAdThenLockScreen(MediaBean bean, AdInfo adInfo) {
        // Same pattern as the other set actions: wait for the ad to close, or continue after 100
        // ms if no ad view was produced.
        AdView adView = AdPoolFactory.INSTANCE.loadAd(adInfo, frameAd);
        if (adView != null) {
            adView.onAdClose(() -> onLockAdClosed(bean));
        } else {
            if (bean.getMediaType() == MediaType.TYPE.VIDEO) {
                AQUtility.postDelayed(this::showPermissionGuide, 100);
            } else {
                AQUtility.postDelayed(() -> setLockScreenDelayed(bean), 100);
            }
        }
    }

    private Unit onLockAdClosed(MediaBean bean) {
        // Video lock screens restart at the permission guide, which ends in
        // PERMISSION_REQUEST_CODE and showPermissionSuccess using pendingLockBean.
        if (bean.getMediaType() == MediaType.TYPE.VIDEO) {
            AQUtility.postDelayed(this::showPermissionGuide, 100);
        } else {
            AQUtility.postDelayed(() -> setLockScreenAfterAd(bean), 100);
        }
        return null;
    }

    /**
     * Thin wrappers that only forward to setLockScreen; they serve as the targets of the delayed
     * posts.
     */
    private void setLockScreenDelayed(MediaBean bean) {
        setLockScreen(bean);
    }

    private void setLockScreenAfterAd(MediaBean bean) {
        setLockScreen(bean);
    }

    @Override
    public void OnSetRingClick(final MediaBean bean) {
        if (bean == null) {
            return;
        }
        // Saved so onActivityResult can rerun this method once the user returns from the
        // write-settings screen.
        currentBean = bean;

        //判断是否有写設置權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, writing system settings needs a separate user grant;
            // without it the user is sent to that screen and this call ends, to resume from
            // onActivityResult under REQUEST_WRITE_SETTINGS.
            if (!Settings.System.canWrite(this)) {
                RingUtils.requestWriteSettings(this);
                return;
            }
        }
        // The ring click event is reported only after the write-settings grant exists.
        EventReporter.INSTANCE.reportVdEvent("vd_sbd", "", "");
        // 黑名单用户：跳过广告直接设铃声
        if (AdConfigManager.INSTANCE.hasBlackConfig() || Constants.Companion.isAdDisabled()) {
            doSetRing(bean);
            return;
        }
        AdViewFactory.INSTANCE.requestAd("in_set_video")
                .observe(this, adInfo -> showAdThenSetRing(bean, adInfo));
    }

    /**
     * 铃声设置：广告加载完成回调
     */
    private void showAdThenSetRing(MediaBean bean, AdInfo adInfo) {
        AdView adView = AdPoolFactory.INSTANCE.loadAd(adInfo, frameAd);
        if (adView != null) {
            adView.onAdClose(() -> onRingAdClosed(bean));
        } else {
            AQUtility.postDelayed(() -> setRingDelayed(bean), 100);
        }
    }

    private Unit onRingAdClosed(MediaBean bean) {
        AQUtility.postDelayed(() -> setRingAfterAd(bean), 100);
        return null;
    }

    private void setRingDelayed(MediaBean bean) {
        doSetRing(bean);
    }

    private void setRingAfterAd(MediaBean bean) {
        doSetRing(bean);
    }

    private void doSetRing(MediaBean bean) {
        // Storage permission comes first for the ringtone flow; the sound-type dialog is shown
        // only after it is granted.
        new RxPermissions(this).request(STORAGE_PERMISSIONS)
                .subscribe(granted -> onRingPermissionResult(bean, granted));
    }

    private void onRingPermissionResult(MediaBean bean, Boolean granted) throws Throwable {
        if (granted) {
            // Index 0 and 1 of these labels map to TYPE_RINGTONE and TYPE_ALARM in
            // onRingSoundChosen.
            String[] labels = new String[]{"手机", "闹钟"};
            ChoiceDialog.create(TikTokActivity.this, labels, (label, position) -> onRingSoundChosen(bean, label, position)).show("来电声音设置");
        } else {
            Toast.makeText(TikTokActivity.this, "需要存储权限", Toast.LENGTH_SHORT).show();
        }
    }

    private void onRingSoundChosen(MediaBean bean, String label, int position) {
        switch (position) {
            case 0:
                // Any other choice keeps the previous ringType.
                ringType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 1:
                ringType = RingtoneManager.TYPE_ALARM;
                break;
        }
        // The local copy is external storage, then the fixed folder, then fileName; e.g. with
        // fileName /abc.mp4 it becomes <external>/xdbz/abc.mp4, which is then checked and
        // otherwise downloaded.
        String videoUrl = bean.getVideoUrl();
        if (!TextUtils.isEmpty(videoUrl)) {
            // The kept leading slash is what puts a separator into the concatenation below, and
            // the same value becomes the download name and the base of the ringtone file name.
            fileName = videoUrl.substring(videoUrl.lastIndexOf("/"));
            String localFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xdbz" + fileName;
            if (FileUtils.exists(localFile)) {
                applyRingtone(localFile);
            } else {
                // The success callback ignores savedPath and uses the precomputed localFile; on
                // failure nothing else happens beyond the downloader hiding the loading view.
                downloadWithPermission(videoUrl, new DownloadCallback() {
                    @Override
                    public void onSuccess(String savedPath) {
                        applyRingtone(localFile);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        } else {
            Log.e("sax", "onClick: 地址有误");
        }
    }

    private void setVideoPaperDelayed(MediaBean bean) {
        setVideoPaper(bean);
    }

    public void setVideoPaper(MediaBean bean) {
        // Public entry for setting a video as live wallpaper: permission, then a silent or sound
        // choice, then a download if needed, then switchLiveWallpaper.
        new RxPermissions(this).request(STORAGE_PERMISSIONS)
                .subscribe(granted -> onVideoPaperPermission(bean, granted));
    }

    private void onVideoPaperPermission(MediaBean bean, Boolean granted) throws Throwable {
        if (granted) {
            String[] labels = new String[]{"无声模式", "有声音模式"};
            ChoiceDialog.create(TikTokActivity.this, labels, (label, position) -> onDesktopSoundChosen(bean, label, position)).show("视频桌面声音设置");
        } else {
            Toast.makeText(TikTokActivity.this, "需要存储权限", Toast.LENGTH_SHORT).show();
        }

    }

    private void onDesktopSoundChosen(MediaBean bean, String label, int position) {
        // Starts as silent, so any position other than 1 leaves sound off.
        boolean voice = false;//无声
        switch (position) {
            case 0://无声
                voice = false;
                break;
            case 1://有声
                voice = true;
                break;
        }
        String videoUrl = bean.getVideoUrl();
        if (!TextUtils.isEmpty(videoUrl)) {
            fileName = videoUrl.substring(videoUrl.lastIndexOf("/"));

            String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xdbz" + fileName;

            // Stored under the key path before the existence check, so both the cached branch and
            // the download branch see the same stored path.
            PrefStore.getInstance().putString("path", localPath);

            if (FileUtils.exists(localPath)) {
                switchLiveWallpaper(voice);
            } else {
                final boolean voiceOn = voice;
                downloadWithPermission(videoUrl, new DownloadCallback() {
                    @Override
                    public void onSuccess(String savedPath) {
                        switchLiveWallpaper(voiceOn);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        } else {
            Log.e("sax", "onClick: 地址有误");
        }
    }

    @Override
    public void OnCNClick() {
        showAdThenLoad("in_zq_video");
    }

    @Override
    public void OnShareClick(MediaBean bean) {
        // Each value is concatenated with an empty string, which turns a null field into the text
        // null instead of passing null.
        EventReporter.INSTANCE.reportSrEvent("sr_c", "", "");
        new ShareDialog()
                .setShareContent(bean.getShare_url() + "", bean.getTitle() + "", bean.getTitle() + "", bean.getPic() + "")
                .show(getSupportFragmentManager(), "share");
    }

    /**
     * 展示金币弹窗
     */
    private void showCoinDialog(CoinEntity coinEntity) {
        CoinDialog.Companion.newInstance(coinEntity.getCoin() + "").show(getSupportFragmentManager(), "");
    }

    /**
     * 收藏结果回调
     */
    private void onCollectResult(CollectEntity collectEntity) {
        // Acts only when a page view is visible; the response status is written onto currentBean
        // even when the visible page shows another item.
        TikTokView slipView = getCurrentTikTokView();
        if (slipView != null && collectEntity != null) {
            // A status of 1 means the item is now collected, and that value drives the view
            // refresh below.
            boolean isStored = collectEntity.getStatus() == 1;
            currentBean.setCollect(collectEntity.getStatus());
            if (!TextUtils.isEmpty(collectEntity
                    .getErrorMessage())) {
                Toast.makeText(this,
                        collectEntity.getErrorMessage(), Toast.LENGTH_SHORT).show();
                // Error code 30001 also reports a like event whose name depends on whether the
                // user is logged in.
                if (collectEntity.getErrorCode() == 30001) {
                    if (Constants.Companion.isLoggedIn()) {
                        EventReporter.INSTANCE.reportLkEvent("lk_u", "", "");
                    } else {
                        EventReporter.INSTANCE.reportLkEvent("lk_us", "", "");
                    }
                }
            }
            // Posted on the set_collect key after every result, errors included, for any
            // LiveEventBus observer of that key.
            LiveEventBus.get("set_collect",
                    Boolean.class).post(true);
            // Reference comparison: the visible view refreshes only when it shows the exact bean
            // instance the request was made for.
            if (slipView.getMediaBean() != null && (slipView.getMediaBean() == currentBean)) {
                slipView.setRefresh(isStored);
            }
        }
    }

    /**
     * 收藏数据更新回调
     */
    private void onCollectUpdated(CollectEntity collectEntity) {
        // Same update as onCollectResult, without the toast, error events or bus post; it applies
        // the collect state loaded for the launching item.
        TikTokView slipView = getCurrentTikTokView();
        if (slipView != null && collectEntity != null) {
            boolean isStored = collectEntity.getStatus() == 1;
            currentBean.setCollect(collectEntity.getStatus());
            if (slipView.getMediaBean() != null && (slipView.getMediaBean() == currentBean)) {
                slipView.setRefresh(isStored);
            }
        }
    }

    @Override
    public void OnCollect(final MediaBean bean) {
        // Remembers the bean so the result callbacks update it; the request uses the feed's
        // mediaType and narrows the id to int.
        currentBean = bean;
        EventReporter.INSTANCE.reportLkEvent("lk_vd", bean.getMediaType() + "", "");
        viewModel.collect(mediaType, (int) bean.getId());
    }

    /**
     * 跳转到本应用的系统设置详情页
     */
    public static void toSelfSetting(Context context) {
        // NEW_TASK allows starting from a non-activity context; the intent opens the system
        // app-details screen for this package.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * MIUI 权限编辑页的 Intent
     */
    private static Intent getMiuiPermissionIntent(Context context) {
        // Tries ever more specific targets and returns the first that resolves: the action alone,
        // then the action plus package, then one explicit component; the final component is
        // returned without checking.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (hasActivityFor(context, intent)) {
            return intent;
        }
        intent.setPackage("com.miui.securitycenter");
        if (hasActivityFor(context, intent)) {
            return intent;
        }
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        if (hasActivityFor(context, intent)) {
            return intent;
        }
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        return intent;
    }

    /**
     * 打开 vivo 权限管理页
     */
    private static void openVivoPermissionSettings(Context context) {
        // Because && binds tighter than ||, the test reads (contains Y85 and not Y85A) or contains
        // the second model string; those models get the tab-style screen and all others get the
        // detail screen.
        String model = Build.MODEL;
        if (model.contains("Y85") && !model.contains("Y85A") || model.contains("vivo Y53L")) {
            Intent intent = new Intent();
            intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
            intent.putExtra("packagename", context.getPackageName());
            intent.putExtra("tabId", "1");
            context.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
            intent.setAction("secure.intent.action.softPermissionDetail");
            intent.putExtra("packagename", context.getPackageName());
            context.startActivity(intent);
        }
    }

    private static boolean hasActivityFor(Context context, Intent intent) {
        // True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * 判断当前动态壁纸是否属于本应用
     */
    public boolean isLiveWallpaperChanged() {

        // Returns true only when a live wallpaper is active and its package is this app; a static
        // wallpaper gives null info and false. It also sends stopService to whichever of the two
        // services the active class name ends with.
        boolean isSet = false;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if (info != null) {
            String pkgName = info.getPackageName();
            String clsName = info.getServiceName();

            if (clsName.endsWith("VideoLiveWallpaper")) {
                Intent intent = new Intent(TikTokActivity.this, VideoLiveWallpaper.class);
                intent.setPackage("com.zm.module.wallpaper.service");
                stopService(intent);
            } else if (clsName.endsWith("VideoLiveWallpaper2")) {
                Intent intent = new Intent(TikTokActivity.this, VideoLiveWallpaper2.class);
                intent.setPackage("com.zm.module.wallpaper.service");
                stopService(intent);
            }

            String realPkg = getPackageName();
            if (pkgName.equals(realPkg)) {
                isSet = true;
            } else {
                isSet = false;
            }
        }
        return isSet;
    }

    /**
     * Matches the code defined by VideoLiveWallpaper; onActivityResult uses it to recognise that
     * flow's return and then checks isLiveWallpaperChanged.
     */
    private static final int LIVEWALLPAPER_REQUESTCODE = VideoLiveWallpaper.REQUEST_CODE;

    private void switchLiveWallpaper(boolean voice) {

        // Alternates between the two services on each call: whichever name is stored, the other
        // service is used and stored now, e.g. stored VideoLiveWallpaper leads to
        // VideoLiveWallpaper2. The default and stored names start with a space, so comparisons
        // must keep it.
        String serviceName = PrefStore.getInstance().getString(
                "service", " com.zm.module.wallpaper.service.VideoLiveWallpaper");
        PrefStore.getInstance().putBoolean("voice", voice);
        // voice decides whether the service about to be set is unmuted or muted before it is
        // applied.
        if (voice) {
            if (serviceName.equals(" com.zm.module.wallpaper.service.VideoLiveWallpaper")) {
                PrefStore.getInstance().putString("service",
                        " com.zm.module.wallpaper.service.VideoLiveWallpaper2");
                VideoLiveWallpaper2.unmute(this);
                VideoLiveWallpaper2.setToWallPaper(this);
            } else {
                PrefStore.getInstance().putString("service",
                        " com.zm.module.wallpaper.service.VideoLiveWallpaper");
                VideoLiveWallpaper.unmute(this);
                VideoLiveWallpaper.setToWallPaper(this);
            }
        } else {
            if (serviceName.equals(" com.zm.module.wallpaper.service.VideoLiveWallpaper")) {
                PrefStore.getInstance().putString("service",
                        " com.zm.module.wallpaper.service.VideoLiveWallpaper2");
                VideoLiveWallpaper2.mute(this);
                VideoLiveWallpaper2.setToWallPaper(this);
            } else {
                PrefStore.getInstance().putString("service",
                        " com.zm.module.wallpaper.service.VideoLiveWallpaper");
                VideoLiveWallpaper.mute(this);
                VideoLiveWallpaper.setToWallPaper(this);
            }
        }

    }//switchLiveWallpaper 结束

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Live-wallpaper flow: the screen closes once this app's wallpaper is active.
        if (requestCode == LIVEWALLPAPER_REQUESTCODE) {
            //判断动态壁纸是否已设置为本应用
            if (isLiveWallpaperChanged()) {
                finish();
            }
        } else if (requestCode == RingUtils.REQUEST_WRITE_SETTINGS) {
            // Write-settings flow: if the grant now exists, OnSetRingClick reruns with the saved
            // bean and passes the check this time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    if (currentBean != null) {
                        OnSetRingClick(currentBean);
                    }
                } else {
                    Toast.makeText(this, "用户未授权，无法完成设置铃声", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Lock-screen permission flow: only an OK result continues to the success dialog.
            showPermissionSuccess();
        }
    }

    private void showPermissionSuccess() {
        // Confirming this dialog finishes the lock-screen setup for pendingLockBean; setLockScreen
        // returns at once if it is null.
        PermissionSuccDialog permissionSuccDialog = new PermissionSuccDialog(this, R.style.DialogCommon);
        permissionSuccDialog.setDialogCallback(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                permissionSuccDialog.dismiss();
                setLockScreen(pendingLockBean);
                return null;
            }
        });

        permissionSuccDialog.show();
    }

    /**
     * 显示权限引导页
     * 首次调用时展示引导弹窗，之后直接打开权限检查页
     */
    private void showPermissionGuide() {
        // The GUIDE flag is cleared before the dialog shows, so the guide appears at most once
        // while that stored flag lasts, even if it is closed without confirming.
        boolean isFirstTime = PrefStore.getInstance().getBoolean("GUIDE", true);
        if (isFirstTime) {
            PrefStore.getInstance().putBoolean("GUIDE", false);
            PermissionShowDialog permissionGuideDialog = new PermissionShowDialog(this,
                    R.style.DialogCommon);
            permissionGuideDialog.setDialogCallback(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    permissionGuideDialog.dismiss();
                    startActivityForResult(new Intent(TikTokActivity.this, PermissionCheckActivity.class), PERMISSION_REQUEST_CODE);
                    return null;
                }
            });

            try {
                // The dialog is shown only while the activity is alive, since this can run from a
                // delayed post after the screen has started finishing.
                if (!isFinishing() && !isDestroyed()) {
                    permissionGuideDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivityForResult(new Intent(TikTokActivity.this, PermissionCheckActivity.class), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 将 videoView 挂到指定 position 的 ItemView 上，释放旧视频并播放新视频
     * 如果该 position 是广告占位项，则 videoView 不向 View 层级挂载
     */
    private void attachVideoToItem(int index) {
        // Scans live children for the holder at index; if none matches, nothing changes,
        // currentPosition included.
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewPager.getChildAt(i);
            TiktokAdapter.ItemHolder holder = (TiktokAdapter.ItemHolder) view.getTag();
            if (holder.position != index) {
                continue;
            }

            // The player is released and removed from its old container first, because a View can
            // have only one parent and addView would reject it otherwise.
            if (videoView != null) {
                videoView.release();
                if (videoView.getParent() instanceof FrameLayout) {
                    ((FrameLayout) videoView.getParent()).removeView(videoView);
                }
            }

            // Indexing mediaList by pager position works because the adapter was built on this
            // same list.
            MediaBean mediaBean = mediaList.get(index);
            if (!mediaBean.isAD()) {
                if (currentAdView != null) {
                    currentAdView.pause();
                }
                // The page's control component joins the shared controller, and the player is
                // added at child index 0, beneath the page's other views.
                controller.addControlComponent(holder.controlComponent, true);
                holder.playerContainer.addView(videoView, 0);
                TikTokView slipView = view.findViewById(R.id.tiktok_View);
                slipView.setMediaBean(mediaBean);
                slipView.setOnTikClickListener(TikTokActivity.this);
                // Only video items start playback, through the proxy URL so the cache can serve
                // it; images and other types leave the player released.
                switch (mediaBean.getMediaType()) {
                    case MediaType.TYPE.VIDEO:
                        String playUrl = proxyServer.getProxyUrl(mediaBean.getVideoUrl());
                        videoView.setUrl(playUrl);
                        videoView.start();
                        break;
                    case MediaType.TYPE.IMAGE:
                        if (videoView != null) {
                            videoView.release();
                        }
                        break;
                    default:
                        if (videoView != null) {
                            videoView.release();
                        }
                        break;
                }
            } else {
                // Ad pages keep the player released so no video plays behind the ad.
                if (videoView != null) {
                    videoView.release();
                }
                // 接入的广告的布局。
                if (holder.adContainer.getChildCount() == 0) {
                    // Each ad container is filled once: an empty one requests its slot's ad, and a
                    // filled one just resumes currentAdView. The close and no-ad callbacks do
                    // nothing.
                    if (AdConfigManager.INSTANCE.hasValidScripts(mediaBean.getAdName())) {
                        AdViewFactory.INSTANCE.requestAd(mediaBean.getAdName())
                                .observe(TikTokActivity.this, new Observer<AdInfo>() {
                                    @Override
                                    public void onChanged(AdInfo adInfo) {
                                        // The ad loads into a new FrameLayout that joins the
                                        // holder only when loading produced a view; currentAdView
                                        // is overwritten even when the result is null.
                                        FrameLayout adLayout = new FrameLayout(TikTokActivity.this);
                                        currentAdView = AdPoolFactory.INSTANCE.loadAd(adInfo, adLayout);
                                        if (currentAdView != null) {
                                            holder.adContainer.addView(adLayout, 0);
                                            currentAdView.onAdClose(new Function0<Unit>() {
                                                @Override
                                                public Unit invoke() {
                                                    return null;
                                                }
                                            });
                                            currentAdView.onNoAD(new Function0<Unit>() {
                                                @Override
                                                public Unit invoke() {
                                                    return null;
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                } else {
                    if (currentAdView != null) {
                        currentAdView.resume();
                    }
                }
            }
            // Updated only once a matching child was found, so getCurrentTikTokView and preloading
            // follow the page that truly holds the player.
            currentPosition = index;
            break;
        }
    }

    /**
     * 锁屏设置（带权限检查）
     */
    public void setLockScreen(MediaBean bean) {
        // A null bean is ignored, which covers showPermissionSuccess running with no pending bean.
        if (bean == null) {
            return;
        }
        new RxPermissions(this).request(STORAGE_PERMISSIONS)
                .subscribe(granted -> onLockScreenPermission(bean, granted));
    }

    private void onLockScreenPermission(MediaBean bean, Boolean granted) throws Throwable {
        if (granted) {
            if (bean.getMediaType() == MediaType.TYPE.VIDEO) {
                // Written as soon as permission is granted, before the user picks a mode; images
                // write false in the other branch.
                PrefStore.getInstance().putBoolean("lock_is_video", true);
                String[] labels = new String[]{"无声模式", "有声音模式"};
                ChoiceDialog.create(TikTokActivity.this, labels, new ChoiceListener() {
                    @Override
                    public void onChoose(String label, int position) {
                        boolean voice = false;//无声
                        switch (position) {
                            case 0://无声
                                voice = false;
                                break;
                            case 1://有声
                                voice = true;
                                break;
                        }
                        String videoUrl = bean.getVideoUrl();
                        if (!TextUtils.isEmpty(videoUrl)) {
                            fileName = videoUrl.substring(videoUrl.lastIndexOf("/"));

                            String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xdbz" + fileName;

                            // A cached file stores the lock path and mute flag at once; otherwise
                            // they are stored after the download succeeds. lock_mute is the
                            // inverse of voice, so position 1 (sound) stores false.
                            if (FileUtils.exists(localPath)) {
                                PrefStore.getInstance().putString("lock_video", localPath);
                                PrefStore.getInstance().putBoolean("lock_mute", !voice);

                                Toast.makeText(TikTokActivity.this, "锁屏设置成功", Toast.LENGTH_SHORT).show();

                                EventReporter.INSTANCE.reportVdEvent("vd_sls", "", "");

                            } else {
                                final boolean voiceOn = voice;
                                downloadWithPermission(videoUrl, new DownloadCallback() {
                                    @Override
                                    public void onSuccess(String savedPath) {
                                        PrefStore.getInstance().putString("lock_video", localPath);
                                        PrefStore.getInstance().putBoolean("lock_mute", !voiceOn);

                                        Toast.makeText(TikTokActivity.this, "锁屏设置成功", Toast.LENGTH_SHORT).show();
                                        EventReporter.INSTANCE.reportVdEvent("vd_sls", "", "");
                                    }

                                    @Override
                                    public void onFailure() {
                                    }
                                });
                            }
                        } else {
                            Log.e("sax", "onClick: 地址有误");
                        }
                    }
                }).show("桌面锁屏设置");
            } else {
                // Image lock screens use the original path and the same fixed folder scheme as
                // videos, then apply the file through LockScreenSetter.
                PrefStore.getInstance().putBoolean("lock_is_video", false);

                String originalPath = bean.getOriginalPath();
                if (!TextUtils.isEmpty(originalPath)) {
                    fileName = originalPath.substring(originalPath.lastIndexOf("/"));

                    String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xdbz" + fileName;

                    if (FileUtils.exists(localPath)) {
                        LockScreenSetter.applyLockScreen(this, localPath);
                        Toast.makeText(this, "锁屏设置成功", Toast.LENGTH_SHORT).show();
                        EventReporter.INSTANCE.reportPdEvent("pd_ss", "", "");
                    } else {
                        downloadWithPermission(originalPath, new DownloadCallback() {
                            @Override
                            public void onSuccess(String savedPath) {
                                LockScreenSetter.applyLockScreen(TikTokActivity.this, localPath);
                                Toast.makeText(TikTokActivity.this, "锁屏设置成功", Toast.LENGTH_SHORT).show();
                                EventReporter.INSTANCE.reportPdEvent("pd_ss", "", "");
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                } else {
                    Log.e("sax", "onClick: 地址有误");
                }
            }
        } else {
            Toast.makeText(TikTokActivity.this, "需要存储权限", Toast.LENGTH_SHORT).show();
        }
    }

    // 铃声类型
    public int ringType = RingtoneManager.TYPE_RINGTONE;

    private void applyRingtone(String ringPath) {
        // Copies the downloaded file into a folder under Music, named fileName plus .mp3; e.g.
        // fileName /abc.mp4 gives <external>/Music/xdbz2/abc.mp4.mp3. An existing copy is reused,
        // and a failed copy is only printed.
        String ringDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/xdbz2";
        File ringDirFile = new File(ringDir);
        ringDirFile.mkdirs();

        String ringFilePath = ringDir + fileName + ".mp3";
        if (!FileUtils.exists(ringFilePath)) {
            try {
                FileUtils.copy(ringPath, ringFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // RingUtils.setRingtone takes only the context, so the ring path and ringType must be
        // stored in preferences before it is called.
        PrefStore.getInstance().putString("ring_path", ringFilePath);
        PrefStore.getInstance().putInt("ring_type", ringType);

        RingUtils.setRingtone(this);

        EventReporter.INSTANCE.reportVdEvent("vd_sbs", "", "");
    }

    private void downloadWithPermission(String url, @NonNull DownloadCallback callback) {
        // Every download first asks for storage permission; without it only a toast is shown and
        // the callback is never invoked.
        new RxPermissions(this).request(STORAGE_PERMISSIONS)
                .subscribe(granted -> onDownloadPermissionResult(url, callback, granted));
    }

    private void onDownloadPermissionResult(String url, DownloadCallback callback, Boolean granted) throws Throwable {
        if (granted) {
            // The loading overlay with its progress circle shows for the download and is hidden by
            // short posted callbacks after completion or failure.
            loadingView.setVisibility(View.VISIBLE);
            // The shared fileName field becomes the saved file name, so callers must set it first;
            // every caller here sets it just before calling.
            Downloader.getInstance().with(TikTokActivity.this).setFileName(fileName)
                    .setUrl(url).setListener(new Downloader.Listener() {
                @Override
                public void onProgress(int progress) {
                    progressView.setProgress(progress);
                }

                @Override
                public void onComplete(Uri savedUri) {
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    }, 10);

                    // Passes the saved URI as a string; the callbacks in this class use their own
                    // precomputed paths instead.
                    callback.onSuccess(savedUri.toString());
                }

                @Override
                public void onFailed() {
                    // The failure callback runs before the overlay is hidden, and every caller
                    // here leaves it empty.
                    callback.onFailure();
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    }, 50);
                }
            }).start();
        } else {
            Toast.makeText(TikTokActivity.this, "需要存储权限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the base teardown, the caching proxy and cached data are released.
        proxyServer.release();
        CacheReleaser.release(this);
    }
}
