// Stand-in for Firebase's Unity messaging activity (not served): a plain UnityPlayerActivity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unlike Firebase's activity, it does not forward new intents to the messaging service.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
