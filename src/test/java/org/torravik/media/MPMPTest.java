/*
 * Drives the MPMP video player through the capitalized methods Unity calls, and checks the calls
 * it makes back to Unity along with its state. Under the shadows installed by UnityHost.launch,
 * every medium lasts 8 s and prepares at once. MediaTracksShadowMediaPlayer reports it as 640x360
 * with one video track and two audio tracks. nativeCalls reads and clears the recorded messages,
 * so each assertion sees only what happened since the previous one. Lifecycle events arrive as
 * NativeManagedCallback with the player's id and the event name, which events builds.
 */
package org.torravik.media;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ecom.connect.start.MediaTracksShadowMediaPlayer;
import ecom.connect.unitybridge.ConnectUnityPlayerActivity;
import ecom.connect.start.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MPMPTest {
    private Activity activity;
    private MPMP player;
    private File clip;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.launch();
        clip = new File(activity.getFilesDir(), "clip.mp4");
        // Only the file's existence matters, because the shadow's media info provider answers the
        // same for any source.
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        player = new MPMP(activity);
        player.Initialize();
        // Drops what Initialize sent, so tests start with no recorded calls.
        UnityPlayer.sentMessages.clear();
    }

    /** What the native side handed to Unity, as "Method: text", since the last look. */
    private List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            calls.add(message[1] + ": " + message[2]);
        }
        UnityPlayer.sentMessages.clear();
        return calls;
    }

    private List<String> events(String... names) {
        List<String> events = new ArrayList<>();
        for (String name : names) {
            events.add("NativeManagedCallback: " + player.GetId() + " " + name);
        }
        return events;
    }

    private MediaPlayer mediaPlayer() {
        // The player's private mediaPlayer field is read by reflection to reach its Robolectric
        // shadow.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private void load(String path) {
        player.Load(path);
        // Loading finishes on the main looper, so events are only complete after idling.
        UnityHost.idleMainLooper();
    }

    @Test
    public void aFileLoadsAndPlaysByItself() {
        load("file://" + clip.getPath());
        // The first load also reports TEXTURE_CHANGED, and by default the player starts playing.
        // The duration is 8000 ms reported as 8.0, and a local file counts as fully buffered.
        assertEquals(events("LOAD", "TEXTURE_CHANGED", "LOADED", "PLAY"), nativeCalls());
        assertTrue(player.IsPlaying());
        assertEquals(8.0, player.GetDuration(), 0);
        assertEquals(1.0f, player.GetBufferLevel(), 0);

        player.SetAutoPlay(false);
        load("file://" + clip.getPath());
        // A second load on the same player sends no TEXTURE_CHANGED, and with autoplay off no
        // PLAY; the player stays PREPARED.
        assertEquals(events("LOAD", "LOADED"), nativeCalls());
        assertEquals(MPMP$State.PREPARED, player.getState());
    }

    @Test
    public void aMissingFileIsAnError() {
        load("file:///sdcard/none.mp4");
        // A file that does not exist gives a lone ERROR, without even a LOAD event.
        assertEquals(events("ERROR"), nativeCalls());
        assertEquals(MPMP$State.ERROR, player.getState());
        assertTrue(player.isNotReady());
    }

    @Test
    public void anExpansionZipEntryLoadsAfterAskingForStorage() throws Exception {
        File obb = new File(activity.getFilesDir(), "main.1.ecom.connect.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            byte[] video = {7, 7, 7, 7};
            CRC32 crc = new CRC32();
            crc.update(video);
            ZipEntry entry = new ZipEntry("assets/intro.mp4");
            // A STORED entry must have its size and CRC set before it is written, or
            // ZipOutputStream rejects it.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(video.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(video);
        }
        player.SetOBBPath(obb.getPath());

        // This load succeeds from the expansion file given to SetOBBPath, whose only entry is
        // assets/intro.mp4.
        load("/storage/emulated/0/Android/obb/ecom.connect/intro.mp4");

        assertEquals(events("LOAD", "TEXTURE_CHANGED", "LOADED", "PLAY"), nativeCalls());
        // The permission fragment asks; the user grants it, and the fragment goes.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission request shows up as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(permissions));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        UnityHost.idleMainLooper();
        // The fragment manager's fragment list is read by reflection; it is empty once the grant
        // has been handled.
        assertTrue(ReflectionHelpers.<List<Fragment>>callInstanceMethod(activity.getFragmentManager(), "getFragments").isEmpty());

        load("/data/app/ecom.connect/base.apk!/assets/missing.mp4");
        // An asset path into the APK that does not exist ends in ERROR.
        assertEquals(MPMP$State.ERROR, player.getState());
    }

    @Test
    public void theStorageRequestOutlivesTheActivityBeingRecreated() {
        ActivityController<ConnectUnityPlayerActivity> controller = Robolectric.buildActivity(ConnectUnityPlayerActivity.class).setup();
        // The player is handed a separately built activity, so its permission request is made on
        // an activity the controller can recreate.
        player.SetUnityActivity(controller.get());
        load("/data/app/ecom.connect/base.apk!/assets/missing.mp4");

        Activity recreated = controller.recreate().get();
        UnityHost.idleMainLooper();
        // The request is found on the recreated activity, and a grant answered there still removes
        // the fragment.
        Intent asked = shadowOf(recreated).getNextStartedActivityForResult().intent;
        shadowOf(recreated).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        UnityHost.idleMainLooper();
        assertTrue(ReflectionHelpers.<List<Fragment>>callInstanceMethod(recreated.getFragmentManager(), "getFragments").isEmpty());
    }

    @Test
    public void aContentUriAndAnAssetPathLoad() {
        load("content://media/external/video/media/1");
        assertEquals(events("LOAD", "TEXTURE_CHANGED", "LOADED", "PLAY"), nativeCalls());
        // A bare name loads as an asset; being the second load, it again has no TEXTURE_CHANGED.
        load("intro.mp4");
        assertEquals(events("LOAD", "LOADED", "PLAY"), nativeCalls());
    }

    @Test
    public void pauseStopAndPlayAgain() {
        load("file://" + clip.getPath());
        player.SeekTo(3.2f, false);
        UnityHost.idleMainLooper();
        // Without the second flag, the seek position is in seconds.
        assertEquals(3.2, player.GetCurrentPosition(), 0.001);
        player.SeekTo(0.5f, true);
        UnityHost.idleMainLooper();
        // With the flag, 0.5 is taken as a fraction of the duration: 0.5 × 8 s = 4.0.
        assertEquals(4.0, player.GetCurrentPosition(), 0.001);
        player.SeekTo(20f, false);
        UnityHost.idleMainLooper();
        // A seek past the end stops at the 8 s duration.
        assertEquals(8.0, player.GetCurrentPosition(), 0.001);
        // Discards the messages the seeks sent.
        nativeCalls();

        player.Pause();
        assertTrue(player.IsPaused());
        player.Stop();
        UnityHost.idleMainLooper();
        // Stop rewinds the position to 0.
        assertEquals(0.0, player.GetCurrentPosition(), 0);
        assertTrue(player.IsStopped());
        player.Play();
        assertEquals(events("PAUSE", "STOP", "PLAY"), nativeCalls());
        assertTrue(player.IsPlaying());

        shadowOf(mediaPlayer()).invokeCompletionListener();
        shadowOf(mediaPlayer()).invokeCompletionListener();
        // Two completions in a row produce a single PLAYBACKCOMPLETED event.
        assertEquals(MPMP$State.PLAYBACKCOMPLETED, player.getState());
        player.Play();
        UnityHost.idleMainLooper();
        assertEquals(events("PLAYBACKCOMPLETED", "PLAY"), nativeCalls());
        // Playing again after completion restarts from 0.
        assertEquals(0.0, player.GetCurrentPosition(), 0);
    }

    @Test
    public void volumeBalanceLoopingAndRateReachThePlayer() {
        load("file://" + clip.getPath());
        ShadowMediaPlayer shadow = shadowOf(mediaPlayer());
        player.SetVolume(0.8f);
        player.SetBalance(0.5f);
        // A balance of 0.5 at volume 0.8 halves the left channel to 0.4 and leaves the right at
        // 0.8; GetCurrentVolume still reports 0.8.
        assertEquals(0.4f, shadow.getLeftVolume(), 0.0001);
        assertEquals(0.8f, shadow.getRightVolume(), 0.0001);
        assertEquals(0.8f, player.GetCurrentVolume(), 0);
        player.SetLooping(true);
        assertTrue(mediaPlayer().isLooping());
        player.SetPlaybackRate(1.5f);

        shadow.invokeCompletionListener();
        // With looping on, a completion leaves the player playing.
        assertTrue(player.IsPlaying());
    }

    @Test
    public void theChosenAudioTrackIsSelectedWhenPrepared() {
        // The audio track is chosen before loading and only applied once the medium is prepared.
        player.SetAudioTrack(1);
        load("file://" + clip.getPath());
        assertTrue(player.HasAudioTrack(1));
        assertFalse(player.HasAudioTrack(2));
        // Audio tracks count from 0 among the two the shadow lists, so track 1 is the second one.
        // It sits at index 2 in the full list, after the video track at 0, while 2 does not exist.
        assertEquals(2, ((MediaTracksShadowMediaPlayer) Shadow.extract(mediaPlayer())).selectedTrack);
    }

    @Test
    public void sizeBufferingErrorsAndFramesReachTheNativeSide() {
        load("file://" + clip.getPath());
        assertEquals(events("LOAD", "TEXTURE_CHANGED", "LOADED", "PLAY"), nativeCalls());
        player.onVideoSizeChanged(mediaPlayer(), 640, 360);
        player.UpdateTextureSize();
        player.onBufferingUpdate(mediaPlayer(), 50);
        // A buffering update of 50 percent becomes a level of 0.5.
        assertEquals(0.5f, player.GetBufferLevel(), 0);
        assertEquals(640, player.GetVideoWidth());
        // Draw returns false until a new frame has been reported through onFrameAvailable.
        assertFalse(player.Draw());
        player.onFrameAvailable(null);
        assertTrue(player.Draw());

        List<String> calls = nativeCalls();
        assertEquals("NativeSetVideoSize: " + player.GetId() + " 640x360", calls.get(0));
        assertEquals(events("BUFFERING").get(0), calls.get(1));
        assertTrue(calls.get(2), calls.get(2).startsWith("NativeDraw: " + player.GetId() + " draw 1 "));
        // After the size and buffering messages come two NativeDraw calls, numbered 1 and 2.
        assertTrue(calls.get(3), calls.get(3).startsWith("NativeDraw: " + player.GetId() + " draw 2 "));

        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // A MediaPlayer error becomes an ERROR event and moves the player into the ERROR state.
        assertEquals(events("ERROR"), nativeCalls());
        assertEquals(MPMP$State.ERROR, player.getState());
    }

    @Test
    public void destroyReleasesThePlayer() {
        load("file://" + clip.getPath());
        nativeCalls();
        player.Destroy();
        // Destroy reports STOP and leaves the player not ready.
        assertEquals(events("STOP"), nativeCalls());
        assertTrue(player.isNotReady());
        player.Play();
        assertFalse(player.Draw());
        // After Destroy, Play and Draw send nothing to Unity.
        assertEquals(List.of(), nativeCalls());
    }
}
