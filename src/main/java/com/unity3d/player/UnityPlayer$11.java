/*
 * Holds a soft-input result; a() forwards the text to the player unless canceled, then reports
 * closing when the flag is 1.
 */
package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d {
  final UnityPlayer player;
  final boolean canceled;
  final String inputString;
  final int closed;

  UnityPlayer$11(UnityPlayer unityPlayer, boolean canceled, String inputString, int closed) {
    unityPlayer.super((byte) 0);
    this.player = unityPlayer;
    this.canceled = canceled;
    this.inputString = inputString;
    this.closed = closed;
  }

  @Override
  public final void a() {
    // Cancellation skips sending the text, and null text is also skipped.
    if (this.canceled) {
      UnityPlayer.access$16600(this.player);
    } else if (this.inputString != null) {
      this.player.nativeSetInputString(this.inputString);
    }
    // Checked after either branch, so canceled input can still report closing.
    if (this.closed == 1) {
      this.player.nativeSoftInputClosed();
    }
  }
}
