/*
 * Stand-in for the game's native library libvip777 (the cocos2d-x engine and the game). It
 * implements the native methods the Java side calls and only logs each call with its arguments
 * through android.util.Log, under the tag "vip777", as the native code logs to logcat.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *name, jint index, jstring param) {
	const char *text = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
	char line[8192];
	if (index < 0 && !text)
		snprintf(line, sizeof line, "%s", name);
	else
		snprintf(line, sizeof line, "%s %d %s", name, (int) index, text ? text : "null");
	if (text)
		(*env)->ReleaseStringUTFChars(env, param, text);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "vip777"),
			(*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_lantafen_vip777doithuong_VIP777_vip777nativeInit(JNIEnv *env,
		jobject self) {
	logLine(env, "vip777nativeInit", -1, NULL);
}

JNIEXPORT void JNICALL Java_com_lantafen_vip777doithuong_VIP777_vip777nativecall(JNIEnv *env,
		jobject self, jint index, jstring param) {
	logLine(env, "vip777nativecall", index, param);
}

JNIEXPORT void JNICALL Java_card_lib_util_FacebookHelper_fbnativeCallback(JNIEnv *env,
		jclass cls, jint cbIndex, jstring params) {
	logLine(env, "fbnativeCallback", cbIndex, params);
}
