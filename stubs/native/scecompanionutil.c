/*
 * Stand-in for the native library "scecompanionutil" behind CompanionUtilTokenUtil.
 * The real library is not available here. Both functions hand their argument back
 * unchanged: nothing is converted or decoded.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceConvert(JNIEnv *env, jclass cls, jstring src)
{
    return src;
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceInvert(JNIEnv *env, jclass cls, jstring src)
{
    return src;
}
