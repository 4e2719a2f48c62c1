package app2.common.utils.download

import androidx.annotation.MainThread

/**
 * AsyncTask delivers these from onProgressUpdate and onPostExecute, on the main thread.
 */
@MainThread
interface DownloadCallback {

    /**
     * Reports the download progress in percent.
     */
    fun onProgress(progress: Int)

    fun onError()

    fun onSuccess()
}
