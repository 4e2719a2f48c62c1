/*
 * Keeps process-wide, in-memory media lists (downloads, recent, history, likes) and the page
 * numbers for likes and history. getInstance lazily creates one shared instance. getLikes and
 * getHistory fill themselves from all stored MediaBean records, filtered by isLike or isHistory,
 * whenever their list is null or empty. downloads and recent only hold whatever the setters store.
 * Callers receive the stored list objects themselves, so a change one caller makes is seen by all
 * the others.
 */
package app.wallpaper.core.common.util;

import com.zm.module.wallpaper.data.MediaBean;

import java.util.ArrayList;
import java.util.List;

import persistence.orm.Records;

/**
 * 媒体列表与分页状态的内存缓存
 */
public class MediaCache {

    /**
     * Creation in getInstance is unsynchronized, so two threads calling it concurrently could each
     * construct an instance.
     */
    public static MediaCache instance;

    private int likePage = 0;

    private int historyPage = 0;
    /**
     * These lists are public and can be reassigned directly, bypassing the setters.
     */
    public List<MediaBean> downloads = new ArrayList<>();
    public List<MediaBean> recent = new ArrayList<>();


    public List<MediaBean> history = new ArrayList<>();
    public List<MediaBean> likes = new ArrayList<>();


    public static MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    /**
     * An empty list counts as not loaded. For example, with no liked records, every call re-reads
     * all records and returns a new empty list.
     */
    public List<MediaBean> getLikes() {
        if (likes == null || likes.size() <= 0) {
            List<MediaBean> source = Records.findAll(MediaBean.class);
            likes = new ArrayList<>();
            for (MediaBean mediaBean : source) {
                if (mediaBean.isLike()) {
                    likes.add(mediaBean);
                }
            }
        }
        return likes;
    }

    public int getLikePage() {
        return likePage;
    }

    public List<MediaBean> getDownloads() {
        return downloads;
    }

    /**
     * Storing null or an empty list makes the next getHistory reload from the stored records.
     */
    public void setHistory(List<MediaBean> list) {
        history = list;
    }

    public void setHistoryPage(int historyPage) {
        this.historyPage = historyPage;
    }

    public void setRecent(List<MediaBean> recent) {
        this.recent = recent;
    }

    public void setLikes(List<MediaBean> list) {
        this.likes = list;
    }

    public void setLikePage(int page) {
        this.likePage = page;
    }

    public void setDownloads(List<MediaBean> list) {
        downloads = list;
    }

    public List<MediaBean> getRecent() {
        return recent;
    }

    public int getHistoryPage() {
        return historyPage;
    }

    /**
     * Loads the same way as getLikes, filtering on isHistory instead of isLike.
     */
    public List<MediaBean> getHistory() {
        if (history == null || history.size() <= 0) {
            List<MediaBean> source = Records.findAll(MediaBean.class);
            history = new ArrayList<>();
            for (MediaBean mediaBean : source) {
                if (mediaBean.isHistory()) {
                    history.add(mediaBean);
                }
            }
        }
        return history;
    }





}
