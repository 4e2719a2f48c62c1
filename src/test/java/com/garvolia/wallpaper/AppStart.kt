package com.garvolia.wallpaper

import android.app.Application
import android.os.Looper
import android.view.View
import backend.BackendServer
import livedata.IsHwLiveData
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers for the app start: the backend replacement, and waiting for the channel answer. */
object AppStart {

    /** Starts the backend on [dataJson] (the shipped data set when null) and points the app at it. */
    fun startBackend(dataJson: String? = null): BackendServer {
        val backend = if (dataJson == null) BackendServer() else BackendServer(dataJson)
        System.setProperty("app.baseUrl", backend.baseUrl())
        return backend
    }

    fun stopBackend(backend: BackendServer) {
        backend.stop()
        System.setProperty("app.baseUrl", "http://127.0.0.1:9/")
    }

    /** Taps the view [id] of the dialog on top. */
    fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [result] gives a value (work on other threads posts to it). */
    fun <T> await(result: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            Thread.sleep(10)
        }
        return assertNotNull("nothing came", result()).let { result()!! }
    }

    /**
     * ARouter keeps the context of the process's first Application (it is started once per
     * process); each Robolectric test has an Application of its own, so it is handed over here.
     */
    fun bindRouter(app: Application) {
        Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext")
            .apply { isAccessible = true }.set(null, app)
    }

    /** Waits until MainApplication has posted [expected] as the channel. */
    fun awaitChannel(expected: Boolean) = await { IsHwLiveData.value?.takeIf { it == expected } }
}
