/* Placeholder: replaced by the engine stand-in (issue 3). */
#include <jni.h>
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_InitEngine(JNIEnv *env, jclass c, jobject ctx, jstring a, jstring b, jstring k) { return -1; }
JNIEXPORT jstring JNICALL Java_com_pelrofen_nativelib_BankCardScan_GetVersion(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "stub"); }
