/* Stand-in for the game's native library (libcocos2dcpp.so), whose C++ side is not in this project:
 * it implements jniHelper.JavaReturnCode and logs each code and message the game receives
 * through android.util.Log, tag "game". */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_cynovio_golddigger_jniHelper_JavaReturnCode(JNIEnv *env, jclass cls, jint command, jstring msg)
{
	const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : "null";
	size_t size = strlen(text) + 16;
	char *line = malloc(size);
	snprintf(line, size, "%d %s", (int) command, text);
	if (msg) {
		(*env)->ReleaseStringUTFChars(env, msg, text);
	}
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
	free(line);
}
