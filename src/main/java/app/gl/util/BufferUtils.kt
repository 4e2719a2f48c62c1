package app.gl.util

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/* -------------------------------------------------------------------------- *
 * Factories for buffers.
 * -------------------------------------------------------------------------- */

/**
 * Converts the given float values to a [FloatBuffer].
 */
inline fun floatBufferOf(vararg elements: Float) = elements.toFloatBuffer()

/**
 * Creates a direct byte buffer using native byte order, and puts this byte array in it. The used size is then the size of
 * this byte array (no extra allocated space) and the [ByteBuffer.position] is positioned at the start of the buffer.
 */
inline fun ByteArray.toByteBuffer(): ByteBuffer = ByteBuffer.allocateDirect(this.size)
        .order(ByteOrder.nativeOrder())
        .put(this)
        .apply { flip() }

/**
 * Allocates size times 4 bytes, so 3 floats take 12 bytes and give a capacity of 3. Direct memory
 * in native byte order lets native code such as OpenGL read the floats as they are.
 */
inline fun FloatArray.toFloatBuffer(): FloatBuffer {
    // flip sets the limit to the element count and the position to 0, so readers start at the
    // first value.
    return ByteBuffer.allocateDirect(size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(this)
            .apply { flip() }
}

/**
 * Creates a direct float buffer using native byte order. The limit is set to its capacity.
 */
inline fun allocateFloatBuffer(size: Int) = ByteBuffer.allocateDirect(size * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply { limit(capacity()) }

/**
 * Converts the given byte values to a [ByteBuffer].
 */
inline fun byteBufferOf(vararg elements: Byte) = elements.toByteBuffer()

/**
 * Creates a direct byte buffer using native byte order. The limit is set to its capacity.
 */
inline fun allocateByteBuffer(size: Int) = ByteBuffer.allocateDirect(size)
        .order(ByteOrder.nativeOrder())
        .apply { limit(capacity()) }
