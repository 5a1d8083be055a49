/*
 * Stand-in for libcovault-appsec, the maker's native engine, which can't be had here.
 * It does no protection work: it implements only the natives that the Java side calls, logs
 * through android.util.Log under the tag "covault-appsec" what each one received, and answers
 * where the Java side reads an answer.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void logi(JNIEnv *env, const char *fmt, ...) {
	char buf[4096];
	va_list args;
	va_start(args, fmt);
	vsnprintf(buf, sizeof buf, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "covault-appsec");
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf; null becomes "". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
	buf[0] = 0;
	if (s) {
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	return buf;
}

/* Covault.nativeSetDeviceInfo(String, String) */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_Covault_nativeSetDeviceInfo(
		JNIEnv *env, jclass cls, jstring type, jstring value) {
	char t[256], v[1024];
	logi(env, "setDeviceInfo %s=%s", str(env, type, t, sizeof t), str(env, value, v, sizeof v));
}

/* AppSealingApplication.______(Context, AppSealingApplication, AssetManager, boolean) */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication__1_1_1_1_1_1(
		JNIEnv *env, jclass cls, jobject context, jobject app, jobject assets, jboolean isMainProcess) {
	logi(env, "______ isMainProcess=%s", isMainProcess ? "true" : "false");
}

/* AppSealingApplication.___(...): answers "key,value;key,value" from what it was given. */
JNIEXPORT jstring JNICALL Java_com_privofen_appsealing_AppSealingApplication__1_1_1(
		JNIEnv *env, jclass cls, jobject context, jobject app, jobject loader, jobject assets,
		jstring processName, jstring param, jstring dumpPath) {
	char name[256], vm[256], dump[1024], answer[2048];
	snprintf(answer, sizeof answer, "process,%s;vm,%s", str(env, processName, name, sizeof name),
			str(env, param, vm, sizeof vm));
	if (dumpPath)
		snprintf(answer + strlen(answer), sizeof answer - strlen(answer), ";dump,%s",
				str(env, dumpPath, dump, sizeof dump));
	logi(env, "___ %s", answer);
	return (*env)->NewStringUTF(env, answer);
}

/* AppSealingApplication.____(Context, ClassLoader, AssetManager) */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication__1_1_1_1(
		JNIEnv *env, jclass cls, jobject context, jobject loader, jobject assets) {
	logi(env, "____");
}

/* AppSealingApplication.ddd(Context, List<String>, int): the crash lines and seconds run. */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication_ddd(
		JNIEnv *env, jclass cls, jobject context, jobject lines, jint runningTime) {
	jclass list = (*env)->FindClass(env, "java/util/List");
	jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
	jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
	jint n = (*env)->CallIntMethod(env, lines, size);
	for (jint i = 0; i < n; ++i) {
		char line[2048];
		jobject item = (*env)->CallObjectMethod(env, lines, get, i);
		logi(env, "ddd %s", str(env, item, line, sizeof line));
		(*env)->DeleteLocalRef(env, item);
	}
	logi(env, "ddd runningTime=%d", runningTime);
}

/* AppSealingApplication.eee(AssetManager, ClassLoader) */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication_eee(
		JNIEnv *env, jclass cls, jobject assets, jobject loader) {
	logi(env, "eee");
}

/* AppSealingIPService.____(Messenger, int): sends one Message back with the pid in arg1. */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingIPService__1_1_1_1(
		JNIEnv *env, jclass cls, jobject messenger, jint pid) {
	logi(env, "ip_service ____ pid=%d", pid);
	jclass message = (*env)->FindClass(env, "android/os/Message");
	jobject msg = (*env)->CallStaticObjectMethod(env, message,
			(*env)->GetStaticMethodID(env, message, "obtain", "()Landroid/os/Message;"));
	(*env)->SetIntField(env, msg, (*env)->GetFieldID(env, message, "arg1", "I"), pid);
	jclass messengerClass = (*env)->GetObjectClass(env, messenger);
	(*env)->CallVoidMethod(env, messenger,
			(*env)->GetMethodID(env, messengerClass, "send", "(Landroid/os/Message;)V"), msg);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}
