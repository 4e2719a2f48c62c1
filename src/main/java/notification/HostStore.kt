/*
 * Builds, posts and updates a custom-layout notification on different Android versions. In its
 * init block, NotificationBuilder picks one backing builder: the platform Notification.Builder
 * with a NotificationChannel on API 26 and up, or NotificationCompat.Builder below that. Each
 * fluent setter forwards to whichever builder exists. build() registers the channel, builds the
 * Notification and wraps it in a HostStore, which posts it, runs it in a foreground service, or
 * swaps the image in its layout and reposts it. The RemoteViews sit in companion fields shared by
 * every instance, so applyCustomViews must run before their images are set.
 */
package notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.zm.libSettings.R
import utils.ROMUtil

/**
 * The class-level suppression covers deprecated calls below, such as the one-argument
 * NotificationCompat.Builder constructor and Resources.getColor without a theme.
 */
@Suppress("DEPRECATION")
class HostStore(private val builder: NotificationBuilder){
    private val notificationManager: NotificationManager = builder.manager
    /**
     * Starts as the notification that builder.build() produced. Only updateImage replaces it, so
     * later notify and startForeground calls post the most recently rebuilt notification.
     */
    var notification : Notification? = builder.notification
        private set

    private val nativeBuilder = builder.nativeBuilder
    private val compatBuilder = builder.compatBuilder

    /**
     * Shared by all instances. Each applyCustomViews call overwrites these fields with new
     * RemoteViews, whichever builder made the call, and updateImage then reads them.
     */
    companion object {
        var bigViews : RemoteViews? = null
        var contentViews : RemoteViews? = null
        var collapsedViews : RemoteViews? = null
    }

    fun notify(id: Int) = notificationManager.notify(id, notification)

    fun startForeground(service: Service, id: Int) = service.startForeground(id, notification)

    /**
     * Passing true also removes the notification when the service leaves the foreground state.
     */
    fun stopForeground(service: Service) = service.stopForeground(true)

    fun updateImage(id: Int, img: Bitmap) {
        // Recreates the views and reattaches them to the builder before the bitmap is set, so each
        // update starts from a fresh layout with only this image applied.
        builder.applyCustomViews()
        when {
            // The thresholds match applyCustomViews: API 26 and up sets both views on the native
            // builder, API 24–25 uses the compat builder with an optional big view, and older
            // versions use a single collapsed view.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                bigViews?.setImageViewBitmap(R.id.iv_img, img)
                contentViews?.setImageViewBitmap(R.id.iv_img, img)
                notification = nativeBuilder?.build()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                // Vivo ROMs get no expanded view
                if(bigViews != null && !ROMUtil.isVivo())
                    // On Vivo, applyCustomViews does not recreate bigViews, so the big view is
                    // skipped here even if an earlier call left one set.
                    bigViews?.setImageViewBitmap(R.id.iv_img, img)
                contentViews?.setImageViewBitmap(R.id.iv_img, img)
                notification = compatBuilder?.build()
            }
            else -> {
                collapsedViews?.setImageViewBitmap(R.id.iv_img, img)
                notification = compatBuilder?.build()
            }
        }
        // Reposting under the same id replaces the notification already shown.
        notificationManager.notify(id, notification)
    }

    /**
     * Exactly one of nativeBuilder and compatBuilder is non-null, chosen by SDK level in init.
     * Every setter tests the same level, so its safe call reaches the real builder. Each setter
     * returns this for chaining.
     */
    class NotificationBuilder(
        private val context: Context,
        val manager: NotificationManager,
        private val channelId: String,
        channelName: String,
        smallIcon: Int
    ) {
        var notification: Notification? = null
        private var channel: NotificationChannel? = null
        var nativeBuilder: Notification.Builder? = null
        var compatBuilder: NotificationCompat.Builder? = null

        init {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    // Created with default importance but registered with the manager only in
                    // build().
                    channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                    nativeBuilder = createNativeBuilder(context, channelId)
                    nativeBuilder?.setSmallIcon(smallIcon)
                }
                else -> {
                    compatBuilder = createCompatBuilder(context)
                    compatBuilder?.setSmallIcon(smallIcon)
                }
            }
        }

        private fun createCompatBuilder(context: Context): NotificationCompat.Builder =
            NotificationCompat.Builder(context)

        /**
         * The two-argument constructor exists only from API 26. Its single caller is the O branch
         * of init.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private fun createNativeBuilder(
            context: Context,
            channelId: String
        ): Notification.Builder = Notification.Builder(context, channelId)

        /**
         * Inflates new RemoteViews from the same layout for each slot that this API level uses,
         * stores them in the companion fields and attaches them to the active builder. Without
         * this call, the notification has no custom layout.
         */
        fun applyCustomViews() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                HostStore.bigViews = RemoteViews(context.packageName, R.layout.layout_notification)
                HostStore.contentViews = RemoteViews(context.packageName, R.layout.layout_notification)
                nativeBuilder?.setCustomBigContentView(HostStore.bigViews)
                nativeBuilder?.setCustomContentView(HostStore.contentViews)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Vivo ROMs get no expanded view
                if(!ROMUtil.isVivo()) {
                    HostStore.bigViews = RemoteViews(context.packageName, R.layout.layout_notification)
                    compatBuilder?.setCustomBigContentView(HostStore.bigViews)
                }
                HostStore.contentViews = RemoteViews(context.packageName, R.layout.layout_notification)
                compatBuilder?.setCustomContentView(HostStore.contentViews)
            } else {
                HostStore.collapsedViews = RemoteViews(context.packageName, R.layout.layout_notification)
                compatBuilder?.setContent(HostStore.collapsedViews)
            }
        }

        fun setAutoCancel(autoCancel: Boolean): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setAutoCancel(autoCancel)
                else -> compatBuilder?.setAutoCancel(autoCancel)
            }
            return this
        }

        fun setCategoryService(): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setCategory(Notification.CATEGORY_SERVICE)
                else -> compatBuilder?.setCategory(Notification.CATEGORY_SERVICE)
            }
            return this
        }

        fun setColor(): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setColor(context.resources.getColor(R.color.colorPrimary))
                else -> compatBuilder?.setColor(context.resources.getColor(R.color.colorPrimary))
            }
            return this
        }

        /**
         * Call this in the chain before build() so that the first notification already carries the
         * custom views.
         */
        fun applyViews(): NotificationBuilder {
            applyCustomViews()
            return this
        }

        fun setContentIntent(intent: PendingIntent): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setContentIntent(intent)
                else -> compatBuilder?.setContentIntent(intent)
            }
            return this
        }

        fun setContentText(text: CharSequence): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setContentText(text)
                else -> compatBuilder?.setContentText(text)
            }
            return this
        }

        fun setContentTitle(title: CharSequence): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setContentTitle(title)
                else -> compatBuilder?.setContentTitle(title)
            }
            return this
        }

        /**
         * Only MIUI gets the large icon. On other ROMs the bitmap is ignored and the chain
         * continues unchanged.
         */
        fun setLargeIcon(icon: Bitmap): NotificationBuilder {
            if(ROMUtil.isMiui()) {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setLargeIcon(icon)
                    else -> compatBuilder?.setLargeIcon(icon)
                }
            }
            return this
        }

        fun setOngoing(ongoing: Boolean): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setOngoing(ongoing)
                else -> compatBuilder?.setOngoing(ongoing)
            }
            return this
        }

        fun setOnlyAlertOnce(onlyAlertOnce: Boolean): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setOnlyAlertOnce(onlyAlertOnce)
                else -> compatBuilder?.setOnlyAlertOnce(onlyAlertOnce)
            }
            return this
        }

        fun setPriority(priority: Int): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setPriority(priority)
                else -> compatBuilder?.setPriority(priority)
            }
            return this
        }

        /**
         * Arguments pass straight through. For example, (100, 40, false) shows a bar 40 percent
         * full; with indeterminate set to true, max and progress are not used for the bar.
         */
        fun setProgress(max: Int, progress: Int, indeterminate: Boolean): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setProgress(max, progress, indeterminate)
                else -> compatBuilder?.setProgress(max, progress, indeterminate)
            }
            return this
        }

        fun setTicker(tickerText: CharSequence): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setTicker(tickerText)
                else -> compatBuilder?.setTicker(tickerText)
            }
            return this
        }

        /**
         * On API 26 and up this applies the platform MediaStyle; below that it applies a compat
         * BigPictureStyle with no picture set.
         */
        fun setMediaStyle(): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setStyle(Notification.MediaStyle())
                else -> compatBuilder?.setStyle(NotificationCompat.BigPictureStyle())
            }
            return this
        }

        fun setWhen(time: Long): NotificationBuilder {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> nativeBuilder?.setWhen(time)
                else -> compatBuilder?.setWhen(time)
            }
            return this
        }

        /**
         * On API 26 and up the channel is registered before building, because a notification on
         * those levels names a channel that must exist. Registering the same channelId again on
         * later builds is harmless. Each call returns a new HostStore that reads the stored
         * notification.
         */
        fun build(): HostStore {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    channel?.let { manager.createNotificationChannel(it) }
                    notification = nativeBuilder?.build()
                }
                else -> notification = compatBuilder?.build()
            }
            return HostStore(this)
        }
    }
}
