/*
 * Stand-in for the native ACR library, which can't be had here. It implements the natives of
 * jni.acr.GnsdkAcr through JNI: queries and their options. It has no licence, so
 * gnsdk_acr_initialize always refuses, and no recognition service.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* return codes: 0 is success */
#define ACR_ERR_INVALID_ARG		1
#define ACR_ERR_LICENSE			2
#define ACR_ERR_NOT_INITIALIZED	3
#define ACR_ERR_NOT_FOUND		4
#define ACR_ERR_WRONG_ORDER		5
#define ACR_ERR_TIMEOUT			6

/* JNI name of GnsdkAcr.gnsdk_acr_<name>, with each '_' of name written as _1 */
#define ACR_FN(ret, name)	JNIEXPORT ret JNICALL Java_jni_acr_GnsdkAcr_gnsdk_1acr_1##name

typedef struct option { char *key, *value; struct option *next; } option_t;

typedef struct {
	int			used;
	jobject		callbacks, callback_data;	/* global references, or NULL */
	jbyteArray	handle;						/* global reference: passed back as query_data */
	option_t	*options;
} query_t;

/* a query handle is one byte: its slot in this table */
static query_t queries[256];

static query_t *get_query(JNIEnv *env, jbyteArray handle)
{
	jbyte slot;
	if (!handle || (*env)->GetArrayLength(env, handle) != 1) return NULL;
	(*env)->GetByteArrayRegion(env, handle, 0, 1, &slot);
	return queries[(unsigned char)slot].used ? &queries[(unsigned char)slot] : NULL;
}

static jobject global_ref(JNIEnv *env, jobject obj)
{
	return obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void drop_ref(JNIEnv *env, jobject *obj)
{
	if (*obj) (*env)->DeleteGlobalRef(env, *obj);
	*obj = NULL;
}

/* --------------------- Configuration Management ----------------------- */
ACR_FN(jint, initialize)(JNIEnv *env, jclass cls, jbyteArray license)
{
	return ACR_ERR_LICENSE;
}

ACR_FN(jint, shutdown)(JNIEnv *env, jclass cls)
{
	return ACR_ERR_NOT_INITIALIZED;
}

ACR_FN(jstring, get_1version)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "1.0.0 stand-in");
}

ACR_FN(jstring, get_1build_1date)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

/* --------------------- Query ----------------------- */
ACR_FN(jint, query_1create)(JNIEnv *env, jclass cls, jbyteArray user, jobject callbacks, jbyteArray callback_data, jobject out)
{
	int slot = 0;
	jbyte id;
	jbyteArray handle;
	if (!out) return ACR_ERR_INVALID_ARG;
	while (slot < 256 && queries[slot].used) slot++;
	if (slot == 256) return ACR_ERR_INVALID_ARG;
	id = (jbyte)slot;
	handle = (*env)->NewByteArray(env, 1);
	(*env)->SetByteArrayRegion(env, handle, 0, 1, &id);
	(*env)->SetObjectField(env, out, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, out), "handle", "[B"), handle);
	memset(&queries[slot], 0, sizeof(query_t));
	queries[slot].used = 1;
	queries[slot].callbacks = global_ref(env, callbacks);
	queries[slot].callback_data = global_ref(env, callback_data);
	queries[slot].handle = global_ref(env, handle);
	return 0;
}

ACR_FN(jint, query_1release)(JNIEnv *env, jclass cls, jbyteArray handle)
{
	query_t *q = get_query(env, handle);
	option_t *o;
	if (!q) return ACR_ERR_INVALID_ARG;
	while ((o = q->options)) {
		q->options = o->next;
		free(o->key);
		free(o->value);
		free(o);
	}
	drop_ref(env, &q->callbacks);
	drop_ref(env, &q->callback_data);
	drop_ref(env, (jobject *)&q->handle);
	q->used = 0;
	return 0;
}

static option_t *find_option(query_t *q, const char *key)
{
	option_t *o = q->options;
	while (o && strcmp(o->key, key)) o = o->next;
	return o;
}

ACR_FN(jint, query_1option_1set)(JNIEnv *env, jclass cls, jbyteArray handle, jstring key, jstring value)
{
	query_t *q = get_query(env, handle);
	const char *k, *v;
	option_t *o;
	if (!q || !key || !value) return ACR_ERR_INVALID_ARG;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	v = (*env)->GetStringUTFChars(env, value, NULL);
	if (!(o = find_option(q, k))) {
		o = calloc(1, sizeof(option_t));
		o->key = strdup(k);
		o->next = q->options;
		q->options = o;
	}
	free(o->value);
	o->value = strdup(v);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
	return 0;
}

ACR_FN(jint, query_1option_1get)(JNIEnv *env, jclass cls, jbyteArray handle, jstring key, jobjectArray value)
{
	query_t *q = get_query(env, handle);
	const char *k;
	option_t *o;
	if (!q || !key || !value || (*env)->GetArrayLength(env, value) < 1) return ACR_ERR_INVALID_ARG;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	o = find_option(q, k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (!o) return ACR_ERR_NOT_FOUND;
	(*env)->SetObjectArrayElement(env, value, 0, (*env)->NewStringUTF(env, o->value));
	return 0;
}

/* --------------------- Audio FP Generation: not yet in the stand-in ----------------------- */
ACR_FN(jint, query_1wait_1for_1complete)(JNIEnv *env, jclass cls, jbyteArray handle, jint timeout_ms)
{
	return get_query(env, handle) ? ACR_ERR_WRONG_ORDER : ACR_ERR_INVALID_ARG;
}

ACR_FN(jint, query_1init_1audio_1stream)(JNIEnv *env, jclass cls, jbyteArray handle, jint sample_rate, jint num_channels, jint pcm_format, jint fp_algo)
{
	return get_query(env, handle) ? ACR_ERR_WRONG_ORDER : ACR_ERR_INVALID_ARG;
}

ACR_FN(jint, query_1write_1audio_1data)(JNIEnv *env, jclass cls, jbyteArray handle, jbyteArray pcm_data, jint num_bytes, jlong timestamp)
{
	return get_query(env, handle) ? ACR_ERR_WRONG_ORDER : ACR_ERR_INVALID_ARG;
}

ACR_FN(jint, query_1write_1complete)(JNIEnv *env, jclass cls, jbyteArray handle)
{
	return get_query(env, handle) ? ACR_ERR_WRONG_ORDER : ACR_ERR_INVALID_ARG;
}

ACR_FN(jint, query_1manual_1lookup)(JNIEnv *env, jclass cls, jbyteArray handle)
{
	return get_query(env, handle) ? ACR_ERR_WRONG_ORDER : ACR_ERR_INVALID_ARG;
}

ACR_FN(jint, query_1set_1fp_1data)(JNIEnv *env, jclass cls, jbyteArray handle, jstring data, jstring json)
{
	return get_query(env, handle) ? ACR_ERR_WRONG_ORDER : ACR_ERR_INVALID_ARG;
}

ACR_FN(jint, query_1release_1callback)(JNIEnv *env, jclass cls)
{
	return ACR_ERR_WRONG_ORDER;
}
