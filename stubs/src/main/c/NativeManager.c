/*
 * Stand-in for the maker's native directory reader, the JNI library "NativeManager" behind
 * com.zoho.za.ueba.server.adsync.NativeManager (user photos and single attributes read straight from
 * a domain controller). It answers as a directory whose users have no photos and no attributes beyond
 * those the directory sync reads: each call first connects to the domain controller it is given
 * ("host" or "host:port", port 389 by default) and answers ERR_MSG "Could not connect" when that fails.
 * The arguments are taken in the order PhotoSync and SyncUtil pass them:
 *   GetUsersWithPhoto(domain, user, password, dc, {guid}, filter, photoFolder)
 *       -> Properties with OBJECT_GUID and no PHOTO_PATH
 *   GetUsersWithPhotoInc(domain, user, password, dc, filter, cookie, sid, photoFolder)
 *       -> Properties with an empty "userPhotos" ArrayList and "COOKIE", an int[] holding the time
 *          of this read in seconds (the form the directory sync stand-in keeps in COOKIE_VALUE)
 *   GetUsersAttribute(domain, user, password, dc, attribute, filter)
 *       -> ArrayList with one Properties for the entry, without the attribute; empty when not reached
 * Built by the Maven build into target/native/libNativeManager.so (on java.library.path).
 */
#include <jni.h>
#include <netdb.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static jclass propertiesClass;
static jmethodID propertiesInit;
static jmethodID propertiesPut;
static jclass arrayListClass;
static jmethodID arrayListInit;
static jmethodID arrayListAdd;

JNIEXPORT void JNICALL Java_com_zoho_za_ueba_server_adsync_NativeManager_InitializeClassIDs(JNIEnv *env, jclass cls)
{
	jclass local = (*env)->FindClass(env, "java/util/Properties");
	propertiesClass = (*env)->NewGlobalRef(env, local);
	propertiesInit = (*env)->GetMethodID(env, propertiesClass, "<init>", "()V");
	propertiesPut = (*env)->GetMethodID(env, propertiesClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	local = (*env)->FindClass(env, "java/util/ArrayList");
	arrayListClass = (*env)->NewGlobalRef(env, local);
	arrayListInit = (*env)->GetMethodID(env, arrayListClass, "<init>", "()V");
	arrayListAdd = (*env)->GetMethodID(env, arrayListClass, "add", "(Ljava/lang/Object;)Z");
}

/* 1 when a TCP connection to the controller "host[:port]" opens within 10 seconds. */
static int reachable(JNIEnv *env, jstring dc)
{
	char host[256];
	const char *port = "389";
	const char *text;
	char *colon;
	struct addrinfo hints, *found, *ai;
	struct timeval timeout = {10, 0};
	int ok = 0;

	if (dc == NULL)
	{
		return 0;
	}
	text = (*env)->GetStringUTFChars(env, dc, NULL);
	strncpy(host, text, sizeof(host) - 1);
	host[sizeof(host) - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, dc, text);
	colon = strrchr(host, ':');
	if (colon != NULL && strchr(host, ':') == colon)
	{
		*colon = '\0';
		port = colon + 1;
	}
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &found) != 0)
	{
		return 0;
	}
	for (ai = found; ai != NULL && !ok; ai = ai->ai_next)
	{
		int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
		{
			continue;
		}
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
		ok = connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
		close(fd);
	}
	freeaddrinfo(found);
	return ok;
}

static void put(JNIEnv *env, jobject props, const char *key, jobject value)
{
	(*env)->CallObjectMethod(env, props, propertiesPut, (*env)->NewStringUTF(env, key), value);
}

static jobject newProperties(JNIEnv *env)
{
	return (*env)->NewObject(env, propertiesClass, propertiesInit);
}

JNIEXPORT jobject JNICALL Java_com_zoho_za_ueba_server_adsync_NativeManager_GetUsersWithPhoto(JNIEnv *env, jclass cls,
	jstring domain, jstring user, jstring password, jstring dc, jstring guid, jstring filter, jstring photoFolder)
{
	jobject props = newProperties(env);
	if (!reachable(env, dc))
	{
		put(env, props, "ERR_MSG", (*env)->NewStringUTF(env, "Could not connect"));
		return props;
	}
	if (guid != NULL)
	{
		put(env, props, "OBJECT_GUID", guid);
	}
	return props;
}

JNIEXPORT jobject JNICALL Java_com_zoho_za_ueba_server_adsync_NativeManager_GetUsersWithPhotoInc(JNIEnv *env, jclass cls,
	jstring domain, jstring user, jstring password, jstring dc, jstring filter, jintArray cookie, jlong sid, jstring photoFolder)
{
	jobject props = newProperties(env);
	jintArray next;
	jint now = (jint) time(NULL);
	if (!reachable(env, dc))
	{
		put(env, props, "ERR_MSG", (*env)->NewStringUTF(env, "Could not connect"));
		return props;
	}
	put(env, props, "userPhotos", (*env)->NewObject(env, arrayListClass, arrayListInit));
	next = (*env)->NewIntArray(env, 1);
	(*env)->SetIntArrayRegion(env, next, 0, 1, &now);
	put(env, props, "COOKIE", next);
	return props;
}

JNIEXPORT jobject JNICALL Java_com_zoho_za_ueba_server_adsync_NativeManager_GetUsersAttribute(JNIEnv *env, jclass cls,
	jstring domain, jstring user, jstring password, jstring dc, jstring attribute, jstring filter)
{
	jobject entries = (*env)->NewObject(env, arrayListClass, arrayListInit);
	if (reachable(env, dc))
	{
		(*env)->CallBooleanMethod(env, entries, arrayListAdd, newProperties(env));
	}
	return entries;
}
