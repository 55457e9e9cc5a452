/*
 * Stand-in for the native library "wtp" (libwtp.so), which
 * com.pelsavio.lib.urlrating.UrlRating loads with System.loadLibrary("wtp") and whose
 * functions com.pelsavio.lib.urlrating.TmmsJni declares as natives. The real library
 * can't be had; this is a small working replacement written from those Java callers.
 * It holds only the natives that the Java code calls (TmmsJni.getResultFromRatingServer
 * is declared but never called, so it is left out).
 *
 * Built by the Maven build (pom.xml, antrun execution "wtp-native") with gcc into
 * target/native/libwtp.so, which is on java.library.path for the tests and the start.
 *
 * Protocol with the rating server (its stand-in: stubs/java/com/pelsavio/stubs/wtp/RatingServer.java):
 *   request: GET <server>/rating?host=<host>&path=<path>&port=<port>
 *            values percent-encoded (UTF-8, all but A-Z a-z 0-9 - . _ ~);
 *            <server> is the JVM system property "wtp.server" (scheme, host and port, e.g.
 *            "http://127.0.0.1:8765"), default DEFAULT_SERVER below.
 *   answer:  HTTP 200, text/plain, one line "type=<int>;score=<int>;risk=<int>"
 *            (type: a URL category 0-90 as in GlobalConstants' WTP group maps).
 *
 * Natives:
 *   int getURLInfo(String url): url is a URL without its scheme ("host[:port][/path][?query]");
 *     reports host (lower case, without user info and port) and path (starting with "/",
 *     "/" when empty) through TmmsJni.cb_tmmsGetHostPath; 0, or -1 for a URL it can't split
 *     (null, empty host, white space, or a scheme still present).
 *   String getRequestURL(String host, String path, String port): the request above.
 *   int parseResponse(String response): reads the answer above and reports type, score and
 *     risk through TmmsJni.cb_tmmsGetReputationResult; 0, or -1 for an answer it can't read.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_SERVER "http://127.0.0.1:8765"

static char *dup_jstring(JNIEnv *env, jstring s)
{
	const char *utf;
	char *copy;

	if (s == NULL)
		return NULL;
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	if (utf == NULL)
		return NULL;
	copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

JNIEXPORT jint JNICALL
Java_com_pelsavio_lib_urlrating_TmmsJni_getURLInfo(JNIEnv *env, jclass cls, jstring jurl)
{
	char *url, *host, *path, *p;
	size_t hostlen;
	jmethodID cb;
	jstring jhost, jpath;
	int ret = -1;

	url = dup_jstring(env, jurl);
	if (url == NULL)
		return -1;
	for (p = url; *p; p++)
		if (isspace((unsigned char)*p))
			goto out;

	hostlen = strcspn(url, "/?#");
	/* "scheme://..." leaves a host part ending in ':' */
	if (hostlen > 0 && url[hostlen - 1] == ':')
		goto out;
	p = url + hostlen;
	/* path: what follows the host, always starting with '/' */
	path = malloc(strlen(p) + 2);
	if (path == NULL)
		goto out;
	if (*p == '/')
		strcpy(path, p);
	else {
		path[0] = '/';
		strcpy(path + 1, p);
	}
	url[hostlen] = '\0';

	host = strrchr(url, '@');
	host = (host != NULL) ? host + 1 : url;
	p = strrchr(host, ':');
	if (p != NULL && strspn(p + 1, "0123456789") == strlen(p + 1))
		*p = '\0';
	for (p = host; *p; p++)
		*p = (char)tolower((unsigned char)*p);

	if (*host != '\0') {
		cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetHostPath",
				"(Ljava/lang/String;Ljava/lang/String;)V");
		jhost = (*env)->NewStringUTF(env, host);
		jpath = (*env)->NewStringUTF(env, path);
		if (cb != NULL && jhost != NULL && jpath != NULL) {
			(*env)->CallStaticVoidMethod(env, cls, cb, jhost, jpath);
			if (!(*env)->ExceptionCheck(env))
				ret = 0;
		}
	}
	free(path);
out:
	free(url);
	return ret;
}

/* appends s percent-encoded to out (which has room for 3 * strlen(s) more) */
static void append_encoded(char *out, const char *s)
{
	static const char hex[] = "0123456789ABCDEF";
	char *o = out + strlen(out);

	for (; s != NULL && *s; s++) {
		unsigned char c = (unsigned char)*s;
		if (isalnum(c) || c == '-' || c == '.' || c == '_' || c == '~')
			*o++ = (char)c;
		else {
			*o++ = '%';
			*o++ = hex[c >> 4];
			*o++ = hex[c & 15];
		}
	}
	*o = '\0';
}

/* the system property "wtp.server", or NULL */
static char *server_setting(JNIEnv *env)
{
	jclass sys;
	jmethodID get;
	jstring key, value;
	char *server = NULL;

	sys = (*env)->FindClass(env, "java/lang/System");
	if (sys == NULL)
		return NULL;
	get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	key = (*env)->NewStringUTF(env, "wtp.server");
	if (get != NULL && key != NULL) {
		value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		else
			server = dup_jstring(env, value);
	}
	return server;
}

JNIEXPORT jstring JNICALL
Java_com_pelsavio_lib_urlrating_TmmsJni_getRequestURL(JNIEnv *env, jclass cls,
		jstring jhost, jstring jpath, jstring jport)
{
	char *server, *host, *path, *port, *req;
	size_t len;
	jstring result = NULL;

	(void)cls;
	server = server_setting(env);
	if (server == NULL || *server == '\0') {
		free(server);
		server = strdup(DEFAULT_SERVER);
	}
	len = strlen(server);
	while (len > 0 && server[len - 1] == '/')
		server[--len] = '\0';

	host = dup_jstring(env, jhost);
	path = dup_jstring(env, jpath);
	port = dup_jstring(env, jport);
	req = malloc(len + 40 + 3 * ((host ? strlen(host) : 0) + (path ? strlen(path) : 0)
			+ (port ? strlen(port) : 0)));
	if (req != NULL) {
		sprintf(req, "%s/rating?host=", server);
		append_encoded(req, host);
		strcat(req, "&path=");
		append_encoded(req, path);
		strcat(req, "&port=");
		append_encoded(req, port);
		result = (*env)->NewStringUTF(env, req);
	}
	free(req);
	free(port);
	free(path);
	free(host);
	free(server);
	return result;
}

JNIEXPORT jint JNICALL
Java_com_pelsavio_lib_urlrating_TmmsJni_parseResponse(JNIEnv *env, jclass cls, jstring jresponse)
{
	char *response, *p;
	int type, score, risk, end = -1;
	jmethodID cb;
	int ret = -1;

	response = dup_jstring(env, jresponse);
	if (response == NULL)
		return -1;
	if (sscanf(response, " type=%d;score=%d;risk=%d%n", &type, &score, &risk, &end) == 3 && end > 0) {
		for (p = response + end; *p && isspace((unsigned char)*p); p++)
			;
		if (*p == '\0') {
			cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetReputationResult", "(III)V");
			if (cb != NULL) {
				(*env)->CallStaticVoidMethod(env, cls, cb, (jint)type, (jint)score, (jint)risk);
				if (!(*env)->ExceptionCheck(env))
					ret = 0;
			}
		}
	}
	free(response);
	return ret;
}
