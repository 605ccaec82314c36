/*
 * Exercises three small plug-ins on the activity that UnityHost.launch sets up. Preferences read
 * back what was written. A toast asked for on a worker thread appears once the main looper runs.
 * The microphone's start and stop calls answer asynchronously, and UnityHost.awaitResult picks up
 * their AsyncResult from the messages sent to Unity.
 */
package ecom.connect.plugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    @Before
    public void setUp() {
        // launch also clears UnityPlayer.sentMessages, which awaitResult scans, so a result left
        // over from an earlier test cannot match a new call id.
        UnityHost.launch();
    }

    @Test
    public void preferencesGiveBackWhatWasWrittenAndEmptyForTheRest() {
        AndroidPreferencesPlugin preferences = new AndroidPreferencesPlugin();
        preferences.writeValue("name", "Ada");
        assertEquals("Ada", preferences.readValue("name"));
        // A second, fresh instance asks for a key nobody wrote, and it reads as the empty string
        // rather than null.
        assertEquals("", new AndroidPreferencesPlugin().readValue("never written"));
    }

    @Test
    public void aToastFromAnotherThreadShows() throws Exception {
        Thread caller = new Thread(() -> new ToastPlugin().showToast("Saved"));
        caller.start();
        caller.join();
        // The toast is posted to the main looper from the other thread, so it is only shown once
        // the looper is idled here.
        UnityHost.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingComesBackWithItsFileAndSeconds() throws Exception {
        MicrophonePlugin microphone = new MicrophonePlugin();
        // An empty exception string in the AsyncResult means the call succeeded.
        assertEquals("", UnityHost.awaitResult(microphone.startRecording("ignored")).getException());
        NativePluginMessages.AsyncResult stopped = UnityHost.awaitResult(microphone.stopRecording());

        NativePluginMessages.AudioRecording recording = NativePluginMessages.AudioRecording.parseFrom(stopped.getPayload());
        File file = new File(recording.getFilepath());
        assertEquals(UnityBridge.getContext().getCacheDir(), file.getParentFile());
        assertTrue(file.getName().startsWith("audio_recording_"));
        // Start and stop run back to back, so the recording lasts under a second and its whole
        // seconds are 0.
        assertEquals(0, recording.getDurationInSeconds());
    }

    @Test
    public void stoppingWithoutARecordingFailsAndRecordingStillWorksAfter() throws Exception {
        MicrophonePlugin microphone = new MicrophonePlugin();
        // Stopping before any start fails, and the failure's text begins with the exception's
        // class name.
        assertTrue(UnityHost.awaitResult(microphone.stopRecording()).getException()
                .startsWith("java.lang.NullPointerException"));
        UnityHost.awaitResult(microphone.startRecording("ignored"));
        // The failed stop leaves the plug-in able to record and stop normally afterwards.
        assertTrue(UnityHost.awaitResult(microphone.stopRecording()).getException().isEmpty());
    }
}
