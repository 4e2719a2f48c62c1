/*
 * Downloads one file from a configured URL through the system DownloadManager into external public
 * storage, and reports progress and the result to an optional listener. Callers configure it with
 * the chained setters, at least setContext and setUrl, and then call start. start enqueues the
 * request and keeps the returned id. When the context is an Activity, start also registers a
 * completion receiver and a content observer. Each provider change re-queries that id's row to
 * compute progress. The matching completion broadcast unregisters both and hands the downloaded
 * file's Uri to the listener.
 */
package app.wallpaper.core.common.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class DomainUpdater {

    /**
     * Observed with notifyForDescendants set to true, so a change to any download row triggers
     * updateProgress, not only a change to this one.
     */
    public final static Uri DOWNLOADS_URI = Uri.parse("content://downloads/all_downloads");
    private String url = "";

    /**
     * Value returned by enqueue; the progress query and the completion broadcast are both matched
     * against it.
     */
    private long downloadId;
    private Context context;
    /**
     * Assigned only in start, so updateProgress depends on start having run.
     */
    private DownloadManager downloadManager;
    private DownloadListener listener = null;
    /**
     * Stays null when the context is not an Activity; in that case the receiver that would
     * unregister it is not registered either.
     */
    private DownloadObserver downloadObserver;
    private String fileName = "test";
    private String folder = "";

    /**
     * Bare instance; every setter returns this so configuration can be chained before start.
     */
    public static DomainUpdater  create() {
        return new DomainUpdater();
    }

    public class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            updateProgress();
        }
    }

    /**
     * onProgress receives whole percentages from updateProgress; onDownloaded receives the Uri
     * looked up when the completion broadcast arrives.
     */
    public interface DownloadListener{
        void onProgress(int progress);
        void onDownloaded(Uri uri);
        void onFinished();
    }

    /**
     * Reads this download's row (status, reason, title, total and downloaded bytes) and turns the
     * byte counts into a percentage for the listener.
     */
    private void updateProgress() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            String description = cursor.getString(titleIndex);
            int size = cursor.getInt(sizeIndex);
            int down = cursor.getInt(downIndex);
            reason = cursor.getInt(reason);
            String content = description + "\n";
            content += "Downloaded " + down + " / " + size;

            // Integer percentage (in long, so large files do not overflow), e.g. 512 of 2048 bytes gives 25;
            // none while the size is unknown (-1 or 0).
            if (null != listener && size > 0) {
                listener.onProgress((int) (down * 100L / size));
            }

            // remove deletes the failed download and any partial file from the manager.
            if (status == DownloadManager.STATUS_FAILED) {
                downloadManager.remove(downloadId);
            }
        }
        // The cursor is closed whether or not it contained a row.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Requires setContext and setUrl first: the URL is parsed here and the context supplies the
     * DownloadManager.
     */
    public void start() {

        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // For example, folder "Download" and the default fileName save to Download/xdbz/test in
        // external public storage. The folder must be a standard directory (Android 10 refuses
        // others), so xdbz goes into the file's path.
        request.setDestinationInExternalPublicDir(folder, "xdbz/" + fileName);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI); // mobile data or Wi-Fi
        // enqueue returns at once; the system performs the transfer and reports back through the
        // broadcast and the provider changes.
        downloadId = downloadManager.enqueue(request);
        BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to -1 when the extra is absent; broadcasts for other downloads fail
                // the id check and are ignored.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (reference == downloadId) {
                    // This download is over: the receiver and the observer go, and with them the activity they hold.
                    DomainUpdater.this.context.unregisterReceiver(this);
                    DomainUpdater.this.context.getContentResolver().unregisterContentObserver(downloadObserver);
                    // DownloadManager returns null here when the download did not succeed, so
                    // listeners may receive null.
                    Uri uri = downloadManager.getUriForDownloadedFile(reference);
                    if (null != listener) {
                        listener.onDownloaded(uri);
                    }
                }
            }
        };

        // Without an Activity the download still runs, but no progress or completion callbacks are
        // wired up.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.registerReceiver(downloadCompleteReceiver, filter);


            // The observer is built with no Handler, so its callbacks are not posted through a
            // looper.
            downloadObserver = new DownloadObserver(null);
            activity.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, downloadObserver);
        }

    }

    /**
     * The context is held until completion, because start and the receiver both use it.
     */
    public DomainUpdater setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * set fileName, the file is saved as folder+"/xdbz/"+fileName in the external public storage
     * @param fileName
     * @return
     */
    public DomainUpdater setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }



    /**
     * Optional; each callback site checks for null first.
     */
    public DomainUpdater setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Passed as the directory type to setDestinationInExternalPublicDir.
     */
    public DomainUpdater setFolder(String folder) {
        this.folder = folder;
        return this;
    }


    public DomainUpdater setUrl(String url) {
        this.url = url;
        return this;
    }
}
