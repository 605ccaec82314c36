/*
 * Exposes MediaStore image queries to the Unity bridge: it lists image buckets with their image
 * count and newest image, lists the image ids in one bucket, resolves an id to a file path and
 * loads a square bitmap for an id. The listing and bitmap calls wrap their work in async and
 * return its Long result, while the path lookup runs directly. Ids from the listing calls are the
 * inputs the path and bitmap calls take.
 */
package ecom.connect.plugins

import android.content.ContentUris
import android.graphics.Bitmap
import android.provider.MediaStore
import ecom.connect.BitmapUtils
import ecom.connect.ToAndroidImage
import ecom.connect.async
import ecom.connect.query
import ecom.connect.queryFirst
import ecom.connect.unitybridge.PluginBase
import ecom.connect.unitybridge.UnityBridge
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidGalleryBucket
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidGalleryBuckets
import ecom.connect.unitybridge.protobuf.NativePluginMessages.Int64List

class GalleryPlugin : PluginBase() {
    fun getAndroidGalleryBuckets(): Long = async {
        val builder = AndroidGalleryBuckets.newBuilder()

        // The projection text goes into the SQL select, so Distinct removes duplicate bucket ids
        // across all images; no mime filter applies at this stage.
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.query(
            arrayOf("Distinct bucket_id")
        ) {
            val bucketId = readString("bucket_id")
            if (bucketId != null) {
                // One further query per bucket, limited to four image mime types and sorted newest
                // first, so the row read is the most recently modified image; a null result is
                // skipped below.
                val bucket = queryFirst(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf("_id", "bucket_display_name"),
                    whereClause = "bucket_id = ? and mime_type in ('image/jpeg', 'image/jpg', 'image/png', 'image/bmp')",
                    whereArgs = arrayOf(bucketId),
                    sortClause = "date_modified desc"
                ) {
                    val numImages = queryCount()
                    val imageMediaId = readLong("_id")
                    val bucketName = readString("bucket_display_name")

                    AndroidGalleryBucket.newBuilder()
                        .setBucketId(bucketId)
                        .setBucketName(bucketName)
                        .setNumImages(numImages)
                        .setFirstImageId(imageMediaId)
                }

                if (bucket !== null) {
                    builder.addBuckets(bucket)
                }
            }
        }

        builder.build()
    }

    /**
     * Uses the same filter and order as the bucket listing, so the first id here matches that
     * bucket's FirstImageId.
     */
    fun getImageMediaIdsInBucket(bucketId: String): Long = async {
        val resultBuilder = Int64List.newBuilder()
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.query(
            arrayOf("_id"),
            selection = "bucket_id = ? and mime_type in  ('image/jpeg', 'image/jpg', 'image/png', 'image/bmp')",
            arg = arrayOf(bucketId),
            orderBy = "date_modified desc"
        ) {
            val id = readLong("_id")
            resultBuilder.addValues(id)
        }
        resultBuilder.build()
    }

    fun getFilePathFromMediaId(mediaId: Long): String? {
        return queryFirst(contentUri(mediaId), arrayOf(MediaStore.Images.Media.DATA)) {
            readString("_data")
        }
    }

    fun getSquaredImageFromMediaId(
        mediaId: Long,
        maxResolution: Int
    ): Long = async {
        // A request for 96 uses the stored MediaStore micro thumbnail, which is 96 by 96; any
        // other size is decoded through BitmapUtils.
        val bitmap = when (maxResolution) {
            96 -> getThumbnail(mediaId, MediaStore.Images.Thumbnails.MICRO_KIND)
            else -> BitmapUtils.loadSquaredBitmap(mediaId, maxResolution)
        }
        bitmap.ToAndroidImage()
    }

    private fun getThumbnail(mediaId: Long, kind: Int): Bitmap? {
        return MediaStore.Images.Thumbnails.getThumbnail(
            UnityBridge.getContentResolver(),
            mediaId,
            kind,
            null
        )
    }

    private fun contentUri(mediaId: Long) = ContentUris.withAppendedId(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        mediaId
    )
}
