/*
 * Converts a possibly null bitmap into an AndroidImage message holding its vertically flipped raw
 * pixels and its size.
 */
package ecom.connect

import android.graphics.Bitmap

import com.google.protobuf.ByteString

import ecom.connect.unitybridge.protobuf.NativePluginMessages

import java.nio.ByteBuffer

fun Bitmap?.ToAndroidImage(): NativePluginMessages.AndroidImage {
    var builder = NativePluginMessages.AndroidImage.newBuilder()
    // A null bitmap yields a message with every field left at its default.
    if (this != null) {
        val updatedBitmap: Bitmap = BitmapUtils.flipYAxis(this)
        val byteBuffer = ByteBuffer.allocate(updatedBitmap.byteCount)
        updatedBitmap.copyPixelsToBuffer(byteBuffer)
        builder = builder
            .setWidth(updatedBitmap.width)
            .setHeight(updatedBitmap.height)
            .setPixels(ByteString.copyFrom(byteBuffer.array()))
    }
    return builder.build()
}
