/*
 * Holds an image's pixel width and height as read by a bounds-only decode.
 */
package ecom.connect

data class ImageBounds(
    val width: Int,
    val height: Int
)
