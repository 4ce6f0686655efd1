/*
 * Stand-in for the game's native side, not the game's own code: the JNI functions of the native
 * methods the modules declare. Each hands what it got to the Java class standin.NativeSide,
 * which keeps it for a run to read.
 */
#include <jni.h>
#include <stdarg.h>

static void hand_on(JNIEnv *env, const char *method, const char *signature, ...) {
	jclass keeper = (*env)->FindClass(env, "standin/NativeSide");
	jmethodID id = (*env)->GetStaticMethodID(env, keeper, method, signature);
	va_list args;
	va_start(args, signature);
	(*env)->CallStaticVoidMethodV(env, keeper, id, args);
	va_end(args);
}

JNIEXPORT void JNICALL Java_com_daldavel_cpi_chartboost_ChartBoostManager_nativeChartboostInitialize(
		JNIEnv *env, jobject self) {
	hand_on(env, "chartboostInitialize", "()V");
}

JNIEXPORT void JNICALL Java_com_daldavel_cpi_chartboost_ChartBoostManager_nativeChartboostCallback(
		JNIEnv *env, jobject self, jint resultType) {
	hand_on(env, "chartboostCallback", "(I)V", resultType);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inapp_DefaultBilling_nativeInAppCallback(
		JNIEnv *env, jobject self, jint callBackRef, jint resultCode, jstring pid, jint quantity,
		jstring hubuid, jstring orderKey, jstring message) {
	hand_on(env, "inAppCallback",
			"(IILjava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			callBackRef, resultCode, pid, quantity, hubuid, orderKey, message);
}
