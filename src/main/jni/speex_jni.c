/*
 * JNI side of com.lorvidex.vcom.util.SpeexLoader, built as libspeex.so.
 * Wraps the system Speex codec (libspeex.so.1) and the libspeexdsp preprocessor.
 * One encoder and one decoder exist per process; AudioTx and AudioRx run at the same time on
 * different threads, so each side has its own state and its own lock.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>

#define MAX_FRAME 640 /* ultra-wideband frame: 20 ms at 32 kHz */

static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER;
static void *enc;
static SpeexPreprocessState *pre;
static SpeexBits enc_bits;
static int enc_frame, enc_vad;

static pthread_mutex_t dec_lock = PTHREAD_MUTEX_INITIALIZER;
static void *dec;
static SpeexBits dec_bits;
static int dec_frame;

/* 8000 -> narrowband, 16000 -> wideband, 32000 -> ultra-wideband; other rates round down. */
static const SpeexMode *mode_for_rate(int rate)
{
    return speex_lib_get_mode(rate >= 32000 ? SPEEX_MODEID_UWB
                              : rate >= 16000 ? SPEEX_MODEID_WB : SPEEX_MODEID_NB);
}

static void free_encoder(void)
{
    if (pre) speex_preprocess_state_destroy(pre);
    if (enc) { speex_encoder_destroy(enc); speex_bits_destroy(&enc_bits); }
    pre = NULL;
    enc = NULL;
}

static void free_decoder(void)
{
    if (dec) { speex_decoder_destroy(dec); speex_bits_destroy(&dec_bits); }
    dec = NULL;
}

/*
 * Arguments in the order AudioTx.initEncoder passes them.
 * quality is the configured encoding quality; the Speex quality is quality + 8 (0..10).
 * Echo cancellation needs the played-back signal, which this API never receives, so echo and
 * echoTail are accepted and ignored. The Speex frame size is fixed by the mode (160, 320 or 640
 * samples); samplesPerFrame is expected to match it, and the mode's value is used.
 */
JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_initEncoder(JNIEnv *env, jobject obj,
        jint rate, jint quality, jint complexity, jboolean echo, jboolean vbr, jboolean agc,
        jint agcThreshold, jboolean vad, jint samplesPerFrame, jint echoTail)
{
    int q = quality + 8, on = 1, off = 0;
    (void)env; (void)obj; (void)echo; (void)echoTail; (void)samplesPerFrame;
    if (q < 0) q = 0;
    if (q > 10) q = 10;
    pthread_mutex_lock(&enc_lock);
    free_encoder();
    enc = speex_encoder_init(mode_for_rate(rate));
    speex_bits_init(&enc_bits);
    speex_encoder_ctl(enc, SPEEX_GET_FRAME_SIZE, &enc_frame);
    speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &q);
    speex_encoder_ctl(enc, SPEEX_SET_COMPLEXITY, &complexity);
    if (vbr) {
        float vq = (float)q; /* VBR follows the VBR quality, not SPEEX_SET_QUALITY */
        speex_encoder_ctl(enc, SPEEX_SET_VBR, &on);
        speex_encoder_ctl(enc, SPEEX_SET_VBR_QUALITY, &vq);
    }
    enc_vad = vad ? 1 : 0;
    if (agc || vad) {
        int rate_hz;
        speex_encoder_ctl(enc, SPEEX_GET_SAMPLING_RATE, &rate_hz);
        pre = speex_preprocess_state_init(enc_frame, rate_hz);
        /* Only the requested features run; noise suppression stays off. */
        speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_DENOISE, &off);
        speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_VAD, enc_vad ? &on : &off);
        if (enc_vad) {
            /* With the default speech probabilities (35 % to start, 20 % to continue) the VAD
               stays on during steady background noise; 80/65 let it fall back to 0 after about
               1.5 s of noise. */
            int start = 80, cont = 65;
            speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_PROB_START, &start);
            speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_PROB_CONTINUE, &cont);
        }
        speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_AGC, agc ? &on : &off);
        if (agc && agcThreshold > 0) { /* AGC target level in 16-bit sample units */
            spx_int32_t level = agcThreshold;
            speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_AGC_TARGET, &level);
        }
    }
    pthread_mutex_unlock(&enc_lock);
}

JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_finalizeEncoder(JNIEnv *env, jobject obj)
{
    (void)env; (void)obj;
    pthread_mutex_lock(&enc_lock);
    free_encoder();
    pthread_mutex_unlock(&enc_lock);
}

/*
 * in: n bytes of 16-bit little-endian mono PCM (normally one 20 ms frame). A partial last frame is
 * padded with zeros; several frames go into one packet.
 * Returns {bytes written to out, voice activity 1/0}. With detection on, activity is the
 * preprocessor's VAD. With detection off it is the energy test AudioTx applies to raw PCM
 * (mean of sample*sample/256 >= 130), so silence suppression works as it does for PCM.
 */
JNIEXPORT jintArray JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_encode(JNIEnv *env, jobject obj,
        jbyteArray in, jint n, jbyteArray out)
{
    jint res[2] = {0, 0};
    jintArray ret;
    (void)obj;
    pthread_mutex_lock(&enc_lock);
    if (enc && in && out) {
        jsize inlen = (*env)->GetArrayLength(env, in), outlen = (*env)->GetArrayLength(env, out);
        jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
        jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
        int total = (n < inlen ? n : inlen) / 2, pos;
        speex_bits_reset(&enc_bits);
        for (pos = 0; pos < total && enc_frame <= MAX_FRAME; pos += enc_frame) {
            spx_int16_t pcm[MAX_FRAME];
            long long score = 0;
            int i;
            for (i = 0; i < enc_frame; i++) {
                const unsigned char *b = (const unsigned char *)src + 2 * (pos + i);
                pcm[i] = pos + i < total ? (spx_int16_t)(b[0] | b[1] << 8) : 0;
                score += (pcm[i] * pcm[i]) >> 8;
            }
            if (pre && speex_preprocess_run(pre, pcm) && enc_vad) res[1] = 1;
            if (!enc_vad && score >= 130LL * enc_frame) res[1] = 1;
            speex_encode_int(enc, pcm, &enc_bits);
        }
        res[0] = total > 0 ? speex_bits_write(&enc_bits, (char *)dst, outlen) : 0;
        (*env)->ReleaseByteArrayElements(env, out, dst, 0);
        (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    }
    pthread_mutex_unlock(&enc_lock);
    ret = (*env)->NewIntArray(env, 2);
    if (ret) (*env)->SetIntArrayRegion(env, ret, 0, 2, res);
    return ret;
}

JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_initDecoder(JNIEnv *env, jobject obj, jint rate)
{
    (void)env; (void)obj;
    pthread_mutex_lock(&dec_lock);
    free_decoder();
    dec = speex_decoder_init(mode_for_rate(rate));
    speex_bits_init(&dec_bits);
    speex_decoder_ctl(dec, SPEEX_GET_FRAME_SIZE, &dec_frame);
    pthread_mutex_unlock(&dec_lock);
}

JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_finalizeDecoder(JNIEnv *env, jobject obj)
{
    (void)env; (void)obj;
    pthread_mutex_lock(&dec_lock);
    free_decoder();
    pthread_mutex_unlock(&dec_lock);
}

/*
 * Decodes the Speex packet in the first n bytes of in into out, frame after frame until out is
 * full or the packet ends. Samples not produced (bad or short packet) are left as they were.
 */
JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_decode(JNIEnv *env, jobject obj,
        jbyteArray in, jint n, jshortArray out)
{
    (void)obj;
    pthread_mutex_lock(&dec_lock);
    if (dec && in && out && n > 0 && dec_frame <= MAX_FRAME) {
        jsize inlen = (*env)->GetArrayLength(env, in), outlen = (*env)->GetArrayLength(env, out);
        jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
        spx_int16_t pcm[MAX_FRAME];
        jsize pos;
        speex_bits_read_from(&dec_bits, (char *)src, n < inlen ? n : inlen);
        (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
        for (pos = 0; pos < outlen && speex_decode_int(dec, &dec_bits, pcm) == 0; pos += dec_frame)
            (*env)->SetShortArrayRegion(env, out, pos,
                                        outlen - pos < dec_frame ? outlen - pos : dec_frame, pcm);
    }
    pthread_mutex_unlock(&dec_lock);
}
