/*
 * Stand-in for the office's native library System/env, which common.util.SysInfoTool loads.
 * Built with: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o env env.c
 * The display DPI, the uninstall check and the desktop's MIME registration are host matters
 * and get plain answers (96, 0, 0).
 */
#include <jni.h>
#include <netdb.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <arpa/inet.h>

static jstring homePath(JNIEnv *env, const char *dir)
{
	char path[4096];
	const char *home = getenv("HOME");
	snprintf(path, sizeof(path), "%s/%s", home ? home : "", dir);
	return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jstring JNICALL Java_common_util_SysInfoTool_getCurrUserName(JNIEnv *env, jclass cls)
{
	struct passwd *pw = getpwuid(getuid());
	return (*env)->NewStringUTF(env, pw ? pw->pw_name : "");
}

JNIEXPORT jstring JNICALL Java_common_util_SysInfoTool_getCurrUserDesktopPath(JNIEnv *env, jclass cls)
{
	return homePath(env, "Desktop");
}

JNIEXPORT jstring JNICALL Java_common_util_SysInfoTool_getCurrUserTemplatePath(JNIEnv *env, jclass cls)
{
	return homePath(env, "Templates");
}

JNIEXPORT void JNICALL Java_common_util_SysInfoTool_fileCpToDest(JNIEnv *env, jclass cls, jstring source, jstring dest)
{
	const char *s = (*env)->GetStringUTFChars(env, source, NULL);
	const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
	FILE *in = fopen(s, "rb");
	FILE *out = in ? fopen(d, "wb") : NULL;
	char buf[8192];
	size_t n;
	while (out && (n = fread(buf, 1, sizeof(buf), in)) > 0)
		fwrite(buf, 1, n, out);
	if (out)
		fclose(out);
	if (in)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, source, s);
	(*env)->ReleaseStringUTFChars(env, dest, d);
}

JNIEXPORT void JNICALL Java_common_util_SysInfoTool_chgFileMode(JNIEnv *env, jclass cls, jstring file, jint mode)
{
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	chmod(f, (mode_t) mode);
	(*env)->ReleaseStringUTFChars(env, file, f);
}

JNIEXPORT jint JNICALL Java_common_util_SysInfoTool_doExit(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_common_util_SysInfoTool_crtYozoMimeType(JNIEnv *env, jclass cls, jint mime, jint all)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_common_util_SysInfoTool_updateYozoXmlMime(JNIEnv *env, jclass cls, jint type, jint mime, jint all)
{
	return 0;
}

JNIEXPORT void JNICALL Java_common_util_SysInfoTool_unlinkFile(JNIEnv *env, jclass cls, jstring file)
{
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	unlink(f);
	(*env)->ReleaseStringUTFChars(env, file, f);
}

JNIEXPORT jfloat JNICALL Java_common_util_SysInfoTool_getDPIByJni(JNIEnv *env, jclass cls)
{
	return 96.0f;
}

JNIEXPORT jstring JNICALL Java_common_util_SysInfoTool_resolveHost(JNIEnv *env, jclass cls, jstring host, jint buffLen)
{
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	struct addrinfo hints, *res = NULL;
	char addr[INET_ADDRSTRLEN] = "";
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	if (getaddrinfo(h, NULL, &hints, &res) == 0 && res) {
		inet_ntop(AF_INET, &((struct sockaddr_in *) res->ai_addr)->sin_addr, addr, sizeof(addr));
		freeaddrinfo(res);
	}
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (buffLen >= 0 && buffLen < (jint) sizeof(addr))
		addr[buffLen] = '\0';
	return (*env)->NewStringUTF(env, addr);
}
