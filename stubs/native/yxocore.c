/*
 * Stand-in for libYxoCore (the maker's native library, not to be had here): only
 * com.minolia.utils.SecTool.toEncode(Context, String). It returns the lowercase hex SHA-256 of
 * context.getPackageName() + ":" + content, computed through java.security.MessageDigest.
 * The backend stand-in (standin.backend.BackendStandIn.sec) computes the same to check "sec".
 */
#include <jni.h>

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject arg) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) return NULL;
    return arg == NULL ? (*env)->CallObjectMethod(env, obj, m) : (*env)->CallObjectMethod(env, obj, m, arg);
}

JNIEXPORT jstring JNICALL
Java_com_minolia_utils_SecTool_toEncode(JNIEnv *env, jclass clazz, jobject context, jstring content) {
    if (context == NULL || content == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "context or content");
        return NULL;
    }
    jobject text = call(env, context, "getPackageName", "()Ljava/lang/String;", NULL);
    if (text == NULL) return NULL;
    const char *concat = "(Ljava/lang/String;)Ljava/lang/String;";
    text = call(env, text, "concat", concat, (*env)->NewStringUTF(env, ":"));
    if (text == NULL) return NULL;
    text = call(env, text, "concat", concat, content);
    if (text == NULL) return NULL;
    jbyteArray bytes = call(env, text, "getBytes", "(Ljava/lang/String;)[B", (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL) return NULL;

    jclass mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
    if (mdClass == NULL) return NULL;
    jmethodID getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance, (*env)->NewStringUTF(env, "SHA-256"));
    if (md == NULL) return NULL;
    jbyteArray digest = call(env, md, "digest", "([B)[B", bytes);
    if (digest == NULL) return NULL;

    jsize n = (*env)->GetArrayLength(env, digest);
    jbyte buf[64];
    if (n > 32) n = 32;
    (*env)->GetByteArrayRegion(env, digest, 0, n, buf);
    static const char hex[] = "0123456789abcdef";
    char out[65];
    for (jsize i = 0; i < n; i++) {
        out[2 * i] = hex[(buf[i] >> 4) & 0xf];
        out[2 * i + 1] = hex[buf[i] & 0xf];
    }
    out[2 * n] = '\0';
    return (*env)->NewStringUTF(env, out);
}
