package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d {
  final UnityPlayer this$0$;
  final boolean val$a;
  final String val$b;
  final int val$c;

  UnityPlayer$11(UnityPlayer unityPlayer, boolean z, String str, int i) {
    unityPlayer.super((byte) 0);
    this.this$0$ = unityPlayer;
    this.val$a = z;
    this.val$b = str;
    this.val$c = i;
  }

  @Override
  public final void a() {
    // The flag takes precedence, so the string is never sent when it is set; a null string sends
    // nothing.
    if (this.val$a) {
      UnityPlayer.access$16600(this.this$0$);
    } else if (this.val$b != null) {
      this.this$0$.nativeSetInputString(this.val$b);
    }
    // Runs on either branch, so the closed signal depends only on the int equalling 1.
    if (this.val$c == 1) {
      this.this$0$.nativeSoftInputClosed();
    }
  }
}
