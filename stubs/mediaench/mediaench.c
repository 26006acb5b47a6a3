/*
 * Stand-in for the native library mediaench that quarivia.AEC loads (mediaenchx64 on 64-bit):
 * the JNI functions MizuSpeexInit, MizuSpeexProcess and MizuSpeexDestroy of quarivia.AEC.
 * The real work is handed on to Debian's libspeexdsp (echo canceller and preprocessor).
 * Audio is 16-bit little endian PCM in byte arrays; sizes are in bytes.
 */
#include <jni.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define MAX_INSTANCES 8

typedef struct {
    SpeexEchoState *echo;
    SpeexPreprocessState *pre;
    int frame;  /* samples a frame, 0 when not initialised */
    int vad;
    int detectOnly;  /* silence suppression alone classifies frames and leaves them as they are */
    float vol;
} Canceller;

static Canceller inst[MAX_INSTANCES];

static void release(Canceller *c)
{
    if (c->pre) speex_preprocess_state_destroy(c->pre);
    if (c->echo) speex_echo_state_destroy(c->echo);
    memset(c, 0, sizeof(*c));
}

static void ctl(SpeexPreprocessState *pre, int request, int value)
{
    speex_preprocess_ctl(pre, request, &value);
}

JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexInit(JNIEnv *env, jobject self, jint i, jint playbackout,
    jint denoise, jint agc, jint aec, jint silence, jfloat vol, jint rate, jint framebytes)
{
    if (i < 0 || i >= MAX_INSTANCES || rate <= 0 || framebytes < 2) return -1;
    Canceller *c = &inst[i];
    release(c);
    c->frame = framebytes / 2;
    c->vad = silence > 0;
    c->detectOnly = denoise <= 0 && agc <= 0 && aec <= 0;
    c->vol = vol;
    if (aec > 0) {
        int r = rate;
        c->echo = speex_echo_state_init(c->frame, rate / 4);  /* 250 ms echo tail */
        speex_echo_ctl(c->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &r);
    }
    if (denoise > 0 || agc > 0 || c->vad || c->echo) {
        c->pre = speex_preprocess_state_init(c->frame, rate);
        ctl(c->pre, SPEEX_PREPROCESS_SET_DENOISE, denoise > 0);
        ctl(c->pre, SPEEX_PREPROCESS_SET_AGC, agc > 0);
        if (c->vad) ctl(c->pre, SPEEX_PREPROCESS_SET_VAD, 1);
        if (c->echo) speex_preprocess_ctl(c->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, c->echo);
    }
    return 1;
}

static void readFrame(const jbyte *b, spx_int16_t *s, int n, float vol)
{
    for (int k = 0; k < n; k++) {
        float v = (short) ((b[2 * k + 1] << 8) | (b[2 * k] & 0xff)) * vol;
        s[k] = v > 32767 ? 32767 : v < -32767 ? -32767 : (spx_int16_t) v;
    }
}

/* Cancels the echo of play in rec (in place) frame by frame, then denoise/agc/vad; 0 for silence. */
JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexProcess(JNIEnv *env, jobject self, jint i,
    jbyteArray rec, jint reclen, jbyteArray play, jint playlen)
{
    if (i < 0 || i >= MAX_INSTANCES || inst[i].frame == 0) return -1;
    Canceller *c = &inst[i];
    int n = c->frame;
    if (reclen < 2 * n || reclen > (*env)->GetArrayLength(env, rec)) return -2;
    jbyte *r = (*env)->GetByteArrayElements(env, rec, NULL);
    jbyte *p = playlen > 0 ? (*env)->GetByteArrayElements(env, play, NULL) : NULL;
    spx_int16_t in[n], far[n], out[n];
    int speech = 0;
    for (int off = 0; off + 2 * n <= reclen; off += 2 * n) {
        readFrame(r + off, in, n, c->vol);
        if (c->echo && p && off + 2 * n <= playlen) {
            readFrame(p + off, far, n, 1.0f);
            speex_echo_cancellation(c->echo, in, far, out);
            memcpy(in, out, sizeof(in));
        }
        if (c->pre && c->detectOnly) {
            spx_int16_t copy[n];
            memcpy(copy, in, sizeof(in));
            speech |= speex_preprocess_run(c->pre, copy);
        } else if (c->pre) {
            speech |= speex_preprocess_run(c->pre, in);
        }
        for (int k = 0; k < n; k++) {
            r[off + 2 * k] = (jbyte) in[k];
            r[off + 2 * k + 1] = (jbyte) (in[k] >> 8);
        }
    }
    if (p) (*env)->ReleaseByteArrayElements(env, play, p, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rec, r, 0);
    return c->vad && !speech ? 0 : reclen;
}

JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexDestroy(JNIEnv *env, jobject self, jint i)
{
    if (i < 0 || i >= MAX_INSTANCES || inst[i].frame == 0) return 0;
    release(&inst[i]);
    return 1;
}
