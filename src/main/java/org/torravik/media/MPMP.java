/*
 * Wraps an Android MediaPlayer so native code can render its video into an OpenGL texture, with
 * each instance registered on the native side under an integer id at construction. The expected
 * order is to construct with an Activity, then call Initialize, which builds a SurfaceTexture on a
 * native texture name and attaches the listeners, then Load, which sets the data source and starts
 * asynchronous preparation; onPrepared records duration and tracks and may start playback. The
 * state field tracks the MediaPlayer lifecycle and gates most calls through isNotReady. Draw and
 * the MediaPlayer callbacks share frameAvailable, bufferLevel and the video size under the
 * instance monitor, and load, play, pause, stop, completion, buffering and error changes are sent
 * to native code through NativeManagedCallback.
 */
package org.torravik.media;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MPMP implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    //---------------------------------------------------------
    // Fields
    //---------------------------------------------------------

    private static MPMP instance;
    /**
     * Pre-incremented by GenerateId, so the first id handed out is 1 and each later call yields
     * the next.
     */
    private static int idCounter = 0;
    private static Object lock = new Object();

    static {
        // Runs in the class initializer, so the native methods below are bound before any instance
        // exists.
        System.loadLibrary("MPMP");
    }


    /**
     * Passed with every native call; stays 0 when the no-argument constructor is used.
     */
    private int mediaPlayerId;
    /**
     * Raised by onFrameAvailable and by Stop, cleared by Draw after it latches a frame; every
     * access is under the instance lock.
     */
    private boolean frameAvailable = false;
    /**
     * Sixteen floats (a 4x4 matrix) filled by getTransformMatrix; when no new frame arrived, Draw
     * passes the previous contents again.
     */
    private float[] transformMatrix = new float[16];

    //balance is between: { -1.0f => 1.0f }
    private float balance = 0.0f;

    private float volume = 1.0f;
    /**
     * Per-channel gains derived from balance in SetVolume, each capped at 1.0 before being
     * multiplied by volume.
     */
    private float leftVolume = 0.0f;
    private float rightVolume = 0.0f;

    private double currentPosition = 0.0;
    /**
     * Milliseconds from MediaPlayer.getDuration; 0 until onPrepared and again after Reset, which
     * makes GetCurrentPosition return 0 and clamps every seek to 0. currentPosition above holds
     * seconds.
     */
    private double duration = 0;
    private boolean looping = false;

    /**
     * Last path given to Load, which onError loads again after a server-died error during
     * playback.
     */
    private String filePath = "TEST";
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Fraction from 0.0 to 1.0: set to 0 by Load, set to 1 in onPrepared, then overwritten by
     * buffering percentages.
     */
    private float bufferLevel = 0.0f;

    /**
     * Makes Initialize a one-time step per instance.
     */
    private boolean initialized = false;

    private MediaPlayer mediaPlayer = null;
    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;
    /**
     * GL texture name supplied by native code; the SurfaceTexture streams frames into it.
     */
    private int surfaceTextureId = 0;
    private Activity activity = null;
    /**
     * Zip archive that Load opens for paths containing /Android/obb or /base.apk; it must already
     * be set when such a path is loaded.
     */
    private String obbPath;

    private MPMP$State state = MPMP$State.IDLE;

    /**
     * When true, onPrepared calls Play right after reporting LOADED.
     */
    private boolean autoPlay = true;

    /**
     * Ordinal among audio tracks only (0 for the first audio track), not a raw MediaPlayer track
     * index; defaults to 0.
     */
    private int audioTrack;

    private int audioTrackCount = 0;

    /**
     * Audio ordinal to raw MediaPlayer track index, rebuilt in each onPrepared.
     */
    private Map audioTrackMap = new HashMap();

    private int videoTrackCount = 0;

    /**
     * Video ordinal to raw MediaPlayer track index, built the same way as the audio map.
     */
    private Map videoTrackMap = new HashMap();

    /**
     * Leaves mediaPlayer null and the id at 0, so guarded methods such as Play, Draw and the
     * getters return without touching a player.
     */
    public MPMP() {
        Log.i("MPMP", "NEW.mpMediaPlayer");
    }

    /**
     * Allocates a fresh id and MediaPlayer, then hands this object to native code under that id so
     * native draws and callbacks refer to the same player.
     */
    public MPMP(Activity activity) {
        Log.i("MPMP", "NEW.mpMediaPlayer with Activity");
        this.activity = activity;
        mediaPlayerId = GenerateId();
        mediaPlayer = new MediaPlayer();
        NativeNewMediaPlayer(mediaPlayerId,this);
    }

    public static int GenerateId() {
        return ++idCounter;
    }

    /**
     * Acts only while a MediaPlayer exists, so a second call does nothing. Stop runs first (it
     * reports STOP only when the player was ready), then Release sets END, then the surface and
     * SurfaceTexture are released.
     */
    public void Destroy(){
        Log.i("MPMP", "Destroy");
        if (mediaPlayer != null) {
            Log.i("MPMP", "Destroy.BEGIN");
            Stop();
            Release();
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            // With the reference cleared, isNotReady is true for every later call.
            mediaPlayer = null;

            if (surface != null){
                surface.release();
                surface = null;
            }

            if (surfaceTexture != null){
                surfaceTexture.release();
                surfaceTexture = null;
            }

            Log.i("MPMP", "Destroy.END");
        }
    }

    /**
     * Returns true only when a new frame was latched into the texture; with no new frame it still
     * calls NativeDraw with the previous transform and returns false. Does nothing while
     * isNotReady is true.
     */
    public boolean Draw() {
        if (!isNotReady()) {
            synchronized(this) {
              if (frameAvailable) {
                // Reads and clears any pending GL error flag before the texture update.
                GLES20.glGetError();
                // Latches the newest decoded frame into surfaceTextureId; updateTexImage must run
                // on the thread whose GL context owns that texture.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                // Cleared under the same lock that onFrameAvailable takes, so a frame signalled
                // while this block runs sets the flag afterward and the next Draw picks it up.
                frameAvailable = false;
                NativeDraw(mediaPlayerId,transformMatrix);
                return true;
              } else {
                NativeDraw(mediaPlayerId,transformMatrix);
              }
            }
          }
          return false;
    }

    public float GetBufferLevel() {
        Log.i("MPMP", "GetBufferLevel");
        // Read under the lock because buffering and prepare callbacks write it.
        synchronized(this) {
            return bufferLevel;
        }
    }

    /**
     * Returns seconds: the player's millisecond position divided by 1000, so 12500 ms gives 12.5.
     * While duration is 0 or negative it reports 0 without querying the player.
     */
    public double GetCurrentPosition() {
        if (!isNotReady()) {
            if (duration <= 0){
                currentPosition = 0;
            } else {
                currentPosition = mediaPlayer.getCurrentPosition() / 1000.0;
            }
            return currentPosition;
        }
        return 0;
    }

    public float GetCurrentVolume() {
        // Returns the stored master volume, not the balanced per-channel gains.
        return isNotReady() ? 0 : volume;
    }

    public double GetDuration(){
        // Converts stored milliseconds to seconds, e.g. 90000 gives 90.0. It is not gated by
        // isNotReady, so it returns 0 after Reset and before preparation.
        return duration / 1000.0;
    }

    public String GetFilePath() {
        return filePath;
    }

    public int GetId() {
        int id = mediaPlayerId;
        return id;
    }

    public int GetVideoHeight() {
        // The size comes from onVideoSizeChanged and is not cleared on Reset, so readiness decides
        // whether it is shown.
        if (isNotReady()) {
            return 0;
        }
        return videoHeight;
    }

    public int GetVideoWidth() {
        if (isNotReady()) {
            return 0;
        }
        return videoWidth;
    }

    public boolean HasAudioTrack(int audioTrack) {
        Log.i("MPMP", String.format("HasAudioTrack:%d", audioTrack));
        synchronized(this) {
            // Takes an ordinal among audio tracks: with tracks [video, audio, audio], ordinals 0
            // and 1 exist. It answers from the last onPrepared, so it is false before the first
            // preparation.
            return audioTrackMap.containsKey(audioTrack);
        }
    }

    /**
     * Runs once and needs the MediaPlayer created by the Activity constructor; it must precede
     * Load. Native code sets up GL objects and supplies a texture name, the SurfaceTexture wraps
     * it, and the MediaPlayer is reset to IDLE, routed to STREAM_MUSIC and pointed at a Surface
     * over that texture before the listeners are attached.
     */
    public void Initialize() {
        if (!initialized) {
            Log.i("MPMP", "Initialize");
            NativeInitGLComponents(mediaPlayerId);
            surfaceTextureId = NativeGetSurfaceTexture(mediaPlayerId);
            Log.i("MPMP", String.format("m_iSurfaceTextureID: %d", surfaceTextureId));

            surfaceTexture = new SurfaceTexture(surfaceTextureId);
            surfaceTexture.setOnFrameAvailableListener(this);

            synchronized(this) {
                // onFrameAvailable can fire from now on, so the flag is cleared under the lock.
                frameAvailable = false;
            }

            Reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // This local shadows the surface field, which therefore stays null and is skipped by
            // Destroy.
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);

            initialized = true;
        }
    }

    public boolean IsInitialized() {
        return initialized;
    }

    public boolean IsLoading() {
        return state == MPMP$State.PREPARING;
    }

    public boolean IsPaused() {
        return state == MPMP$State.PAUSED;
    }

    public boolean IsPlaying() {
        return state == MPMP$State.STARTED;
    }

    public boolean IsStopped() {
        // True for every state except STARTED and PAUSED, including IDLE, PREPARING, PREPARED,
        // PLAYBACKCOMPLETED and ERROR.
        return state == MPMP$State.STOPPED || (state != MPMP$State.STARTED && state != MPMP$State.PAUSED);
    }

    /**
     * Resets the player and picks a data source from the form of the path, then reports LOAD and
     * calls PrepareAsync. Any failure sets ERROR, reports ERROR and returns before preparation. A
     * file URI is opened through a file descriptor. A path containing /Android/obb or /base.apk is
     * read as an entry under assets/ in the zip at obbPath. Any other URI with a scheme goes to
     * the MediaPlayer with the Activity as Context, and a path without a scheme is opened from the
     * app's assets.
     */
    public void Load(String path) {
        Log.i("MPMP", "Load: " + path);
        // Saved before anything can fail, so onError can reload the same path.
        filePath = new String(path);
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        Log.i("MPMP", "scheme: " + scheme);
        Log.i("MPMP", "isOBB:" + (path.contains("/storage/emulated/0/Android/obb")));
        // Returns the MediaPlayer to its idle state, which setDataSource requires, and discards
        // the previous source and timing.
        Reset();
        try {

            if ("file".equals(scheme)){
                path = uri.getPath();
                path = path.replace("/jar:file:", "");
                path = path.replace("file://", "");
                File file = new File(path);
                if (!file.exists()) {
                    Log.e("MPMP", "Error: file don't exists! : " + path);
                    state = MPMP$State.ERROR;
                    NativeManagedCallback(mediaPlayerId,MPMP$Events.ERROR.getValue());
                    return;
                }
                FileInputStream fis = new FileInputStream(file);
                FileDescriptor fd = fis.getFD();
                mediaPlayer.setDataSource(fd);
                // setDataSource with a FileDescriptor lets the caller close it once the call
                // returns, so the stream is closed right away.
                fis.close();
            }  // Si fichier APK ou OBB :
            else if (path.contains("/Android/obb") || path.contains("/base.apk")) {

                Log.i("MPMP", "OBB");

                // From API 23, storage permissions are granted at runtime. The checks here only
                // log, and a missing write grant adds a PermissionFragment that asks for it;
                // loading goes on without waiting for the answer.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Check permissions
                    try {
                        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            Log.i("MPMP", "Manifest.permission.READ_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED");
                        } else {
                            Log.i("MPMP", "Manifest.permission.READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED");
                        }
                        if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            Log.i("MPMP", "Manifest.permission.WRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED");
                        } else {
                            Log.i("MPMP", "Manifest.permission.WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED");
                            FragmentManager fragmentManager = activity.getFragmentManager();
                            PermissionFragment fragment = new PermissionFragment(this, fragmentManager);
                            FragmentTransaction transcation = fragmentManager.beginTransaction();
                            // Container id 0 adds the fragment without a view; it is there only to
                            // run the permission request.
                            transcation.add(0, fragment);
                            transcation.commit();
                        }
                    } catch (Exception ex) {
                        Log.w("[NoodlePermissionGranter]", String.format("Unable to request permission: %s", ex.getMessage()));
                        state = MPMP$State.ERROR;
                        NativeManagedCallback(mediaPlayerId,MPMP$Events.ERROR.getValue());
                        return;
                    }
                }


                // Obtention du ZIP
                try {
                    // Récupération du nom du fichier
                    String fileName = Uri.decode(path.substring(path.lastIndexOf('/') + 1, path.length()));
                    Log.i("MPMP", "fileName: " + fileName);
                    // Récupération du fichier
                    ZipResourceFile apkExpansionFile = new ZipResourceFile(obbPath);
                    Log.i("MPMP", obbPath + " " + fileName);
                    // The entry name is assets/ plus the URL-decoded last path segment, so a path
                    // ending in /Android/obb/clip%20one.mp4 looks up assets/clip one.mp4.
                    AssetFileDescriptor afd = apkExpansionFile.getAssetFileDescriptor("assets/" + fileName);
                    // Writes every archive entry name to the log at error level.
                    ZipResourceFile.ZipEntryRO[] list = apkExpansionFile.getAllEntries();
                    for (int stremObb = 0; stremObb<list.length; stremObb++) {
                        Log.e("MPMP", list[stremObb].mFileName);
                    }
                    // Basculement de l'adresse du Stream APK dans MediaPlayer.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (IOException e) {
                    Log.e("MPMP", "ERROR: " + e.getMessage());
                    state = MPMP$State.ERROR;
                    NativeManagedCallback(mediaPlayerId,MPMP$Events.ERROR.getValue());
                    return;
                }


            } else {
                // A URI whose scheme is not file, such as http or content, is resolved by the
                // MediaPlayer with the Activity as Context.
                if (scheme!=null) {
                    Log.i("MPMP", "setDataSource with scheme!=null:" + scheme);
                    mediaPlayer.setDataSource(activity,uri);
                } else {
                    Log.i("MPMP", "setDataSource with NO scheme: " + path);
                    // No scheme means a path inside the app's assets; openFd works only for assets
                    // stored uncompressed.
                    AssetFileDescriptor afd = activity.getAssets().openFd(path);
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }

            }
        } catch (IOException e) {
            Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + path);
            e.printStackTrace();
            state = MPMP$State.ERROR;
            NativeManagedCallback(mediaPlayerId,MPMP$Events.ERROR.getValue());
            return;

        } catch (Exception e) {
            Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + path);
            e.printStackTrace();
            state = MPMP$State.ERROR;
            NativeManagedCallback(mediaPlayerId,MPMP$Events.ERROR.getValue());
            return;
        }
        // Reached only after a data source was set; PrepareAsync then moves the state to
        // PREPARING.
        bufferLevel = 0.0f;
        NativeManagedCallback(mediaPlayerId,MPMP$Events.LOAD.getValue());
        PrepareAsync();
    }

    /**
     * Implemented in the MPMP native library; each method takes the id that was passed to
     * NativeNewMediaPlayer.
     */
    public native void NativeDestroyMediaPlayer(int mediaPlayerId);
    public native void NativeDraw(int mediaPlayerId,float[] transformMatrix);
    public native int NativeGetSurfaceTexture(int mediaPlayerId);
    public native void NativeInitGLComponents(int mediaPlayerId);
    /**
     * The event argument is a value from MPMP$Events.getValue.
     */
    public native void NativeManagedCallback(int mediaPlayerId,int event);
    public native void NativeNewMediaPlayer(int mediaPlayerId,MPMP mediaPlayerInstance);
    public native void NativeSetVideoSize(int mediaPlayerId,int VideoWidth,int VideoHeight);

    public void Pause() {

        Log.i("MPMP", "Pause");
        // When the player is not ready, nothing happens. An IllegalStateException is logged and
        // leaves both the state and the native side unchanged.
        if (!isNotReady()) {
            try {
                mediaPlayer.pause();
                state = MPMP$State.PAUSED;
                NativeManagedCallback(mediaPlayerId, MPMP$Events.PAUSE.getValue());
            } catch(IllegalStateException ex) {
                Log.i("MPMP", "Pause.ERROR." + ex.getMessage());
            }
        }
    }

    public void Play() {
        Log.i("MPMP", "Play");
        // Stop in this class only pauses, so from STOPPED the player is first put through stop()
        // and prepared again synchronously, then rewound. From PLAYBACKCOMPLETED it is rewound. In
        // every other ready state it is started directly. STARTED and the PLAY event follow only
        // if no exception was thrown.
        if (!isNotReady()) {
            try {
                if (state == MPMP$State.STOPPED){
                    Log.i("MPMP", "Play.Prepare");
                    mediaPlayer.stop();
                    mediaPlayer.prepare();
                    state = MPMP$State.PREPARED;
                    SeekTo(0, false);
                    mediaPlayer.start();
                } else if (state == MPMP$State.PLAYBACKCOMPLETED){
                    SeekTo(0, false);
                    mediaPlayer.start();
                } else {
                    mediaPlayer.start();
                }
                state = MPMP$State.STARTED;
                NativeManagedCallback(mediaPlayerId, MPMP$Events.PLAY.getValue());
            } catch(IllegalStateException ex) {
                Log.i("MPMP", "Play.ERROR." + ex.getMessage());
            } catch(IOException ex) {
                Log.i("MPMP", "Play.ERROR." + ex.getMessage());
            }
            Log.i("MPMP", "Play.END");
        }
    }

    public void PrepareAsync() {
        Log.i("MPMP", "PrepareAsync");
        // Set before the call, so IsLoading is true at once; onPrepared or onError moves the state
        // on.
        state = MPMP$State.PREPARING;
        mediaPlayer.prepareAsync();
    }

    public void Release() {
        Log.i("MPMP", "Release");
        // A released MediaPlayer cannot be used again; END makes isNotReady true.
        mediaPlayer.release();
        state = MPMP$State.END;
    }

    public void Reset() {
        Log.i("MPMP", "Reset");
        // Clears timing only; the video size, buffer level and track maps keep their values.
        mediaPlayer.reset();
        state = MPMP$State.IDLE;
        duration = 0;
        currentPosition = 0;
    }

    public void SeekTo(float value, boolean normalizedValue) {
        Log.i("MPMP", "SeekTo: "+value);
        // Both modes end in milliseconds. A normalized value is clamped to 0..1 and scaled by
        // duration, so 0.25 of 200000 ms seeks to 50000. Otherwise value is seconds, converted and
        // clamped to 0..duration, so 12.5 seeks to 12500 and -3 seeks to 0.
        if (!isNotReady()) {
            if (normalizedValue) {
                float clamedSeekTime = Math.max(0.0f, Math.min(1.0f, value));
                mediaPlayer.seekTo((int)Math.floor(clamedSeekTime * (float)duration));
            } else {
                float clamedSeekTime = Math.max(0.0f, Math.min((float)duration, value * 1000.0f));
                mediaPlayer.seekTo((int)Math.floor(clamedSeekTime));
            }
            // After a seek from a completed state the state becomes PAUSED, so Play starts at the
            // new position instead of rewinding to 0.
            if (state == MPMP$State.PLAYBACKCOMPLETED) {
                state = MPMP$State.PAUSED;
            }
            Log.i("MPMP", "SeekTo.END");
        }
    }

    public void SetAudioTrack(int audioTrack) {
        Log.i("MPMP", String.format("SetAudioTrack:%d", audioTrack));
        // Only stored; it takes effect at the next onPrepared, that is, after a Load.
        this.audioTrack = audioTrack;
    }

    public void SetAutoPlay(boolean autoPlay) {
        Log.i("MPMP", "SetAutoPlay: " + autoPlay);
        this.autoPlay = autoPlay;
    }

    public void SetBalance(float balance) {
        this.balance = balance;
        // Reapplies the current volume so the new balance takes effect at once.
        SetVolume(volume);
    }

    public void SetLooping(boolean looping) {
        // Also stored, because onPrepared applies it again after each preparation.
        this.looping = looping;
        mediaPlayer.setLooping(looping);
    }

    //--Important : call before Load
    public void SetOBBPath(String obbPath) {
        Log.i("MPMP", "SetOBBPath: " + obbPath);
        this.obbPath = obbPath;
    }


    public void SetPlaybackRate(float rate){
        Log.i("MPMP", "SetPlaybackRate");
        // PlaybackParams needs API 23, so on older versions the rate is ignored. The new
        // PlaybackParams carries only the speed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams pbp = new PlaybackParams();
            pbp.setSpeed(rate);
            mediaPlayer.setPlaybackParams(pbp);
        }
    }

    /**
     * Set the Unity Activity Accessor
     *
     */
    public void SetUnityActivity(Activity activity) {
        Log.i("MPMP", "SetUnityActivity");
        this.activity = activity;
    }

    //volume between 0.0 and 1.0
    public void SetVolume(float value) {
        // The stored volume changes even in ERROR, where the player is not touched.
        volume = value;
        if (state != MPMP$State.ERROR) {
            // Balance from -1 to 1 lowers one side only: balance 0.5 gives left 0.5 and right
            // min(1, 1.5) = 1.0, so volume 0.8 sends 0.4 left and 0.8 right.
            leftVolume = Math.min(1.0f, 1.0f - balance);
            rightVolume = Math.min(1.0f, 1.0f + balance);
            mediaPlayer.setVolume(volume * leftVolume, volume * rightVolume);
        }
    }

    public void Stop() {
        Log.i("MPMP", "Stop");
        // Pauses and rewinds instead of calling MediaPlayer.stop, so the player stays prepared and
        // Play handles the STOPPED case. Raising frameAvailable makes the next Draw latch a frame.
        if (!isNotReady()) {
            Log.i("MPMP", "Stop2");
            synchronized(this) {
                frameAvailable = true;
            }
            try {
                mediaPlayer.pause();
                this.SeekTo(0, true);
                state = MPMP$State.STOPPED;
                NativeManagedCallback(mediaPlayerId, MPMP$Events.STOP.getValue());
            } catch(IllegalStateException ex) {
                 Log.i("MPMP", "Stop.ERROR." + ex.getMessage());
            }

        }
    }

    public void UpdateTextureSize() {
      if (!isNotReady()) {
          // Reads the size straight from the MediaPlayer, not from the fields that
          // onVideoSizeChanged keeps.
          NativeSetVideoSize(mediaPlayerId, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
      }
    }


    public MPMP$State getState() {
        return state;
    }

    public boolean isNotReady() {
        // True with no player or in IDLE, INITIALIZED, ERROR or END. PREPARING, PREPARED, STARTED,
        // PAUSED, STOPPED and PLAYBACKCOMPLETED all count as ready.
        if (mediaPlayer == null || state == MPMP$State.IDLE || state == MPMP$State.INITIALIZED || state == MPMP$State.ERROR || state == MPMP$State.END) {
            return true;
        } else {
            return false;
        }
    }

    /* Videoplayer interface implementation */

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        synchronized(this) {
          // A percentage becomes a fraction, so 45 gives 0.45. Updates during PREPARING are
          // dropped, so the 0 set by Load stays until onPrepared sets 1.0.
          if (state != MPMP$State.PREPARING) {
            bufferLevel = percent / 100.0f;
            NativeManagedCallback(mediaPlayerId, MPMP$Events.BUFFERING.getValue());
          }
        }
    }

    /**
     * PLAYBACKCOMPLETED is reported once per completion. A repeated call, a call in ERROR, or a
     * call while looping returns without a state change or a report. The event is sent after
     * leaving the lock.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("MPMP", "onCompletion:");
        synchronized(this) {
          if (state == MPMP$State.PLAYBACKCOMPLETED) {
             return;
          } else if (state == MPMP$State.ERROR) {
              return;
          } else {
              if (looping) {
                   // Looping is handled by the MediaPlayer
                   return;
              }
              state = MPMP$State.PLAYBACKCOMPLETED;
          }
        }
        NativeManagedCallback(mediaPlayerId, MPMP$Events.PLAYBACKCOMPLETED.getValue());
        Log.i("MPMP", "onCompletion.END");
    }

    /**
     * The switches only log; in the general path the state ends as ERROR, ERROR is reported and
     * false is returned, which makes MediaPlayer call onCompletion as well, where ERROR returns
     * early. A server-died error while STARTED instead calls Load again on the saved path and
     * returns without reporting ERROR from here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MPMP", "onError:" + what);
        Log.e("MPMP", "extra:" + extra);
        Log.e("MPMP", "ID:" + mediaPlayerId);
        synchronized(this) {

            switch(what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
                    // Restart player
                    if (state == MPMP$State.STARTED){
                        state = MPMP$State.ERROR;
                        Load(GetFilePath());
                        return false;
                    }
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.d("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
               case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
                default:
                    state = MPMP$State.ERROR;
                    break;
            }

            switch(extra) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.d("Streaming Media", "MEDIA_ERROR_IO");
                    break;
                default:
                    break;
            }
            state = MPMP$State.ERROR;
        }
        NativeManagedCallback(mediaPlayerId, MPMP$Events.ERROR.getValue());
        return false;
    }

    /**
     * SurfaceTexture may call this on any thread. It only raises the flag and leaves the texture
     * update to Draw.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized(this) {
            frameAvailable = true;
        }
    }

    /**
     * Returning true marks every info event as handled; none is acted on.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return true;
    }

    /**
     * Records the duration, reapplies looping, rebuilds the track maps and selects the requested
     * audio track, then sets PREPARED. LOADED is reported outside the lock, and Play follows when
     * autoPlay is true.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("MPMP", "onPrepared:");
        synchronized(this) {
            bufferLevel = 1.0f;
            duration = mediaPlayer.getDuration();
            this.SetLooping(this.looping);
            Log.i("MPMP", String.format("onPrepared.GetDuration:%f", duration));
            // Rebuilt on every preparation, so ordinals refer to the current source only. For
            // example, tracks [video, audio, text, audio] give audio {0 to 1, 1 to 3} and video {0
            // to 0}.
            audioTrackCount = 0;
            audioTrackMap.clear();
            videoTrackCount = 0;
            videoTrackMap.clear();
            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            for(int i = 0; i < trackInfo.length; i++) {
                // Ordinals are assigned in track order.
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioTrackMap.put(audioTrackCount, i);
                    audioTrackCount++;
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    videoTrackMap.put(videoTrackCount, i);
                    videoTrackCount++;
                }
            }
            Log.i("MPMP", String.format("onPrepared.AudioTrackCount:%d", audioTrackCount));
            // An ordinal with no matching track, such as 2 when only two audio tracks exist,
            // leaves the player's default selection.
            if (audioTrackMap.containsKey(audioTrack)) {
                int selectedAudioTrack = (int)audioTrackMap.get(audioTrack);
                // The mapped value is already the raw MediaPlayer index of an audio track.
				mediaPlayer.selectTrack(selectedAudioTrack);
            }
            state = MPMP$State.PREPARED;
        }
        NativeManagedCallback(mediaPlayerId, MPMP$Events.LOADED.getValue());
        if (autoPlay) {
            Play();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("MPMP", "onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning false tells TextureView that the SurfaceTexture will be released by its owner
     * rather than by the view.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.i("MPMP", "onSurfaceTextureUpdated");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.i("MPMP", "onVideoSizeChanged:" + width + ":" + height);
        synchronized(this) {
            // TEXTURE_CHANGED goes out only when width or height differs from the stored values,
            // so 1280x720 reported twice sends it once; both branches store the size.
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;
                NativeManagedCallback(mediaPlayerId, MPMP$Events.TEXTURE_CHANGED.getValue());
            } else {
                videoWidth = width;
                videoHeight = height;
            }
        }
    }

}
