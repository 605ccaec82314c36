/*
 * Creates a GL texture name and uploads a bitmap into it as level 0 of a 2D texture, with each GL
 * call wrapped by gl for error logging.
 */
package ecom.connect

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.IntBuffer

object TextureUtils {

    private fun createTexture(): Int {
        return gl {
            val idBuf = IntBuffer.allocate(1)
            GLES20.glGenTextures(1, idBuf)
            idBuf[0]
        }
    }

    fun loadToTexture(bitmap: Bitmap, tex: Int) {
        gl {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            // Leaves tex bound to GL_TEXTURE_2D afterwards.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }
    }

    fun fromBitmap(bitmap: Bitmap): Int? {
        val tex = createTexture()
        log("created texture ${tex}")
        loadToTexture(bitmap, tex)
        return tex
    }

}
