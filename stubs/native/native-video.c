/*
 * Stand-in for libnative-video, the RTMP session-room media engine that is not part of these
 * sources. It implements every native method the Java classes declare and drives them the way the
 * engine does, in plain form: one session room over the project's own SecureSocket, with the
 * server's newline-ended JSON lines handed on as state and client events, and one published
 * VideoDevice and AudioDevice whose frames and samples are taken and dropped. Calls to the server
 * go out as one text line each. It speaks no RTMP or AMF and encodes no audio.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PKG "com/obmero/nativevideo/rtmp/"
#define LINE_MAX_BYTES 65536
#define MAX_SUBSCRIPTIONS 32
#define PLAYBACK_RATE_HZ 44100

/* VideoDevice's request flags */
#define FLAG_ENCODE_CAMERA_FRAME 1
#define FLAG_FORCE_KEY_FRAME 2

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_listener;      /* SessionRoomListener */
static jobject g_socket;        /* the session's SecureSocket */
static jobject g_video;         /* published VideoDevice */
static jobject g_audio;         /* published AudioDevice */
static char *g_media_settings;  /* JSON, handed in as the session's password */
static int g_connected;
static long long g_connect_started_ms;
static int g_ping_ms;
static int g_next_client_number;
static char g_client_id[64];
static long long g_video_frames;
static char g_line[LINE_MAX_BYTES];
static size_t g_line_length;

static struct {
    char client_id[128];
    int source_id;
} g_subscriptions[MAX_SUBSCRIPTIONS];
static int g_subscription_count;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void clear_exception(JNIEnv *env, const char *where) {
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "native-video: Java exception in %s\n", where);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* A new local reference to a global, taken under the lock, or NULL. */
static jobject local_of(JNIEnv *env, jobject global) {
    pthread_mutex_lock(&g_lock);
    jobject local = global ? (*env)->NewLocalRef(env, global) : NULL;
    pthread_mutex_unlock(&g_lock);
    return local;
}

static void set_global(JNIEnv *env, jobject *slot, jobject value) {
    pthread_mutex_lock(&g_lock);
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
    pthread_mutex_unlock(&g_lock);
}

static int is_global(JNIEnv *env, jobject global, jobject obj) {
    pthread_mutex_lock(&g_lock);
    int same = global != NULL && (*env)->IsSameObject(env, global, obj);
    pthread_mutex_unlock(&g_lock);
    return same;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, method, args);
        va_end(args);
    }
    clear_exception(env, name);
    (*env)->DeleteLocalRef(env, cls);
}

static int call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    int result = -1;
    if (method) {
        va_list args;
        va_start(args, sig);
        result = (*env)->CallIntMethodV(env, obj, method, args);
        va_end(args);
    }
    clear_exception(env, name);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static jobject new_object(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (!cls) {
        clear_exception(env, class_name);
        return NULL;
    }
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    clear_exception(env, class_name);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* ---------- reports to the SessionRoomListener ---------- */

/* A report of one string: the room's state as JSON, or a media state's bare name. */
static void report(JNIEnv *env, const char *method, const char *text) {
    jobject listener = local_of(env, g_listener);
    if (!listener) return;
    jstring jtext = (*env)->NewStringUTF(env, text);
    call_void(env, listener, method, "(Ljava/lang/String;)V", jtext);
    (*env)->DeleteLocalRef(env, jtext);
    (*env)->DeleteLocalRef(env, listener);
}

/* A client's event, with its client id when the line names one. */
static void report_client_event(JNIEnv *env, const char *client_id, const char *text) {
    jobject listener = local_of(env, g_listener);
    if (!listener) return;
    jstring jclient = client_id ? (*env)->NewStringUTF(env, client_id) : NULL;
    jstring jtext = (*env)->NewStringUTF(env, text);
    call_void(env, listener, "onSessionRoomClientStateChanged", "(Ljava/lang/String;Ljava/lang/String;)V", jclient, jtext);
    if (jclient) (*env)->DeleteLocalRef(env, jclient);
    (*env)->DeleteLocalRef(env, jtext);
    (*env)->DeleteLocalRef(env, listener);
}

static void report_state(JNIEnv *env, const char *state) {
    char json[64];
    snprintf(json, sizeof json, "{\"state\":\"%s\"}", state);
    report(env, "onSessionRoomStateChanged", json);
}

static void report_media_state(JNIEnv *env, const char *state) {
    report(env, "onSessionRoomMediaStateChanged", state);
}

/* ---------- plain JSON look-ups in one object's text ---------- */

static const char *json_value(const char *json, const char *key) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *at = json ? strstr(json, quoted) : NULL;
    if (!at) return NULL;
    at += strlen(quoted);
    while (*at == ' ' || *at == '\t') at++;
    if (*at != ':') return NULL;
    at++;
    while (*at == ' ' || *at == '\t') at++;
    return at;
}

static int json_int(const char *json, const char *key, int fallback) {
    const char *value = json_value(json, key);
    if (!value) return fallback;
    char *end;
    long number = strtol(value, &end, 10);
    return end == value ? fallback : (int) number;
}

static int json_string(const char *json, const char *key, char *out, size_t size) {
    const char *value = json_value(json, key);
    if (!value || *value != '"') return 0;
    value++;
    size_t n = 0;
    while (value[n] && value[n] != '"' && n + 1 < size) {
        out[n] = value[n];
        n++;
    }
    out[n] = 0;
    return 1;
}

/* ---------- the server connection ---------- */

static jboolean send_line(JNIEnv *env, const char *call, jstring first, jstring second) {
    pthread_mutex_lock(&g_lock);
    int connected = g_connected;
    pthread_mutex_unlock(&g_lock);
    jobject socket = local_of(env, g_socket);
    if (!connected || !socket) {
        if (socket) (*env)->DeleteLocalRef(env, socket);
        return JNI_FALSE;
    }
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : "";
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : "";
    size_t length = strlen(call) + strlen(a) + strlen(b) + 4;
    char *line = malloc(length);
    snprintf(line, length, "%s%s%s%s%s\n", call, first ? " " : "", a, second ? " " : "", b);
    if (first) (*env)->ReleaseStringUTFChars(env, first, a);
    if (second) (*env)->ReleaseStringUTFChars(env, second, b);

    jsize size = (jsize) strlen(line);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) line);
    free(line);
    call_void(env, socket, "write", "([B)V", bytes);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, socket);
    return JNI_TRUE;
}

static void handle_server_line(JNIEnv *env, const char *line) {
    if (json_value(line, "state")) {
        report(env, "onSessionRoomStateChanged", line);
    } else if (json_value(line, "event")) {
        char client_id[128];
        report_client_event(env, json_string(line, "clientId", client_id, sizeof client_id) ? client_id : NULL, line);
    }
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_SecureSocket_OnSecureSocketConnected(JNIEnv *env, jobject thiz) {
    if (!is_global(env, g_socket, thiz)) return;
    pthread_mutex_lock(&g_lock);
    g_connected = 1;
    g_ping_ms = (int) (now_ms() - g_connect_started_ms);
    snprintf(g_client_id, sizeof g_client_id, "client-%d-%d", (int) getpid(), ++g_next_client_number);
    g_line_length = 0;
    pthread_mutex_unlock(&g_lock);
    report_state(env, "Connected");
}

static void on_socket_ended(JNIEnv *env, jobject thiz) {
    if (!is_global(env, g_socket, thiz)) return;
    pthread_mutex_lock(&g_lock);
    g_connected = 0;
    g_client_id[0] = 0;
    pthread_mutex_unlock(&g_lock);
    report_state(env, "Disconnected");
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_SecureSocket_OnSecureSocketDisconnected(JNIEnv *env, jobject thiz) {
    on_socket_ended(env, thiz);
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_SecureSocket_OnSecureSocketError(JNIEnv *env, jobject thiz, jstring message) {
    const char *text = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    fprintf(stderr, "native-video: socket error: %s\n", text ? text : "(none)");
    if (text) (*env)->ReleaseStringUTFChars(env, message, text);
    on_socket_ended(env, thiz);
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_SecureSocket_OnSecureSocketRecvData(JNIEnv *env, jobject thiz, jbyteArray data, jint length) {
    if (!is_global(env, g_socket, thiz)) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jint i = 0; i < length; i++) {
        char c = (char) bytes[i];
        if (c == '\n') {
            char line[LINE_MAX_BYTES];
            pthread_mutex_lock(&g_lock);
            memcpy(line, g_line, g_line_length);
            line[g_line_length] = 0;
            g_line_length = 0;
            pthread_mutex_unlock(&g_lock);
            handle_server_line(env, line);
        } else {
            pthread_mutex_lock(&g_lock);
            if (g_line_length + 1 < LINE_MAX_BYTES) g_line[g_line_length++] = c;
            pthread_mutex_unlock(&g_lock);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_SecureSocket_destroy(JNIEnv *env, jobject thiz) {
}

/* ---------- NativeVideo ---------- */

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeSetSessionRoomListener(JNIEnv *env, jobject thiz, jobject listener) {
    set_global(env, &g_listener, listener);
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeCreateSessionRoom(JNIEnv *env, jobject thiz,
        jstring url, jint port, jboolean ssl, jstring app_name, jstring username, jstring password) {
    const char *settings = password ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
    pthread_mutex_lock(&g_lock);
    free(g_media_settings);
    g_media_settings = settings ? strdup(settings) : NULL;
    g_connected = 0;
    g_client_id[0] = 0;
    g_connect_started_ms = now_ms();
    pthread_mutex_unlock(&g_lock);
    if (settings) (*env)->ReleaseStringUTFChars(env, password, settings);

    report_state(env, "Connecting");
    jobject socket = new_object(env, PKG "SecureSocket");
    if (!socket) return JNI_FALSE;
    set_global(env, &g_socket, socket);
    call_void(env, socket, "connect", "(Ljava/lang/String;IZ)V", url, port, ssl);
    (*env)->DeleteLocalRef(env, socket);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeUnpublishMedia(JNIEnv *env, jobject thiz) {
    jobject video = local_of(env, g_video);
    jobject audio = local_of(env, g_audio);
    if (!video && !audio) return JNI_FALSE;
    set_global(env, &g_video, NULL);
    set_global(env, &g_audio, NULL);
    pthread_mutex_lock(&g_lock);
    g_subscription_count = 0;
    pthread_mutex_unlock(&g_lock);
    call_void(env, video, "stop", "()V");
    call_void(env, audio, "stop", "()V");
    if (video) (*env)->DeleteLocalRef(env, video);
    if (audio) (*env)->DeleteLocalRef(env, audio);
    report_media_state(env, "Unpublished");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeDestroySessionRoom(JNIEnv *env, jobject thiz) {
    Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeUnpublishMedia(env, thiz);
    jobject socket = local_of(env, g_socket);
    if (!socket) return JNI_FALSE;
    /* Its disconnect report still finds the socket as the session's. */
    call_void(env, socket, "disconnect", "()V");
    if (is_global(env, g_socket, socket)) set_global(env, &g_socket, NULL);
    (*env)->DeleteLocalRef(env, socket);
    pthread_mutex_lock(&g_lock);
    g_connected = 0;
    g_client_id[0] = 0;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeGetPingMs(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int ping = g_ping_ms;
    pthread_mutex_unlock(&g_lock);
    return ping;
}

JNIEXPORT jstring JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeGetClientId(JNIEnv *env, jobject thiz) {
    char client_id[64];
    pthread_mutex_lock(&g_lock);
    strcpy(client_id, g_client_id);
    pthread_mutex_unlock(&g_lock);
    return client_id[0] ? (*env)->NewStringUTF(env, client_id) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativePublishMedia(JNIEnv *env, jobject thiz,
        jint camera_orientation, jint camera_position) {
    jobject existing = local_of(env, g_video);
    if (existing) {
        (*env)->DeleteLocalRef(env, existing);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&g_lock);
    int width = json_int(g_media_settings, "videoEncoderWidth", 1280);
    int height = json_int(g_media_settings, "videoEncoderHeight", 720);
    int fps = json_int(g_media_settings, "videoFps", 30);
    int bitrate = json_int(g_media_settings, "videoBitrate", 1000000);
    int key_frame_interval = json_int(g_media_settings, "keyFrameInterval", 2 * fps);
    int jpeg_quality = json_int(g_media_settings, "jpegQuality", 80);
    g_video_frames = 0;
    pthread_mutex_unlock(&g_lock);

    report_media_state(env, "Publishing");
    jobject video = new_object(env, PKG "VideoDevice");
    jobject audio = new_object(env, PKG "AudioDevice");
    if (!video || !audio) return JNI_FALSE;
    set_global(env, &g_video, video);
    set_global(env, &g_audio, audio);

    jclass cls = (*env)->GetObjectClass(env, video);
    jmethodID start = (*env)->GetMethodID(env, cls, "start", "(IIIIIIIIII)V");
    (*env)->CallVoidMethod(env, video, start, camera_position, camera_orientation, width, height, fps,
                           width, height, bitrate, key_frame_interval, jpeg_quality);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env, "VideoDevice.start");
        set_global(env, &g_video, NULL);
        set_global(env, &g_audio, NULL);
        report_media_state(env, "Error");
        return JNI_FALSE;
    }
    call_void(env, audio, "start", "(II)V", PLAYBACK_RATE_HZ, 120);
    (*env)->DeleteLocalRef(env, video);
    (*env)->DeleteLocalRef(env, audio);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeUpdateCameraOrientation(JNIEnv *env, jobject thiz) {
    jobject video = local_of(env, g_video);
    if (!video) return JNI_FALSE;
    call_void(env, video, "updateCameraOrientation", "()V");
    (*env)->DeleteLocalRef(env, video);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeCallServerMethod(JNIEnv *env, jobject thiz,
        jstring method_name, jstring parameters) {
    return send_line(env, "callServerMethod", method_name, parameters);
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeSubscribeToClient(JNIEnv *env, jobject thiz, jstring client_id) {
    if (!send_line(env, "subscribeToClient", client_id, NULL)) return JNI_FALSE;
    jobject audio = local_of(env, g_audio);
    if (!audio) return JNI_TRUE;
    int source_id = call_int(env, audio, "addAudioSource", "(I)I", PLAYBACK_RATE_HZ);
    (*env)->DeleteLocalRef(env, audio);
    const char *id = (*env)->GetStringUTFChars(env, client_id, NULL);
    pthread_mutex_lock(&g_lock);
    if (g_subscription_count < MAX_SUBSCRIPTIONS) {
        snprintf(g_subscriptions[g_subscription_count].client_id, sizeof g_subscriptions[0].client_id, "%s", id);
        g_subscriptions[g_subscription_count++].source_id = source_id;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, client_id, id);
    return JNI_TRUE;
}

/* Removes the audio source of one client, or of every client when client_id is NULL. */
static void remove_sources(JNIEnv *env, const char *client_id) {
    jobject audio = local_of(env, g_audio);
    for (;;) {
        int source_id = -1;
        pthread_mutex_lock(&g_lock);
        for (int i = 0; i < g_subscription_count; i++) {
            if (!client_id || strcmp(g_subscriptions[i].client_id, client_id) == 0) {
                source_id = g_subscriptions[i].source_id;
                g_subscriptions[i] = g_subscriptions[--g_subscription_count];
                break;
            }
        }
        pthread_mutex_unlock(&g_lock);
        if (source_id < 0) break;
        if (audio) call_void(env, audio, "removeAudioSource", "(I)V", source_id);
    }
    if (audio) (*env)->DeleteLocalRef(env, audio);
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeUnsubscribeFromClient(JNIEnv *env, jobject thiz, jstring client_id) {
    if (!send_line(env, "unsubscribeFromClient", client_id, NULL)) return JNI_FALSE;
    const char *id = (*env)->GetStringUTFChars(env, client_id, NULL);
    remove_sources(env, id);
    (*env)->ReleaseStringUTFChars(env, client_id, id);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obmero_nativevideo_rtmp_NativeVideo_nativeUnsubscribeFromAllClients(JNIEnv *env, jobject thiz) {
    if (!send_line(env, "unsubscribeFromAllClients", NULL, NULL)) return JNI_FALSE;
    remove_sources(env, NULL);
    return JNI_TRUE;
}

/* ---------- VideoDevice ---------- */

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_VideoDevice_OnEncoderCallback(JNIEnv *env, jobject thiz,
        jboolean is_key_frame, jbyteArray sps, jbyteArray pps, jbyteArray frame, jint frame_length, jlong timestamp_ms) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_VideoDevice_OnJpegEncoderCallback(JNIEnv *env, jobject thiz,
        jbyteArray jpeg, jlong timestamp_ms) {
}

JNIEXPORT jint JNICALL Java_com_obmero_nativevideo_rtmp_VideoDevice_OnCameraFrameCallback(JNIEnv *env, jobject thiz,
        jlong timestamp_ms, jlong encoder_timestamp_ms, jbyteArray request) {
    pthread_mutex_lock(&g_lock);
    int first = g_video_frames++ == 0;
    pthread_mutex_unlock(&g_lock);
    jbyte flags = FLAG_ENCODE_CAMERA_FRAME | (first ? FLAG_FORCE_KEY_FRAME : 0);
    (*env)->SetByteArrayRegion(env, request, 0, 1, &flags);
    return flags;
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_VideoDevice_OnDeviceStarted(JNIEnv *env, jobject thiz) {
    report_media_state(env, "Published");
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_VideoDevice_OnDeviceFailed(JNIEnv *env, jobject thiz, jstring error) {
    report_media_state(env, "Error");
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_VideoDevice_destroy(JNIEnv *env, jobject thiz) {
}

/* ---------- AudioDevice ---------- */

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice_destroy(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice_OnDeviceStarted(JNIEnv *env, jobject thiz, jint sample_rate_hz) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice_OnDeviceReset(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice_OnDeviceFailed(JNIEnv *env, jobject thiz, jstring reason) {
    const char *text = (*env)->GetStringUTFChars(env, reason, NULL);
    fprintf(stderr, "native-video: audio device failed: %s\n", text);
    (*env)->ReleaseStringUTFChars(env, reason, text);
}

/* Samples are taken at the pace a device gives them: one buffer's length per call. */
JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice_OnMicSamples(JNIEnv *env, jobject thiz,
        jshortArray samples, jint count, jint buffer_ms) {
    usleep((useconds_t) buffer_ms * 1000);
}

/* Remote audio is silence, handed out at the pace a device plays it. */
JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice_OnAudioSourceNeedSamples(JNIEnv *env, jobject thiz,
        jint source_id, jshortArray samples, jint buffer_ms) {
    jsize length = (*env)->GetArrayLength(env, samples);
    jshort *silence = calloc(length ? length : 1, sizeof(jshort));
    (*env)->SetShortArrayRegion(env, samples, 0, length, silence);
    free(silence);
    usleep((useconds_t) buffer_ms * 1000);
}

/* ---------- AudioDevice2, Crypto ---------- */

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice2_destroy(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice2_OnGotAudioFocus(JNIEnv *env, jobject thiz,
        jint sample_rate_hz, jint frames_per_burst) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_AudioDevice2_OnLostAudioFocus(JNIEnv *env, jobject thiz, jboolean is_transient) {
}

JNIEXPORT void JNICALL Java_com_obmero_nativevideo_rtmp_Crypto_destroy(JNIEnv *env, jobject thiz) {
}
