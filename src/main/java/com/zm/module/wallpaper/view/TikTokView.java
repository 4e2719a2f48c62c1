/*
 * A FrameLayout overlay for one media item that inflates a controller layout with a cover image,
 * action buttons and a tag row. setMediaBean stores the current item and fills the collect state,
 * call-entry visibility and up to six tags. One click listener per constructor sends button taps
 * to an OnTikClickListener, passing the stored MediaBean. As a HostStore it receives player
 * states: the cover is hidden while the video plays or pauses and shown again on idle.
 * setWallpaper sets the system wallpaper from the shown cover, or downloads the URL with Glide
 * when no cover is loaded.
 */
package com.zm.module.wallpaper.view;

import app2.module.tiktok.tiktok.listener.OnTikClickListener;

import videoplayer.player.player.controller.HostStore;
import videoplayer.player.player.controller.AppConfig2;
import videoplayer.player.player.util.Logger;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zm.common.util.ScreenUtils;
import com.zm.module.wallpaper.R;
import com.zm.module.wallpaper.data.MediaBean;
import com.zm.module.wallpaper.data.MediaType;

import component.LaybelLayout;

import configs.Constants;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The three constructors do the same setup, so any change to the view lookups, click routing or
 * wallpaper manager must be made in all of them.
 */
public class TikTokView extends FrameLayout implements HostStore {

    private LinearLayoutCompat chargingLayout, callLayout;
    private ImageButton collectButton, shareButton;
    private AppCompatTextView collectTextView;
    /**
     * Public, so code outside can reach the tag row directly; setMediaBean clears and refills it.
     */
    public LaybelLayout tagLayout;

    /**
     * bodyImageView is the cover that player states show or hide, and it is the first source
     * setWallpaper tries.
     */
    private ImageView paperImageView, lockImageView, ringImageView, bodyImageView;
    /**
     * Null until setMediaBean is called; while it is null, every click except the charging entry
     * is ignored.
     */
    private MediaBean mediaBean;
    private OnTikClickListener onTikClickListener;
    /**
     * touchSlop is in pixels, scaled for the screen density; touchDownX and touchDownY keep the
     * press point so ACTION_UP can measure how far the finger moved.
     */
    private int touchSlop;
    private int touchDownX;
    private int touchDownY;
    /**
     * Set at the end of each constructor and used by both branches of setWallpaper.
     */
    private WallpaperManager wallpaperManager;

    /**
     * Fixed-size pool: core and maximum sizes are both nThreads, and the queue is unbounded, so
     * extra tasks wait instead of being rejected. ThreadPoolExecutor throws
     * IllegalArgumentException when nThreads is zero or negative.
     */
    public static ExecutorService newThreadPool(int nThreads) {
        return new ThreadPoolExecutor(nThreads, nThreads, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * The result is reported only through a toast. If the cover already holds a drawable, its
     * bitmap is used at once and nothing is downloaded; otherwise the image at url is fetched
     * first.
     */
    public void setWallpaper(Context context, final String url) {
        // The download branch runs when the cover view is missing or has no drawable yet, for
        // example before the cover image has finished loading.
        if (bodyImageView == null || null == bodyImageView.getDrawable()) {
                    // Glide loads in the background by itself; into() must be called on the main thread.
                    Glide.with(context).load(url).into(new SimpleTarget<Drawable>() {

                        // Glide calls this on the main thread once the drawable is decoded, so the
                        // toasts can be shown directly from here.
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            try {
                                // The loaded resource is assumed to be a BitmapDrawable. An
                                // IOException from setBitmap, or another drawable (an animated
                                // image), turns into the failure toast.
                                BitmapDrawable drawable = (BitmapDrawable) resource;
                                // WallpaperManager.setBitmap replaces the system wallpaper and
                                // needs the SET_WALLPAPER permission.
                                wallpaperManager.setBitmap(drawable.getBitmap());
                                Toast.makeText(context, "桌面壁纸设置成功", Toast.LENGTH_SHORT).show();
                            } catch (IOException | ClassCastException e) {
                                Toast.makeText(context, "桌面壁纸设置失败", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            // Same cast and the same success and failure handling as the download path, applied to
            // the bitmap already shown in the cover.
            try {
                BitmapDrawable drawable = (BitmapDrawable) bodyImageView.getDrawable();
                wallpaperManager.setBitmap(drawable.getBitmap());
                Toast.makeText(context, "桌面壁纸设置成功", Toast.LENGTH_SHORT).show();
            } catch (IOException | ClassCastException e) {
                Toast.makeText(context, "桌面壁纸设置失败", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    public TikTokView(@NonNull Context context) {
        super(context);
        // The slop comes from the system's scaled touch slop, so the click threshold in
        // onTouchEvent changes with screen density.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // With attachToRoot set to true, the layout's views become children of this view. The
        // findViewById calls below only find them after this inflate.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tiktok_controller, this, true);
        bodyImageView = findViewById(R.id.bodyImage);
        paperImageView = findViewById(R.id.paperIv);
        lockImageView = findViewById(R.id.lockIv);
        ringImageView = findViewById(R.id.set_ring);
        tagLayout = findViewById(R.id.llc_tag);
        chargingLayout = findViewById(R.id.llc_charging);
        callLayout = findViewById(R.id.set_call);
        collectButton = findViewById(R.id.collect);
        collectTextView = findViewById(R.id.collectTV);
        shareButton = findViewById(R.id.share);

        // The charging entry still gets the click listener below, but a GONE view takes no taps,
        // so OnCNClick cannot fire while the flag is set.
        if (Constants.Companion.isChargingHidden()) {
            chargingLayout.setVisibility(GONE);
        }
        // One listener serves all six views and dispatches by view id. The charging entry needs
        // only a listener. The others also need a MediaBean, so taps before setMediaBean are
        // dropped.
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.llc_charging) {
                    if (null != onTikClickListener) {
                        onTikClickListener.OnCNClick();
                    }
                } else {
                    if (null != mediaBean && null != onTikClickListener) {
                        if (v.getId() == R.id.set_call) {
                            onTikClickListener.OnSetRingClick(mediaBean);
                        } else if (v.getId() == R.id.collect) {
                            onTikClickListener.OnCollect(mediaBean);
                        } else if (v.getId() == R.id.lockIv) {
                            onTikClickListener.OnSetLockClick(mediaBean);
                        } else if (v.getId() == R.id.share) {
                            onTikClickListener.OnShareClick(mediaBean);
                        } else {
                            // isVideo is true only for MediaType.TYPE.VIDEO; any other type is
                            // reported as non-video.
                            boolean isVideo = mediaBean.getMediaType() == MediaType.TYPE.VIDEO;
                            onTikClickListener.OnMediaClick(mediaBean, isVideo);
                        }
                    }
                }
            }
        };
        paperImageView.setOnClickListener(onClickListener);
        lockImageView.setOnClickListener(onClickListener);
        chargingLayout.setOnClickListener(onClickListener);
        callLayout.setOnClickListener(onClickListener);
        collectButton.setOnClickListener(onClickListener);
        shareButton.setOnClickListener(onClickListener);
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    /**
     * Used when the view is inflated from XML; the setup matches the one-argument constructor step
     * for step.
     */
    public TikTokView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tiktok_controller, this, true);
        bodyImageView = findViewById(R.id.bodyImage);
        paperImageView = findViewById(R.id.paperIv);
        lockImageView = findViewById(R.id.lockIv);
        ringImageView = findViewById(R.id.set_ring);
        tagLayout = findViewById(R.id.llc_tag);
        chargingLayout = findViewById(R.id.llc_charging);
        callLayout = findViewById(R.id.set_call);
        collectButton = findViewById(R.id.collect);
        collectTextView = findViewById(R.id.collectTV);
        shareButton = findViewById(R.id.share);

        if (Constants.Companion.isChargingHidden()) {
            chargingLayout.setVisibility(GONE);
        }
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.llc_charging) {
                    if (null != onTikClickListener) {
                        onTikClickListener.OnCNClick();
                    }
                } else {
                    if (null != mediaBean && null != onTikClickListener) {
                        if (v.getId() == R.id.set_call) {
                            onTikClickListener.OnSetRingClick(mediaBean);
                        } else if (v.getId() == R.id.collect) {
                            onTikClickListener.OnCollect(mediaBean);
                        } else if (v.getId() == R.id.lockIv) {
                            onTikClickListener.OnSetLockClick(mediaBean);
                        } else if (v.getId() == R.id.share) {
                            onTikClickListener.OnShareClick(mediaBean);
                        } else {
                            boolean isVideo = mediaBean.getMediaType() == MediaType.TYPE.VIDEO;
                            onTikClickListener.OnMediaClick(mediaBean, isVideo);
                        }
                    }
                }
            }
        };
        paperImageView.setOnClickListener(onClickListener);
        lockImageView.setOnClickListener(onClickListener);
        chargingLayout.setOnClickListener(onClickListener);
        callLayout.setOnClickListener(onClickListener);
        collectButton.setOnClickListener(onClickListener);
        shareButton.setOnClickListener(onClickListener);
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    /**
     * Used with a default style attribute; the setup matches the other constructors.
     */
    public TikTokView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tiktok_controller, this, true);
        bodyImageView = findViewById(R.id.bodyImage);
        paperImageView = findViewById(R.id.paperIv);
        lockImageView = findViewById(R.id.lockIv);
        ringImageView = findViewById(R.id.set_ring);
        tagLayout = findViewById(R.id.llc_tag);
        chargingLayout = findViewById(R.id.llc_charging);
        callLayout = findViewById(R.id.set_call);
        collectButton = findViewById(R.id.collect);
        collectTextView = findViewById(R.id.collectTV);
        shareButton = findViewById(R.id.share);
        if (Constants.Companion.isChargingHidden()) {
            chargingLayout.setVisibility(GONE);
        }
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.llc_charging) {
                    if (null != onTikClickListener) {
                        onTikClickListener.OnCNClick();
                    }
                } else {
                    if (null != mediaBean && null != onTikClickListener) {
                        if (v.getId() == R.id.set_call) {
                            onTikClickListener.OnSetRingClick(mediaBean);
                        } else if (v.getId() == R.id.collect) {
                            onTikClickListener.OnCollect(mediaBean);
                        } else if (v.getId() == R.id.lockIv) {
                            onTikClickListener.OnSetLockClick(mediaBean);
                        } else if (v.getId() == R.id.share) {
                            onTikClickListener.OnShareClick(mediaBean);
                        } else {
                            boolean isVideo = mediaBean.getMediaType() == MediaType.TYPE.VIDEO;
                            onTikClickListener.OnMediaClick(mediaBean, isVideo);
                        }
                    }
                }
            }
        };
        paperImageView.setOnClickListener(onClickListener);
        lockImageView.setOnClickListener(onClickListener);
        chargingLayout.setOnClickListener(onClickListener);
        callLayout.setOnClickListener(onClickListener);
        collectButton.setOnClickListener(onClickListener);
        shareButton.setOnClickListener(onClickListener);
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    public MediaBean getMediaBean() {
        return mediaBean;
    }

    public OnTikClickListener getOnTikClickListener() {
        return onTikClickListener;
    }

    /**
     * The wrapper is ignored and nothing from it is stored.
     */
    @Override
    public void attach(@NonNull AppConfig2 controlWrapper) {

    }

    /**
     * Only the cover's visibility reacts to player states. STATE_PREPARED leaves the cover as it
     * is, so it stays until STATE_PLAYING hides it. Any state not listed here is ignored.
     */
    @Override
    public void onPlayerStateChanged(int playState) {
        switch (playState) {
            case VideoView.STATE_IDLE:
                Logger.d("STATE_IDLE " + hashCode());
                bodyImageView.setVisibility(VISIBLE);
                break;
            case VideoView.STATE_PREPARED:
                Logger.d("STATE_PREPARED " + hashCode());
                break;
            case VideoView.STATE_PLAYING:
                Logger.d("STATE_PLAYING " + hashCode());
                // Hiding the cover uncovers whatever lies beneath this view.
                bodyImageView.setVisibility(GONE);
                break;
            case VideoView.STATE_PAUSED:
                Logger.d("STATE_PAUSED " + hashCode());
                // Pausing does not bring the cover back; only STATE_IDLE shows it again.
                bodyImageView.setVisibility(GONE);
                break;
            case VideoView.STATE_ERROR:
                // On error only a toast is shown, and the cover keeps whatever visibility the
                // earlier state gave it.
                Logger.d("STATE_ERROR " + hashCode());
                Toast.makeText(getContext(), "播放出错了", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The play-mode, animation and progress callbacks below are left as no-ops.
     */
    @Override
    public void onPlayModeChanged(int playMode) {

    }

    @Override
    public void onAnimationChanged(boolean enableAnimator, Animation enterAnimation) {

    }

    @Override
    public void setProgress(int duration, int position) {

    }

    /**
     * Returns this view itself, so the host adds this overlay as it is.
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * Detects a tap by hand. For example, with a slop of 24 px, a press at (100, 200) and a
     * release at (110, 215) moves 10 and 15 px, both under 24, so performClick runs. A release at
     * (130, 200) moves 30 px on x, so it does not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x, y;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = (int) e.getX();
                touchDownY = (int) e.getY();
                // Returning true for ACTION_DOWN is needed: without it the later events of the
                // gesture, including ACTION_UP, are not delivered here.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                x = (int) e.getX();
                y = (int) e.getY();
                // A release within the touch slop of the press counts as a click
                if (Math.abs(x - touchDownX) < touchSlop && Math.abs(y - touchDownY) < touchSlop) {
                    performClick();
                }
            }
            break;
        }
        // ACTION_UP and every other action, such as a move or cancel, return false.
        return false;
    }

    /**
     * Visibility changes from the host are ignored.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {

    }

    /**
     * mediaBean must not be null, because its tag is read before any check. When the tag string is
     * empty, the tag row is cleared, so no tags of the previous bean stay on screen.
     */
    public void setMediaBean(MediaBean mediaBean) {
        this.mediaBean = mediaBean;
        String tags = mediaBean.getTag();
        // A collect value of exactly 1 means collected. Any other value shows the unselected
        // button and the other label.
        if (null != collectButton) {
            collectButton.setSelected(mediaBean.getCollect() == 1);
            collectTextView.setText(mediaBean.getCollect() == 1 ? "已收藏" : "收藏");
        }
        // INVISIBLE rather than GONE keeps the call entry's space, so the other controls do not
        // shift between video and non-video items.
        callLayout.setVisibility(mediaBean.getMediaType() == MediaType.TYPE.VIDEO ? VISIBLE : INVISIBLE);
        if (null != mediaBean && !TextUtils.isEmpty(tags)) {
            // String.split drops trailing empty pieces: "sea,sky," gives two tags. An empty piece
            // in the middle, as in "a,,b", still becomes a tag of just "#".
            String[] tagStrings = tags.split(",");
            if (null != tagLayout && null != tagStrings && tagStrings.length > 0) {
                // Cleared before adding so tags from the previous bean do not pile up in front of
                // the new ones.
                tagLayout.clear();
                // One LayoutParams object is used for every tag. Its 12 dp right margin sets the
                // gap after each tag.
                LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins(0, 0, ScreenUtils.Companion.dp2px(12.0F), 0);
                // Show at most 6 tags
                for (int i = 0; i < (tagStrings.length > 6 ? 6 : tagStrings.length); i++) {
                    // Inflating with a null parent returns an unattached view. Its own root layout
                    // params are dropped, and the shared params above are used when it is added.
                    AppCompatTextView tagTextView = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(R.layout.item_tag, null, false);
                    tagTextView.setText("#" + tagStrings[i]);
                    tagLayout.addView(tagTextView, layoutParams);
                }
            }
        } else if (null != tagLayout) {
            tagLayout.clear();
        }
    }

    /**
     * May be null; the click listener then drops every tap.
     */
    public void setOnTikClickListener(OnTikClickListener onTikClickListener) {
        this.onTikClickListener = onTikClickListener;
    }

    /**
     * Updates only the collect button and label; the stored MediaBean's collect value is left as
     * it was. A later setMediaBean call with that bean shows the bean's own value again.
     */
    public void setRefresh(boolean isCollect) {
        collectButton.setSelected(isCollect);
        collectTextView.setText(isCollect ? "已收藏" : "收藏");
    }
}
