/*
 * A Unity player view that adds no behaviour and passes its context straight to UnityPlayer.
 */
package ecom.connect.unitybridge;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The player view ConnectUnityPlayerActivity shows.
 */
public class ConnectUnityPlayer extends UnityPlayer {
    public ConnectUnityPlayer(Context context) {
        super(context);
    }
}
