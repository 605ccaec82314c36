package ecom.connect.start;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's media decoder, as far as Robolectric's MediaPlayer lacks it: every medium is a
 * 640 x 360 video with one video track and two audio tracks, and the track selected last is kept.
 * As a phone's decoder does, it reports the medium's size to the size listener before it reports
 * the medium prepared. Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class MediaTracksShadowMediaPlayer extends ShadowMediaPlayer {
    /**
     * The index last handed to selectTrack, or -1 until one is. It is stored without a range
     * check.
     */
    public int selectedTrack = -1;
    @RealObject private MediaPlayer mediaPlayer;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        // Index 0 is video, and 1 and 2 are audio. A new array is built on each call.
        return new MediaPlayer.TrackInfo[] {
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaFormat.MIMETYPE_VIDEO_AVC),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC)};
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        // Fixed whatever the data source. invokePreparedListener reports this size, 640 x 360.
        return 640;
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return 360;
    }

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeListener = listener;
    }

    @Override
    public void invokePreparedListener() {
        // With no size listener registered, only the prepared listener is told.
        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(mediaPlayer, getVideoWidth(), getVideoHeight());
        }
        super.invokePreparedListener();
    }

    @Implementation
    protected void selectTrack(int index) {
        // Only records the index; the tracks from getTrackInfo stay as they are.
        selectedTrack = index;
    }

    /**
     * TrackInfo has no public constructor, so its (type, format) constructor is called through
     * reflection.
     */
    private static MediaPlayer.TrackInfo track(int type, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }
}
