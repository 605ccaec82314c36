/*
 * Drives CameraPlugin against a launched host activity whose camera app can be installed, removed
 * or made to answer. Each capture test starts a capture, reads the output URI from the intent
 * started for a result, then simulates the answer with UnityHost.answerCamera. It then checks the
 * last message sent to Unity. Setup must run onInitialize and then idle the main looper before any
 * capture is started.
 */
package ecom.connect.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.MessageWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    private Activity activity;
    /**
     * A single plug-in instance per test, never added to the activity, so it reaches the activity
     * only as its context.
     */
    private final CameraPlugin camera = new CameraPlugin();

    @Before
    public void setUp() {
        activity = UnityHost.launch();
        camera.onInitialize();
        // Lets work posted during initialization run before the tests start captures.
        UnityHost.idleMainLooper();
    }

    private MessageWrapper lastUnityMessage() throws Exception {
        // Decodes only the newest message, so earlier messages in the list do not affect the
        // checks.
        return UnityHost.decode(UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
    }

    @Test
    public void aPhotoTakenComesBackWithItsPath() throws Exception {
        camera.dispatchTakeImageIntent();
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is handed to the camera app through a content URI under the ecom.connect.share
        // authority, not as a plain file.
        assertEquals("ecom.connect.share", output.getAuthority());
        File photo = new File(output.getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));

        UnityHost.answerCamera(activity, true);

        MessageWrapper message = lastUnityMessage();
        assertTrue(message.getPhoto().getSuccess());
        assertEquals(photo.getAbsolutePath(), message.getPhoto().getFilePath());
        // The simulated camera writes the capture action name into the output file, which proves
        // the plug-in reported the same file the camera wrote.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, new String(Files.readAllBytes(photo.toPath())));
    }

    @Test
    public void aCancelledVideoDeletesItsFileAndSaysSo() throws Exception {
        camera.dispatchTakeVideoIntent();
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        File video = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getParentFile());
        // The video file already exists before the camera answers; the plug-in creates it when it
        // starts the capture.
        assertTrue(video.exists());

        UnityHost.answerCamera(activity, false);

        // On cancel, the empty output file is deleted as well as the error being reported.
        assertFalse(video.exists());
        MessageWrapper message = lastUnityMessage();
        assertFalse(message.getVideo().getSuccess());
        assertEquals("No video has been captured", message.getVideo().getErrorMessage());
    }

    @Test
    public void withoutACameraAppNothingIsSent() {
        UnityHost.installCameraApp(false);
        camera.dispatchTakeImageIntent();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Without a camera app, nothing is started and Unity gets no message at all, not even an
        // error.
        assertEquals(0, UnityPlayer.sentMessages.size());
    }

    @Test
    public void withoutAWritableFolderUnityGetsTheError() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        for (File file : dcim.listFiles()) {
            file.delete();
        }
        // The folder must be empty before it can be deleted and replaced with the link.
        assertTrue(dcim.delete());
        // Robolectric makes the folder again on each look-up; a folder no file can be made in
        // stands in for the missing one.
        Files.createSymbolicLink(dcim.toPath(), new File("/proc").toPath());
        camera.dispatchTakeImageIntent();
        // If the output file cannot be created, no capture is started, and Unity gets a photo
        // error instead.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals("Error: Could not create output file for Photo", lastUnityMessage().getPhoto().getErrorMessage());
    }

    @Test
    public void publishingBroadcastsTheMediaScan() {
        camera.publishContentToGallery("/sdcard/DCIM/a.jpg");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The path is sent as a file URI in a media-scanner broadcast on the application.
        assertEquals(Uri.parse("file:///sdcard/DCIM/a.jpg"), scan.getData());
    }
}
