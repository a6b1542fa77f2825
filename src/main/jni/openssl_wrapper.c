/*
 * JNI side of com.lorvidex.vcom.util.CryptoManager, built as libopenssl_wrapper.so.
 * AES in CTR mode with a 16-byte zero counter at the start of every call, the same as the Java
 * fallbacks in AudioTx.encrypt and AudioRx.decrypt ("AES/CTR/NoPadding", zero IV). The key length
 * picks AES-128, AES-192 or AES-256. CTR is symmetric, so decrypt is the same operation.
 */
#include <jni.h>
#include <openssl/evp.h>

static jbyteArray aes_ctr(JNIEnv *env, jbyteArray input, jbyteArray key)
{
    static const unsigned char iv[16];
    const EVP_CIPHER *cipher;
    EVP_CIPHER_CTX *ctx;
    jbyteArray result = NULL;
    jbyte *in, *k, *out;
    jsize len, klen;
    int n1 = 0, n2 = 0, ok;

    if (!input || !key) {
        jclass c = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (c) (*env)->ThrowNew(env, c, "input and key must not be null");
        return NULL;
    }
    klen = (*env)->GetArrayLength(env, key);
    cipher = klen == 16 ? EVP_aes_128_ctr() : klen == 24 ? EVP_aes_192_ctr()
             : klen == 32 ? EVP_aes_256_ctr() : NULL;
    if (!cipher) {
        jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (c) (*env)->ThrowNew(env, c, "AES key must be 16, 24 or 32 bytes");
        return NULL;
    }
    len = (*env)->GetArrayLength(env, input);
    result = (*env)->NewByteArray(env, len);
    if (!result || len == 0) return result;

    in = (*env)->GetByteArrayElements(env, input, NULL);
    k = (*env)->GetByteArrayElements(env, key, NULL);
    out = (*env)->GetByteArrayElements(env, result, NULL);
    ctx = EVP_CIPHER_CTX_new();
    ok = ctx && EVP_EncryptInit_ex(ctx, cipher, NULL, (unsigned char *)k, iv)
         && EVP_EncryptUpdate(ctx, (unsigned char *)out, &n1, (unsigned char *)in, len)
         && EVP_EncryptFinal_ex(ctx, (unsigned char *)out + n1, &n2);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    if (!ok || n1 + n2 != len) {
        jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (c) (*env)->ThrowNew(env, c, "OpenSSL AES-CTR failed");
        return NULL;
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_lorvidex_vcom_util_CryptoManager_encrypt(JNIEnv *env, jobject obj,
        jbyteArray input, jbyteArray key)
{
    (void)obj;
    return aes_ctr(env, input, key);
}

JNIEXPORT jbyteArray JNICALL Java_com_lorvidex_vcom_util_CryptoManager_decrypt(JNIEnv *env, jobject obj,
        jbyteArray input, jbyteArray key)
{
    (void)obj;
    return aes_ctr(env, input, key);
}
