/*
 * Starts the Unity player Activity with no title bar and an RGBX_8888 window. It then replaces the
 * player field with a ConnectUnityPlayer and makes that player the focused content view.
 */
package ecom.connect.unitybridge;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.google.firebase.MessagingUnityPlayerActivity;

public class ConnectUnityPlayerActivity extends MessagingUnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set, so it runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Use the custom ConnectUnityPlayer class
        mUnityPlayer = new ConnectUnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
