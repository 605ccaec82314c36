/*
 * Fills the contact and media content providers through the host's content resolver. It then
 * checks what ContactsPlugin and GalleryPlugin return to Unity as parsed protobuf payloads:
 * contacts with normalized phone numbers, contact photos, gallery buckets, image ids, file paths,
 * and images that are squared, scaled and flipped. Test images are PNG files written to the app's
 * files directory with a known colour layout. This lets pixel positions in the results be checked
 * against where they came from.
 */
package ecom.connect.plugins;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import ecom.connect.BitmapUtils;
import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidContact;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidContacts;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidGalleryBucket;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidGalleryBuckets;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AndroidImage;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.Int64List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ContactsAndGalleryTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        UnityHost.launch();
        resolver = UnityBridge.getContentResolver();
    }

    /**
     * The arguments alternate column name and value, and every value is stored as its string form.
     * An odd count runs past the end of the array. The new row id is read from the last segment of
     * the URI that the insert returns.
     */
    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    /** A width x height PNG: green on its top quarter, below that red on the left half, blue on the right. */
    private String image(String name, int width, int height) throws Exception {
        // For a 40 x 20 image, rows 0 to 4 are green (y < 5). Below them, columns 0 to 19 are red
        // and 20 to 39 are blue.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, y < height / 4 ? Color.GREEN : x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(UnityBridge.getContext().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private int pixel(AndroidImage image, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // Expects the pixels as raw ARGB_8888 buffer bytes, 4 per pixel, row after row. Any other
        // length or order makes the rebuilt bitmap wrong.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image.getPixels().toByteArray()));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void contactsWithANameComeWithTheirNormalizedNumbers() throws Exception {
        long ada = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ada");
        // A contact without a display name; the result must leave it out.
        insert(ContactsContract.Contacts.CONTENT_URI, "photo_file", "nameless.png");
        long bob = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Bob");
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", ada, "data1", "+49 (151) 234-567");
        // An e-mail address stored as a number is not a phone number, so it is dropped.
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", ada, "data1", "ada@example.org");
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", ada, "data1", "0151.987");
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", bob, "data1", "112");

        AndroidContacts contacts = AndroidContacts.parseFrom(
                UnityHost.awaitResult(new ContactsPlugin().getContacts()).getPayload());

        // Two contacts, because the nameless one is skipped. They come back in insertion order.
        assertEquals(2, contacts.getContactsCount());
        AndroidContact first = contacts.getContacts(0);
        assertEquals(ada, first.getAndroidContactId());
        assertEquals("Ada", first.getLocalName());
        // Separators are stripped: +49 (151) 234-567 becomes +49151234567 and 0151.987 becomes
        // 0151987. The e-mail address gives no entry.
        assertEquals(java.util.Arrays.asList("+49151234567", "0151987"), first.getPhoneNumberList());
        assertEquals("Bob", contacts.getContacts(1).getLocalName());
        // Three digits is enough to count as a phone number.
        assertEquals(java.util.Arrays.asList("112"), contacts.getContacts(1).getPhoneNumberList());
    }

    @Test
    public void aContactPhotoComesBackSquared() throws Exception {
        // A 40 x 20 photo, asked for at size 10.
        long ada = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ada", "photo_file", image("ada.png", 40, 20));

        AndroidImage photo = AndroidImage.parseFrom(
                UnityHost.awaitResult(new ContactsPlugin().getContactPhoto(ada, 10)).getPayload());

        assertEquals(10, photo.getWidth());
        assertEquals(10, photo.getHeight());
        // 400 bytes, that is 10 x 10 pixels at 4 bytes each.
        assertEquals(400, photo.getPixels().size());
    }

    @Test
    public void bucketsHoldTheirImagesNewestFirst() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long old = insert(images, "_data", image("old.png", 8, 8), "bucket_id", "cam", "bucket_display_name", "Camera", "mime_type", "image/png", "date_modified", 100);
        long newest = insert(images, "_data", image("new.png", 8, 8), "bucket_id", "cam", "bucket_display_name", "Camera", "mime_type", "image/jpeg", "date_modified", 300);
        // A GIF in the cam bucket. The bucket count of 2 and the id list below show that it is not
        // counted, even though it is the newest entry.
        insert(images, "_data", "clip.gif", "bucket_id", "cam", "bucket_display_name", "Camera", "mime_type", "image/gif", "date_modified", 500);
        // A bucket holding only a GIF, so it does not appear among the buckets at all.
        insert(images, "_data", "anim.gif", "bucket_id", "gifs", "bucket_display_name", "Gifs", "mime_type", "image/gif", "date_modified", 200);
        long shot = insert(images, "_data", image("shot.png", 8, 8), "bucket_id", "shots", "bucket_display_name", "Screenshots", "mime_type", "image/png", "date_modified", 50);
        GalleryPlugin gallery = new GalleryPlugin();

        AndroidGalleryBuckets buckets = AndroidGalleryBuckets.parseFrom(
                UnityHost.awaitResult(gallery.getAndroidGalleryBuckets()).getPayload());
        // Two buckets: cam and Screenshots. The Gifs bucket has no non-GIF image, so it is left
        // out.
        assertEquals(2, buckets.getBucketsCount());
        assertEquals(AndroidGalleryBucket.newBuilder().setBucketId("cam").setBucketName("Camera")
                .setNumImages(2).setFirstImageId(newest).build(), buckets.getBuckets(0));
        // Screenshots comes second; its only image is dated 50, older than cam's newest at 300.
        assertEquals("Screenshots", buckets.getBuckets(1).getBucketName());
        assertEquals(shot, buckets.getBuckets(1).getFirstImageId());

        Int64List ids = Int64List.parseFrom(UnityHost.awaitResult(gallery.getImageMediaIdsInBucket("cam")).getPayload());
        // Ids come newest first: 300 before 100.
        assertEquals(java.util.Arrays.asList(newest, old), ids.getValuesList());

        String path = gallery.getFilePathFromMediaId(old);
        assertEquals(new File(UnityBridge.getContext().getFilesDir(), "old.png").getPath(), path);
        // An id with no row gives null rather than an error.
        assertNull(gallery.getFilePathFromMediaId(999));
        // The reverse lookup turns the stored path back into the same media id.
        assertEquals(Long.valueOf(old), BitmapUtils.INSTANCE.getMediaIdFromFilePath(path));
    }

    @Test
    public void anImageIsCentreCroppedScaledAndFlipped() throws Exception {
        // 40 x 20, so the centre square is columns 10 to 29 of the source.
        long id = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", image("wide.png", 40, 20),
                "bucket_id", "cam", "mime_type", "image/png", "date_modified", 1);

        AndroidImage image = AndroidImage.parseFrom(
                UnityHost.awaitResult(new GalleryPlugin().getSquaredImageFromMediaId(id, 20)).getPayload());

        assertEquals(20, image.getWidth());
        assertEquals(20, image.getHeight());
        // The middle 20 x 20 of the image, upside down: red on the left half, blue on the right,
        // green at the bottom.
        assertEquals(Color.RED, pixel(image, 5, 0));
        // Crop column 15 is source column 25, which is on the blue side. Crop column 5 is source
        // column 15, which is red.
        assertEquals(Color.BLUE, pixel(image, 15, 0));
        // The bottom row after the flip is source row 0, one of the five green rows.
        assertEquals(Color.GREEN, pixel(image, 5, 19));
    }

    @Test
    public void size96AsksForTheMicroThumbnail() throws Exception {
        long id = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", image("big.png", 300, 200),
                "bucket_id", "cam", "mime_type", "image/png", "date_modified", 1);

        AndroidImage image = AndroidImage.parseFrom(
                UnityHost.awaitResult(new GalleryPlugin().getSquaredImageFromMediaId(id, 96)).getPayload());

        // The system's thumbnail keeps the aspect ratio, where every other size is squared.
        assertEquals(100, image.getWidth());
        // 300 x 200 scaled by one third gives 100 x 66.67, cut down to 66.
        assertEquals(66, image.getHeight());
    }
}
