/*
 * Stand-in for the native library "sl" (the sound generator behind
 * com.galvadex.cifrasoftauthenticator.core.Receiver); no reachable registry serves it.
 * Only the members the app calls: initGenerator, generateData, clearGenerator.
 * Signal: FSK at 44100 Hz, 441 samples (10 ms) a bit, 2000 Hz for '0', 3000 Hz for '1'
 * (any other char counts as '0'), amplitude 16000, phase continuous between bits.
 * Without bits (before initGenerator, after clearGenerator, or for "") generateData returns
 * the samples of the single bit "0": AudioPlayer.mixSound must never get an empty array.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#define RATE 44100
#define SAMPLES_PER_BIT 441
#define AMPLITUDE 16000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jshort *samples;
static jsize sampleCount;

/* Builds the samples of bits (n chars); returns NULL when out of memory. */
static jshort *modulate(const char *bits, jsize n) {
    jshort *out = malloc(sizeof(jshort) * SAMPLES_PER_BIT * n);
    double phase = 0;
    if (out == NULL) return NULL;
    for (jsize b = 0; b < n; b++) {
        double step = 2 * M_PI * (bits[b] == '1' ? 3000 : 2000) / RATE;
        for (int i = 0; i < SAMPLES_PER_BIT; i++) {
            out[b * SAMPLES_PER_BIT + i] = (jshort) (AMPLITUDE * sin(phase));
            phase = fmod(phase + step, 2 * M_PI);
        }
    }
    return out;
}

static void store(jshort *s, jsize count) {
    pthread_mutex_lock(&lock);
    free(samples);
    samples = s;
    sampleCount = s == NULL ? 0 : count;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_galvadex_cifrasoftauthenticator_core_Receiver_initGenerator(JNIEnv *env, jclass cls, jstring playcode) {
    const char *bits;
    jsize n;
    if (playcode == NULL) {
        store(NULL, 0);
        return;
    }
    bits = (*env)->GetStringUTFChars(env, playcode, NULL);
    if (bits == NULL) return; /* OutOfMemoryError pending */
    n = (*env)->GetStringUTFLength(env, playcode);
    store(n > 0 ? modulate(bits, n) : NULL, n * SAMPLES_PER_BIT);
    (*env)->ReleaseStringUTFChars(env, playcode, bits);
}

JNIEXPORT void JNICALL
Java_com_galvadex_cifrasoftauthenticator_core_Receiver_clearGenerator(JNIEnv *env, jclass cls) {
    store(NULL, 0);
}

JNIEXPORT jshortArray JNICALL
Java_com_galvadex_cifrasoftauthenticator_core_Receiver_generateData(JNIEnv *env, jclass cls) {
    jshortArray result;
    pthread_mutex_lock(&lock);
    if (samples == NULL) {
        samples = modulate("0", 1);
        sampleCount = samples == NULL ? 0 : SAMPLES_PER_BIT;
    }
    result = (*env)->NewShortArray(env, sampleCount);
    if (result != NULL)
        (*env)->SetShortArrayRegion(env, result, 0, sampleCount, samples);
    pthread_mutex_unlock(&lock);
    return result;
}
