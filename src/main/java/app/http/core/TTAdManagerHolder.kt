/*
 * Holds process-wide state shared with HostRewriteInterceptor: the application context, the
 * preload flag, the pending DomainUpdater and the read-write lock.
 */
package app.http.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import java.util.concurrent.locks.ReentrantReadWriteLock
import okhttp3.Interceptor

class TTAdManagerHolder {
    companion object CoreState {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        var preloadStarted: Boolean = false

        var preloadTask: DomainUpdater? = null

        val lock = ReentrantReadWriteLock()

        fun initialize(context: Context, interceptors: List<Interceptor>) {
            this.context = context.applicationContext
            val task = DomainUpdater(interceptors)
            // The task starts on the shared thread pool and is also kept in preloadTask, which the
            // interceptor may run on a request thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task)
            preloadTask = task
        }
    }
}
