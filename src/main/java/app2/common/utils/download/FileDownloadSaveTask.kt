/*
 * Downloads a URL over HttpURLConnection on a background thread and writes the response body into
 * a file, reporting percent progress and a final success or failure through a DownloadCallback.
 * doInBackground reads in 8 KB chunks and publishes progress. It returns a Boolean that
 * onPostExecute passes to notifyResult on the main thread.
 */
package app2.common.utils.download

import android.os.AsyncTask
import android.util.Log
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class FileDownloadSaveTask(var url: String, var file: File, var callback: DownloadCallback) : AsyncTask<Void, Int, Boolean>() {


    fun notifyResult(isSuccess: Boolean) {
        if (isSuccess) {
            callback.onSuccess()
        } else {
            callback.onError()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Falls back to 50 if the published value is null.
        callback.onProgress(values[0] ?: 50)
    }

    override fun doInBackground(vararg args: Void?): Boolean {
        var connection: HttpURLConnection? = null
        return try {

            val startTime = System.currentTimeMillis()
            Log.d("FileDownloadSaveTask", "doInBackground: 建立连接开始下载---> $url")

            val downURL = URL(url)
            connection = downURL.openConnection() as HttpURLConnection
            val input = connection.inputStream
            val size = connection.contentLength

            val buffer = ByteArray(8192)
            Log.d("FileDownloadSaveTask", "doInBackground: size---> $size")
            var offset = 0
            val output = FileOutputStream(file)
            try {
                // A negative content length means the size is unknown, so the loop reads until end
                // of stream; otherwise it stops once offset reaches size.
                while (size < 0 || offset < size) {
                    // Caps each read at the bytes still expected, e.g. size 10000 and offset 8192
                    // gives 1808.
                    val toRead = if (size < 0) buffer.size else minOf(buffer.size, size - offset)
                    val bytes = input.read(buffer, 0, toRead)
                    if (bytes < 0) {
                        if (size < 0) break
                        // The stream ended before the announced content length was read
                        throw EOFException("Unexpected end of stream")
                    }
                    output.write(buffer, 0, bytes)
                    offset += bytes
                    if (size > 0) {
                        // Percent of bytes received so far, e.g. 4096 of 8192 gives 50; skipped
                        // when the size is zero or unknown.
                        publishProgress(((offset.toFloat() / size) * 100).toInt())
                    }

                }
                output.flush()
            } finally {
                output.close()
                input.close()
            }
            Log.d("FileDownloadSaveTask", "doInBackground: 写入完毕 close, 耗时" + (System.currentTimeMillis() - startTime).toFloat() / 1000 + "s")

            true
        } catch (e: Exception) {
            Log.e("FileDownloadSaveTask", "下载文件出错: $e")
            false
        } finally {
            // Runs on both success and failure.
            connection?.disconnect()
        }
    }


    override fun onPostExecute(result: Boolean?) {
        notifyResult(result ?: false)
    }


}
