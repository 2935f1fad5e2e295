/*
 * Stand-in for the iNigma engine's native library libi-nigma_core (not to be had): it holds no
 * licence and takes none, so the licence status stays "not valid" whatever data is set, and it
 * decodes nothing. Its licence request is an address on the licence server named by the system
 * property inigma.license.server (the stand-in inigma.LicenseServer on this machine in tests).
 */
#include <jni.h>
#include <stdio.h>

#define ENGINE(name) Java_com_welvavik_products_inigma_1sdk_1pro_sdk_1pro_engine_CEngine_##name

JNIEXPORT void JNICALL ENGINE(Init)(JNIEnv *env, jobject engine, jobject activity) {}

JNIEXPORT void JNICALL ENGINE(UnInit)(JNIEnv *env, jobject engine) {}

JNIEXPORT jint JNICALL ENGINE(Decode)(JNIEnv *env, jobject engine, jbyteArray frame, jint width, jint height) {
    return -1;
}

JNIEXPORT jboolean JNICALL ENGINE(GetResults)(JNIEnv *env, jobject engine, jbyteArray result) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL ENGINE(GetSymbolType)(JNIEnv *env, jobject engine) { return 0; }

JNIEXPORT jint JNICALL ENGINE(GetSymbolMode)(JNIEnv *env, jobject engine) { return 0; }

JNIEXPORT jint JNICALL ENGINE(GetSymbolVersion)(JNIEnv *env, jobject engine) { return 0; }

/* No session starts without a licence. */
JNIEXPORT jboolean JNICALL ENGINE(StartSession)(JNIEnv *env, jobject engine, jint flags) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL ENGINE(StopSession)(JNIEnv *env, jobject engine) {}

JNIEXPORT void JNICALL ENGINE(SetLicenseData)(JNIEnv *env, jobject engine, jbyteArray data) {}

JNIEXPORT jint JNICALL ENGINE(GetLicenseStatus)(JNIEnv *env, jobject engine) { return 0; }

JNIEXPORT jstring JNICALL ENGINE(GetLicenseRequest)(JNIEnv *env, jobject engine, jint flags) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring server = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "inigma.license.server"),
            (*env)->NewStringUTF(env, "https://license.inigma.example"));
    const char *address = (*env)->GetStringUTFChars(env, server, NULL);
    char url[1024];
    snprintf(url, sizeof url, "%s/license?version=%d", address, (int) flags);
    (*env)->ReleaseStringUTFChars(env, server, address);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL ENGINE(SetDecodeParameter)(JNIEnv *env, jobject engine, jint id, jint value) {}

JNIEXPORT jstring JNICALL ENGINE(GetEngineVersion)(JNIEnv *env, jobject engine) {
    return (*env)->NewStringUTF(env, "stand-in");
}
