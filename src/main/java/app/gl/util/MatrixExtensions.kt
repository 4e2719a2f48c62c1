package app.gl.util

import android.opengl.Matrix

/**
 * Scales in place and returns the same array for chaining. The defaults of 1 leave an axis
 * unchanged.
 */
fun FloatArray.scale(x: Float = 1f, y: Float = 1f, z: Float = 1f): FloatArray {
    checkMatrix(this)
    Matrix.scaleM(this, 0, x, y, z)
    return this
}

inline fun FloatArray.scaleX(scale: Float): FloatArray = scale(x = scale)
inline fun FloatArray.scaleY(scale: Float): FloatArray = scale(y = scale)
inline fun FloatArray.scaleZ(scale: Float): FloatArray = scale(z = scale)

/**
 * Translates in place at offset 0. On an identity matrix, translate(x = 2f) sets element 12 to 2.
 */
fun FloatArray.translate(x: Float = 0f, y: Float = 0f, z: Float = 0f): FloatArray {
    checkMatrix(this)
    Matrix.translateM(this, 0, x, y, z)
    return this
}

inline fun FloatArray.translateX(translation: Float): FloatArray = translate(x = translation)
inline fun FloatArray.translateY(translation: Float): FloatArray = translate(y = translation)
inline fun FloatArray.translateZ(translation: Float): FloatArray = translate(z = translation)

/**
 * Makes this matrix the identity matrix.
 *
 * @return The given matrix, after it has beeen cleared.
 */
fun FloatArray.makeIdentity(): FloatArray {
    checkMatrix(this)
    Matrix.setIdentityM(this, 0)
    return this
}

/**
 * Clears this matrix.
 *
 * @return The given matrix, after it has been cleared.
 */
inline fun FloatArray.clear(): FloatArray = makeIdentity()

/**
 * Every helper here needs a 4x4 matrix of exactly 16 floats. Any other size throws before the
 * Matrix call.
 */
private fun checkMatrix(matrix: FloatArray) {
    if (matrix.size != 16) throw RuntimeException("Need a 16 values matrix.")
}
