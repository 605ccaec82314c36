/*
 * Stand-in for libMPMP, the video player's native side in the game's renderer (not rebuilt here):
 * it keeps each player registered under its id, gives a texture name for its surface texture,
 * records draws and the video size, and hands every call on to the Unity stand-in
 * (UnityPlayer.UnitySendMessage("MPMP", <native method>, <id and values>)) so it can be seen.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_PLAYERS 64

static const char *EVENTS[] = {"LOAD", "LOADED", "PLAY", "PAUSE", "STOP", "DESTROY", "ERROR",
                               "PLAYBACKCOMPLETED", "AVF_PIXELBUFFER_ERROR", "TEXTURE_CHANGED", "BUFFERING"};

static struct {
    jobject player;
    jint texture;
    jint draws;
    jint width;
    jint height;
} players[MAX_PLAYERS];

static jint next_texture = 1;

static int valid(jint id) {
    return id > 0 && id < MAX_PLAYERS;
}

static void tell_unity(JNIEnv *env, const char *method, const char *text) {
    jclass unity = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID send = (*env)->GetStaticMethodID(env, unity, "UnitySendMessage",
                                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jstring object = (*env)->NewStringUTF(env, "MPMP");
    jstring name = (*env)->NewStringUTF(env, method);
    jstring value = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, unity, send, object, name, value);
    (*env)->DeleteLocalRef(env, object);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, unity);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeNewMediaPlayer(JNIEnv *env, jobject self, jint id, jobject player) {
    char text[32];
    if (!valid(id)) return;
    players[id].player = (*env)->NewGlobalRef(env, player);
    players[id].texture = 0;
    players[id].draws = 0;
    snprintf(text, sizeof text, "%d", id);
    tell_unity(env, "NativeNewMediaPlayer", text);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeDestroyMediaPlayer(JNIEnv *env, jobject self, jint id) {
    char text[32];
    if (!valid(id) || players[id].player == NULL) return;
    (*env)->DeleteGlobalRef(env, players[id].player);
    players[id].player = NULL;
    snprintf(text, sizeof text, "%d", id);
    tell_unity(env, "NativeDestroyMediaPlayer", text);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeInitGLComponents(JNIEnv *env, jobject self, jint id) {
    char text[32];
    if (!valid(id)) return;
    players[id].texture = next_texture++;
    snprintf(text, sizeof text, "%d texture %d", id, players[id].texture);
    tell_unity(env, "NativeInitGLComponents", text);
}

JNIEXPORT jint JNICALL Java_org_torravik_media_MPMP_NativeGetSurfaceTexture(JNIEnv *env, jobject self, jint id) {
    return valid(id) ? players[id].texture : 0;
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeDraw(JNIEnv *env, jobject self, jint id, jfloatArray transform) {
    char text[96];
    jfloat matrix[16] = {0};
    if (!valid(id)) return;
    players[id].draws++;
    (*env)->GetFloatArrayRegion(env, transform, 0, 16, matrix);
    snprintf(text, sizeof text, "%d draw %d matrix %g %g %g %g", id, players[id].draws,
             matrix[0], matrix[5], matrix[10], matrix[15]);
    tell_unity(env, "NativeDraw", text);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeSetVideoSize(JNIEnv *env, jobject self, jint id, jint width, jint height) {
    char text[64];
    if (!valid(id)) return;
    players[id].width = width;
    players[id].height = height;
    snprintf(text, sizeof text, "%d %dx%d", id, width, height);
    tell_unity(env, "NativeSetVideoSize", text);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeManagedCallback(JNIEnv *env, jobject self, jint id, jint event) {
    char text[64];
    int known = event >= 0 && event < (int) (sizeof EVENTS / sizeof EVENTS[0]);
    snprintf(text, sizeof text, "%d %s", id, known ? EVENTS[event] : "UNKNOWN");
    tell_unity(env, "NativeManagedCallback", text);
}
