/*
 * Glide transformation that center-crops a bitmap: it scales the source uniformly until it covers
 * the target, centers it and draws it into a pooled bitmap, cutting off the overflow. transform
 * delegates to cropBitmap, which builds the matrix and draws through drawBitmapLocked under a lock
 * chosen once from the device model. equals, hashCode and the disk key all come from one fixed ID.
 */
package app.ad.support

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.roundToInt

/**
 * [Transformation] that scales the input image so that at least one of the dimensions of the image
 * is equal to the given dimension and the other dimension is less than or equal to the given
 * dimension. Then crops the larger dimension to match the given dimension.
 *
 */
class LinkBigCropTransformation : BitmapTransformation() {

    /**
     * lock and tryLock succeed immediately and unlock does nothing, so guarded code runs
     * unserialized; newCondition throws UnsupportedOperationException.
     */
    class NoOpLock : Lock {
        override fun lock() {}
        override fun lockInterruptibly() {}
        override fun tryLock(): Boolean {
            return true
        }

        override fun tryLock(time: Long, unit: TimeUnit): Boolean {
            return true
        }

        override fun unlock() {}
        override fun newCondition(): Condition {
            throw UnsupportedOperationException("Should not be called")
        }
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        return cropBitmap(pool, toTransform, outWidth, outHeight)
    }

    /**
     * Every instance equals every other, so Glide treats them as one transformation in its caches.
     */
    override fun equals(other: Any?): Boolean {
        return other is LinkBigCropTransformation
    }

    override fun hashCode(): Int {
        return ID.hashCode()
    }

    /**
     * Changing ID changes this disk cache key, so earlier cached outputs stop being reused.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    companion object {
        private const val ID = "ad.utils.LinkBigCrop"
        private val ID_BYTES: ByteArray = ID.toByteArray(Key.CHARSET)

        private val REAL_LOCK_MODELS: Set<String> = hashSetOf(
            "XT1085", "XT1092", "XT1093", "XT1094", "XT1095", "XT1096", "XT1097", "XT1098",
            "XT1031", "XT1028", "XT937C", "XT1032", "XT1008",
            "XT1033", "XT1035", "XT1034", "XT939G",
            "XT1039", "XT1040", "XT1042", "XT1045",
            "XT1063", "XT1064", "XT1068", "XT1069", "XT1072", "XT1077", "XT1078", "XT1079"
        )

        /**
         * Only devices whose Build.MODEL is in REAL_LOCK_MODELS get a ReentrantLock; all others
         * share the no-op lock.
         */
        private val bitmapLock: Lock =
            if (REAL_LOCK_MODELS.contains(Build.MODEL)) ReentrantLock() else NoOpLock()

        private val paint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

        fun cropBitmap(pool: BitmapPool, inBitmap: Bitmap, width: Int, height: Int): Bitmap {
            val result: Bitmap?

            if (inBitmap.width == width && inBitmap.height == height) {
                return inBitmap
            }
            val scale: Float
            var dx = 0f
            var dy = 0f
            val matrix = Matrix()
            // Compares aspect ratios without division: for a 200x100 source and a 100x100 target,
            // 20000 > 10000, so scale = 100/100 = 1 and dx = (100 - 200) * 0.5 = -50.
            if (inBitmap.width * height > width * inBitmap.height) {
                scale = height.toFloat() / inBitmap.height.toFloat()
                dx = (width - inBitmap.width * scale) * 0.5f
            } else {
                scale = width.toFloat() / inBitmap.width.toFloat()
                dy = (height - inBitmap.height * scale) * 0.5f
            }
            matrix.setScale(scale, scale)
            // Offsets are rounded to whole pixels: -50 + 0.5 = -49.5 rounds to -49, so the result
            // keeps source columns 49 to 148.
            matrix.postTranslate((dx + 0.5f).roundToInt().toFloat(), (dy + 0.5f).roundToInt().toFloat())
            // The output comes from Glide's pool at exactly the target size, in the source's
            // config.
            result = pool.get(width, height, getNonNullConfig(inBitmap))
            // Copies the source's hasAlpha onto the result before drawing.
            TransformationUtils.setAlpha(inBitmap, result)
            drawBitmapLocked(inBitmap, result, matrix)
            return result
        }

        /**
         * Falls back to ARGB_8888 when the bitmap has no config.
         */
        fun getNonNullConfig(bitmap: Bitmap): Bitmap.Config =
            bitmap.config
                ?: Bitmap.Config.ARGB_8888

        fun drawBitmapLocked(inBitmap: Bitmap, result: Bitmap, matrix: Matrix?) {
            // unlock sits in finally, so a ReentrantLock is released even if drawing throws.
            bitmapLock.lock()
            try {
                val canvas = Canvas(result)
                canvas.drawBitmap(inBitmap, matrix, paint)
                releaseCanvas(canvas)
            } finally {
                bitmapLock.unlock()
            }
        }

        fun releaseCanvas(canvas: Canvas) {
            // Detaches the result bitmap from the canvas once drawing is done.
            canvas.setBitmap(null)
        }
    }
}
