package com.zm.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's activities: the newest one is kept for the code that needs an activity.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        context = this
    }

    override fun onResume() {
        super.onResume()
        activity = this
        context = this
    }

    companion object {
        lateinit var activity: BaseActivity
        var context: AppCompatActivity? by WeakRef()
    }
}
