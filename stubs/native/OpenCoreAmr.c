/*
 * Stand-in for the OpenCoreAmr JNI library (outside this project): the JNI side of
 * fentario.h5.chat.core.ptt.AmrEncoder (libOpenCoreAmr.so), linked against Debian's
 * libopencore-amrnb (package libopencore-amrnb-dev), which does the real encoding.
 *
 *   native void init();
 *   native int  encode(byte[] in, int encMode, byte[] out, int maxOut);
 *   native void close();
 *
 * `in` holds 160 little-endian 16-bit PCM samples (320 bytes, one 20 ms frame
 * at 8 kHz). Returns the number of bytes written to `out`, or -1 on error.
 */
#include <jni.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>

#define AMR_FRAME_SAMPLES 160

static void *g_state = NULL;

JNIEXPORT void JNICALL
Java_fentario_h5_chat_core_ptt_AmrEncoder_init(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    if (g_state == NULL) {
        g_state = Encoder_Interface_init(0 /* no DTX */);
    }
}

JNIEXPORT jint JNICALL
Java_fentario_h5_chat_core_ptt_AmrEncoder_encode(JNIEnv *env, jobject self, jbyteArray in,
                                                 jint encMode, jbyteArray out, jint maxOut) {
    (void) self;
    if (g_state == NULL || in == NULL || out == NULL) return -1;
    if (encMode < MR475 || encMode > MR122) return -1;
    jsize inLen = (*env)->GetArrayLength(env, in);
    if (inLen < AMR_FRAME_SAMPLES * 2) return -1;

    jbyte pcm[AMR_FRAME_SAMPLES * 2];
    (*env)->GetByteArrayRegion(env, in, 0, AMR_FRAME_SAMPLES * 2, pcm);
    short speech[AMR_FRAME_SAMPLES];
    for (int i = 0; i < AMR_FRAME_SAMPLES; i++) {   /* endian-independent LE decode */
        speech[i] = (short) (((unsigned char) pcm[2 * i]) | (((unsigned char) pcm[2 * i + 1]) << 8));
    }

    unsigned char frame[64];                         /* largest AMR-NB frame is 32 bytes */
    int n = Encoder_Interface_Encode(g_state, (enum Mode) encMode, speech, frame, 0);
    if (n < 0) return -1;
    jsize outLen = (*env)->GetArrayLength(env, out);
    if (n > maxOut || n > outLen) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) frame);
    return n;
}

JNIEXPORT void JNICALL
Java_fentario_h5_chat_core_ptt_AmrEncoder_close(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    if (g_state != NULL) {
        Encoder_Interface_exit(g_state);
        g_state = NULL;
    }
}
