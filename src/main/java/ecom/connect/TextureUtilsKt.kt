/*
 * Wraps GL work with logging: a missing EGL context is only logged, and the block still runs.
 */
@file:JvmName("TextureUtilsKt")

package ecom.connect

import android.opengl.EGL14
import android.opengl.GLES20

internal fun <T> gl(action: () -> T): T {
    if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
        log("no GL context")
    }
    val result = action()
    // glGetError returns one queued error per call, and codes not listed here are not logged.
    when (GLES20.glGetError()) {
        GLES20.GL_INVALID_ENUM      -> log("GL_INVALID_ENUM")
        GLES20.GL_INVALID_VALUE     -> log("GL_INVALID_VALUE")
        GLES20.GL_INVALID_OPERATION -> log("GL_INVALID_OPERATION")
        GLES20.GL_OUT_OF_MEMORY     -> log("GL_OUT_OF_MEMORY")
    }
    return result
}
