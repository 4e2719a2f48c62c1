package com.garvolia.wallpaper.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import core.utils.TagLogger

/**
 * Registered by MainApplication for charger connection and screen on/off.
 */
class PowerScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        TagLogger.tag("PowerScreenReceiver").d("action = ${intent?.action}")
    }
}
