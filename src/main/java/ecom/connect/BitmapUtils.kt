/*
 * Decodes images from streams or MediaStore ids into square bitmaps of a requested size, and flips
 * bitmaps vertically. Loading first decodes only the bounds and picks a power-of-two sample size
 * from the shorter side. It then decodes again at that sample, center-crops and scales. Each pass
 * calls the stream factory anew and closes whatever stream it returns.
 */
package ecom.connect

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore

import ecom.connect.unitybridge.UnityBridge

import java.io.InputStream

object BitmapUtils {
    fun loadSquaredBitmap(streamFactory: () -> InputStream?, imageSize: Int): Bitmap? {
        val bounds = getBounds(streamFactory)
        val minSizeOriginal = Math.min(bounds.width, bounds.height)
        val sampleSize: Int = maxSampleSizeForImport(minSizeOriginal, imageSize)
        val bitmap = loadBitmap(streamFactory) { this.inSampleSize = sampleSize }
        // A null decode, such as when the factory returns null, yields null instead of a bitmap.
        return bitmap?.let { Bitmap.createScaledBitmap(it.cropToSquare(), imageSize, imageSize, false) }
    }

    fun loadSquaredBitmap(mediaId: Long, imageSize: Int): Bitmap? {
        val streamFactory = getStreamFromMediaId(mediaId)
        return loadSquaredBitmap(streamFactory, imageSize)
    }

    fun getMediaIdFromFilePath(filePath: String): Long? {
        val image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val fields = arrayOf(MediaStore.Images.Media._ID)
        // Matches the DATA column exactly against the path and returns the first row's _id, or
        // null when no row matches.
        return queryFirst(image, fields, MediaStore.Images.Media.DATA + " = ?", arrayOf(filePath), null) { readLong("_id") }
    }

    fun flipYAxis(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val m = Matrix()
        // Scaling y by -1 around the center reverses the row order while keeping the same size.
        m.setScale(1f, -1f, w / 2f, h / 2f)
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, false)
    }

    // Finds the largest power of two that originalSize can be divided by while staying at least maxResolution
    private fun maxSampleSizeForImport(originalSize: Int, maxResolution: Int): Int {
        var f = 1
        // Example: with originalSize 1000 and maxResolution 200, f becomes 2 (400 ≤ 1000), then 4
        // (800 ≤ 1000), and stops at 1600, so the result is 4.
        while (maxResolution * f * 2 <= originalSize) {
            f *= 2
        }
        return f
    }

    private fun Bitmap.cropToSquare(): Bitmap {
        var width = this.width
        var height = this.height
        val x: Int
        val y: Int
        // Example: a 400x300 image keeps its middle 300x300, starting at x 50.
        if (width < height) {
            y = (height - width) / 2
            x = 0
            height = width
        } else {
            x = (width - height) / 2
            y = 0
            width = height
        }
        return Bitmap.createBitmap(this, x, y, width, height)
    }

    private fun loadBitmap(streamFactory: () -> InputStream?, optionsBuilder: BitmapFactory.Options.() -> Unit): Bitmap? =
        BitmapFactory.Options().apply(optionsBuilder)
            .let { loadBitmap(streamFactory, it) }

    private fun loadBitmap(streamFactory: () -> InputStream?, options: BitmapFactory.Options): Bitmap? =
        streamFactory()?.let {
            BitmapFactory.decodeStream(it, null, options).also { _ -> it.close() }
        }

    private fun getStreamFromMediaId(mediaId: Long): () -> InputStream? = {
        UnityBridge.getContentResolver().openInputStream(mediaId.contentUri())
    }

    private fun Long.contentUri(): Uri =
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)

    private fun getBounds(streamFactory: () -> InputStream?): ImageBounds {
        val options = BitmapFactory.Options().apply {
            // With only bounds requested, decoding fills outWidth and outHeight without producing
            // pixels.
            inJustDecodeBounds = true
        }
        loadBitmap(streamFactory, options)
        return ImageBounds(options.outWidth, options.outHeight)
    }
}
