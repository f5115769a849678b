/*
 * Stand-in for libNganjukSakti, the native library that wong.nganjuk.sakti.NganjukUtils loads and
 * that can't be had here. It holds the three natives NganjukUtils declares:
 *  - nganjukCipher applies the stored cipher to info: steps separated by spaces, in order, "r"
 *    reverses it, "sN" drops its first N characters, "wN" swaps its first character with the one
 *    at N modulo its length. key is not used.
 *  - validator always refuses.
 *  - nganjukSignature is the 64-bit FNV-1a hash of timestamp, a NUL and info, as 16 hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_wong_nganjuk_sakti_NganjukUtils_validator(
        JNIEnv *env, jobject self, jobject context, jstring key) {
    return JNI_FALSE;
}

static unsigned long long fnv1a(unsigned long long hash, const char *text, size_t len) {
    size_t i;
    for (i = 0; i < len; i++) {
        hash ^= (unsigned char) text[i];
        hash *= 1099511628211ULL;
    }
    return hash;
}

JNIEXPORT jstring JNICALL Java_wong_nganjuk_sakti_NganjukUtils_nganjukSignature(
        JNIEnv *env, jobject self, jobject context, jstring timestamp, jstring info) {
    unsigned long long hash = 14695981039346656037ULL;
    char hex[17];
    const char *text;

    if (timestamp != NULL) {
        text = (*env)->GetStringUTFChars(env, timestamp, NULL);
        hash = fnv1a(hash, text, strlen(text));
        (*env)->ReleaseStringUTFChars(env, timestamp, text);
    }
    hash = fnv1a(hash, "", 1);
    if (info != NULL) {
        text = (*env)->GetStringUTFChars(env, info, NULL);
        hash = fnv1a(hash, text, strlen(text));
        (*env)->ReleaseStringUTFChars(env, info, text);
    }
    snprintf(hex, sizeof hex, "%016llx", hash);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_wong_nganjuk_sakti_NganjukUtils_nganjukCipher(
        JNIEnv *env, jobject self, jobject context, jstring txid, jstring info, jstring key) {
    jsize len, i;
    jchar *chars, tmp;
    const char *steps, *step;
    jstring result;

    if (info == NULL) {
        return NULL;
    }
    len = (*env)->GetStringLength(env, info);
    chars = malloc(sizeof(jchar) * (len + 1));
    (*env)->GetStringRegion(env, info, 0, len, chars);

    if (txid != NULL) {
        steps = (*env)->GetStringUTFChars(env, txid, NULL);
        for (step = steps; *step != '\0'; ) {
            long n = 0;
            char op;
            while (*step == ' ') step++;
            if (*step == '\0') break;
            op = *step++;
            while (*step >= '0' && *step <= '9') n = n * 10 + (*step++ - '0');
            while (*step != '\0' && *step != ' ') step++;

            if (op == 'r') {
                for (i = 0; i < len / 2; i++) {
                    tmp = chars[i];
                    chars[i] = chars[len - 1 - i];
                    chars[len - 1 - i] = tmp;
                }
            } else if (op == 's') {
                if (n > len) n = len;
                memmove(chars, chars + n, sizeof(jchar) * (len - n));
                len -= (jsize) n;
            } else if (op == 'w' && len > 0) {
                tmp = chars[0];
                chars[0] = chars[n % len];
                chars[n % len] = tmp;
            }
        }
        (*env)->ReleaseStringUTFChars(env, txid, steps);
    }
    result = (*env)->NewString(env, chars, len);
    free(chars);
    return result;
}
