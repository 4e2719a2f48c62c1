/*
 * Shows a vertically paged feed of media, seeded with the single item described by the launching
 * Intent and extended by batches that the view model delivers through LiveData. One VideoView and
 * its controller are moved into whichever page is selected, and video items play through a proxy
 * URL from the cache manager. The page listener tracks the scroll direction, pauses and resumes
 * cache preloading as dragging starts and stops, and asks for the next batch near the end of the
 * list. When the live wallpaper request returns, the current wallpaper service is inspected and a
 * running VideoLiveWallpaper or VideoLiveWallpaper2 service is stopped.
 */
package com.zm.module.wallpaper.component;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.zm.module.wallpaper.R;
import com.zm.module.wallpaper.adapter.TiktokAdapter;
import com.zm.module.wallpaper.base.BaseVideoActivity;
import com.zm.module.wallpaper.data.MediaBean;
import com.zm.module.wallpaper.data.MediaEntityItem;
import com.zm.module.wallpaper.data.MediaType;
import com.zm.module.wallpaper.service.VideoLiveWallpaper;
import com.zm.module.wallpaper.service.VideoLiveWallpaper2;
import com.zm.module.wallpaper.view.TikTokController;
import com.zm.module.wallpaper.view.TikTokView;
import com.zm.module.wallpaper.view.VerticalViewPager;
import com.zm.module.wallpaper.viewmodel.ListViewModel;

import app2.core.lib.base.cache.CacheReleaser;
import app2.core.lib.base.cache.ProxyCacheManager;
import app2.core.lib.base.player.render.TikTokRenderViewFactory;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Desc 短视频详情播放界面
 */
public class TikTokActivity extends BaseVideoActivity<VideoView> {
    private TiktokAdapter adapter;
    private VerticalViewPager viewPager;
    private TikTokController controller;
    private ProxyCacheManager videoCache;
    /**
     * Index of the page that holds the player, set only by playAt once it finds the matching
     * child; it stays 0 until then.
     */
    private int currentPosition;
    private boolean loadingMore; // the next batch is asked for and has not come yet
    public ListViewModel viewModel;
    /**
     * The adapter receives this same list in initViewPager, so appending here and then calling
     * notifyDataSetChanged adds pages; index 0 is always the item built from the Intent.
     */
    private List<MediaBean> mediaBeans = new ArrayList<>();

    /**
     * Defaults that apply when the Intent lacks the matching extras.
     */
    public int mediaType = 1;
    public long startIndex = 1;
    public String name;
    public String tag;
    public String path;
    public String url;

    @Override
    public int getLayoutId() {
        return R.layout.activity_tiktok;
    }

    @Override
    public int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public void init() {
        super.init();
        viewModel = ViewModelProviders.of(this).get(ListViewModel.class);

        // initViewPager must run before the adapter is used below, and initPlayer must create
        // videoView before playAt runs.
        initCache();
        initViewPager();
        initPlayer();

        // Assigned after the listener is installed; the listener's scroll-state callback reads it
        // through getVideoCache.
        videoCache = ProxyCacheManager.getInstance(this);

        mediaType = getIntent().getIntExtra("TYPE", 1);
        startIndex = getIntent().getLongExtra("INDEX", 1);
        name = getIntent().getStringExtra("NAME");
        tag = getIntent().getStringExtra("TAG");
        path = getIntent().getStringExtra("PATH");
        url = getIntent().getStringExtra("URL");

        MediaBean firstItem = new MediaBean();
        firstItem.setMediaType(mediaType);
        firstItem.setId(startIndex);
        firstItem.setTitle(name);
        firstItem.setTag(tag);
        firstItem.setOriginalPath(path);

        if (mediaType == MediaType.TYPE.VIDEO) {
            firstItem.setVideoUrl(url);
        }
        // The first batch is keyed by the start id, narrowed from long to int; the seeded item is
        // added right away so it shows before that batch arrives.
        viewModel.loadMediaList(mediaType, (int) startIndex);
        mediaBeans.add(firstItem);
        adapter.notifyDataSetChanged();
        // Posted so selection runs after layout; playAt finds pages by scanning attached children
        // and does nothing if no child has that position.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                selectPosition(TikTokActivity.this, 0);
            }
        });
        viewModel.getMediaList().observe(this, new Observer<List<MediaEntityItem>>() {
            @Override
            public void onChanged(List<MediaEntityItem> mediaEntityItems) {
                // Cleared on every delivery, including null, so an empty or failed batch still
                // lets onPageSelected request again; an empty list still notifies, a null one does
                // not.
                loadingMore = false;
                if (mediaEntityItems != null) {
                    if (mediaEntityItems.size() > 0) {
                        for (int i = 0; i < mediaEntityItems.size(); i++) {
                            MediaEntityItem item = mediaEntityItems.get(i);
                            MediaBean bean = new MediaBean();
                            bean.setMediaType(mediaType);
                            bean.setId(item.getId());
                            bean.setTitle(item.getName());
                            bean.setTag(item.getTaglist());
                            bean.setHit(item.getHit());
                            bean.setDuration(item.getDuration());
                            bean.setOriginalPath(item.getPreface());
                            if (mediaType == MediaType.TYPE.VIDEO) {
                                bean.setVideoUrl(item.getUrl());
                            }
                            mediaBeans.add(bean);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initPlayer() {
        // A single looping player is shared by all pages and moved between them.
        videoView = new VideoView(this);
        videoView.setLooping(true);
        videoView.setRenderViewFactory(TikTokRenderViewFactory.create());
        controller = new TikTokController(this);
        videoView.setVideoController(controller);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.vvp);
        // Keeps up to four pages on each side attached, so the child scan in playAt can find
        // nearby pages.
        viewPager.setOffscreenPageLimit(4);
        adapter = new TiktokAdapter(mediaBeans);
        viewPager.setAdapter(adapter);
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private boolean scrollBackward; //滚动方向
            private int lastPosition; // 当前item位置

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // position is the first visible page, so dragging back from page 5 reports 4,
                // which differs from lastPosition and sets scrollBackward to true.
                if (position == lastPosition) return;
                scrollBackward = position < lastPosition;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Reselecting the page that already holds the player is ignored.
                if (position == currentPosition) return;
                selectPosition(TikTokActivity.this, position);
                // Paging rule: once the selected page is one of the last two, the next batch is
                // requested, keyed by the last item's id. For example, with 10 items, selecting
                // position 8 or 9 loads more, once until it comes. With only the seeded item,
                // nothing is requested here, because init already asked.
                if (getMediaBeans(TikTokActivity.this) != null && getMediaBeans(TikTokActivity.this).size() > 1
                        && position >= (getMediaBeans(TikTokActivity.this).size() - 2) && !loadingMore) {
                    // The last item's id, narrowed to int, becomes the key for the next batch,
                    // which the observer appends.
                    int id = (int) ((MediaBean) getMediaBeans(TikTokActivity.this)
                            .get(getMediaBeans(TikTokActivity.this).size() - 1)).getId();
                    loadingMore = true;
                    viewModel.loadMediaList(mediaType, id);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // lastPosition is taken at the start of each drag, so direction is judged
                    // against the page the drag began from.
                    lastPosition = getViewPager(TikTokActivity.this).getCurrentItem();
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Preloading runs only while the pager is idle and pauses while dragging or
                    // settling, both keyed by the current position and direction.
                    getVideoCache(TikTokActivity.this).resumePreload(getCurrentPosition(TikTokActivity.this), scrollBackward);
                } else {
                    getVideoCache(TikTokActivity.this).pausePreload(getCurrentPosition(TikTokActivity.this), scrollBackward);
                }
            }
        });
    }

    /**
     * 根据选中的位置选中播放器
     */
    public static void selectPosition(TikTokActivity activity, int position) {
        // The static helpers below give the anonymous listener access to the activity's private
        // state.
        activity.playAt(position);
    }

    public static List getMediaBeans(TikTokActivity activity) {
        return activity.mediaBeans;
    }

    public static TiktokAdapter getAdapter(TikTokActivity activity) {
        return activity.adapter;
    }

    public static int getCurrentPosition(TikTokActivity activity) {
        return activity.currentPosition;
    }

    public static VerticalViewPager getViewPager(TikTokActivity activity) {
        return activity.viewPager;
    }

    public static ProxyCacheManager getVideoCache(TikTokActivity activity) {
        return activity.videoCache;
    }

    /**
     * Each attached child carries its ItemHolder as a view tag; only the child whose holder
     * position matches is bound, and the loop stops after it.
     */
    private void playAt(int position) {
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View itemView = viewPager.getChildAt(i);
            TiktokAdapter.ItemHolder viewHolder = (TiktokAdapter.ItemHolder) itemView.getTag();
            if (viewHolder.position != position) continue;

            //释放之前的
            if (videoView != null) {
                // The player is released and detached from its old page first, since a view can
                // have only one parent.
                videoView.release();
                if (videoView.getParent() instanceof FrameLayout) {
                    ((FrameLayout) videoView.getParent()).removeView(videoView);
                }
            }

            MediaBean tiktokBean = mediaBeans.get(position);
            // The page's control component joins the shared controller, and the player goes in at
            // index 0 so it sits beneath the page's other views.
            controller.addControlComponent(viewHolder.controlComponent, true);
            viewHolder.playerContainer.addView(videoView, 0);
            TikTokView tikTokView = itemView.findViewById(R.id.tiktok_View);
            tikTokView.setMediaBean(tiktokBean);

            switch (tiktokBean.getMediaType()) {
                case MediaType.TYPE.VIDEO:
                    // Routing the stream through the proxy URL lets the cache manager serve and
                    // preload it; types other than video are bound to the page but not played.
                    String playUrl = videoCache.getProxyUrl(tiktokBean.getVideoUrl());
                    videoView.setUrl(playUrl);
                    videoView.start();
                    break;
                default:
                    break;
            }

            // Updated only after a match, so a position with no attached child leaves the previous
            // value.
            currentPosition = position;
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the proxy cache manager, then hands this activity to CacheReleaser.
        videoCache.release();
        CacheReleaser.release(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case VideoLiveWallpaper.REQUEST_CODE:
                // The boolean result is not used here; the call is made for its side effect of
                // stopping the wallpaper service.
                isLiveWallpaperChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when no live wallpaper is active (getWallpaperInfo gives null) and true only
     * when the active one belongs to this app's package; the service stop runs before that check
     * whatever the package.
     */
    public boolean isLiveWallpaperChanged() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo wpInfo = wallpaperManager.getWallpaperInfo();
        if (wpInfo != null) {
            // 获取当前活动桌面壁纸的包名和服务名
            String currentLiveWallpaperPackageName = wpInfo.getPackageName();
            String currentServiceName = wpInfo.getServiceName();
            // 在应用里停止其他壁纸
            if (currentServiceName.endsWith("VideoLiveWallpaper")) {
                // 停止壁纸
                Intent stopIntent = new Intent(this, VideoLiveWallpaper.class);
                // The explicit class target comes from this app's context, with the package string
                // set on the Intent as well.
                stopIntent.setPackage("com.zm.module.wallpaper.service");
                stopService(stopIntent);
            } else if (currentServiceName.endsWith("VideoLiveWallpaper2")) {
                // 停止壁纸
                Intent stopIntent = new Intent(this, VideoLiveWallpaper2.class);
                stopIntent.setPackage("com.zm.module.wallpaper.service");
                stopService(stopIntent);
            }

            // 如果当前选中的是自己的动态壁纸
            if (currentLiveWallpaperPackageName.equals(getPackageName())) {
                return true;
            }
        }

        return false;
    }
}
