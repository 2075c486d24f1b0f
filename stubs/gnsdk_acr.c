/*
 * Stand-in for the native ACR library, which can't be had here: the natives of jni.acr.GnsdkAcr.
 * Audio is fingerprinted by libchromaprint and looked up among the fingerprints given to the
 * query. No licence (gnsdk_acr_initialize always refuses), no recognition service.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <pthread.h>
#include <chromaprint.h>

/* return codes: 0 is success */
#define ACR_ERR_INVALID_ARG		1
#define ACR_ERR_LICENSE			2
#define ACR_ERR_NOT_INITIALIZED	3
#define ACR_ERR_NOT_FOUND		4
#define ACR_ERR_WRONG_ORDER		5
#define ACR_ERR_TIMEOUT			6

/* GnsdkAcr.gnsdk_acr_<name>(...), with each '_' of name written as _1 in its JNI name */
#define ACR_FN(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_jni_acr_GnsdkAcr_gnsdk_1acr_1##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

/* an option (key and value) or a fingerprint (hash, and its json as value); value is a global reference */
typedef struct entry { char *key; uint32_t hash; jobject value; struct entry *next; } entry_t;

/* gnsdk_acr_status_t and gnsdk_acr_match_source_t values of GnsdkAcr */
enum { STATUS_FP_STARTED = 45, STATUS_FP_GENERATED = 50, STATUS_SILENT = 70, STATUS_COMPLETE_LOCAL = 100,
	STATUS_ERROR = 600, STATUS_TRANSITION = 700 };
enum { MATCH_SOURCE_NONE = 0, MATCH_SOURCE_LOCAL = 2 };

enum { NO_STREAM, STREAMING, COMPLETE };

typedef struct {
	int			used;
	jobject		callbacks, callback_data;	/* global references, or NULL */
	jbyteArray	handle;						/* global reference: passed back as query_data */
	entry_t		*options, *fps;
	ChromaprintContext *chromaprint;
	int			state, sample_rate, num_channels, sample_bytes, block_frames;
	int			frames, peak;		/* frames written to the current block, and its loudest sample */
	int			last_silent;		/* whether the last block was silent, or -1 at the stream's start */
	long long	since_transition;	/* frames since the last transition or the stream's start */
} query_t;

/* guards the state of every query, for gnsdk_acr_query_wait_for_complete */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t completed = PTHREAD_COND_INITIALIZER;

/* a query handle is one byte: its slot in this table */
static query_t queries[256];

static query_t *get_query(JNIEnv *env, jbyteArray handle)
{
	jbyte slot;
	if (!handle || (*env)->GetArrayLength(env, handle) != 1) return NULL;
	(*env)->GetByteArrayRegion(env, handle, 0, 1, &slot);
	return queries[(unsigned char)slot].used ? &queries[(unsigned char)slot] : NULL;
}

static void drop_ref(JNIEnv *env, jobject *obj)
{
	if (*obj) (*env)->DeleteGlobalRef(env, *obj);
	*obj = NULL;
}

/* --------------------- Configuration Management ----------------------- */
ACR_FN(jint, initialize, jbyteArray license)
{
	return ACR_ERR_LICENSE;
}

ACR_FN(jint, shutdown)
{
	return ACR_ERR_NOT_INITIALIZED;
}

ACR_FN(jstring, get_1version)
{
	return (*env)->NewStringUTF(env, "1.0.0 stand-in");
}

ACR_FN(jstring, get_1build_1date)
{
	return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

/* --------------------- Query ----------------------- */
ACR_FN(jint, query_1create, jbyteArray user, jobject callbacks, jbyteArray callback_data, jobject out)
{
	int slot = 0;
	jbyteArray handle;
	if (!out) return ACR_ERR_INVALID_ARG;
	while (slot < 256 && queries[slot].used) slot++;
	if (slot == 256) return ACR_ERR_INVALID_ARG;
	handle = (*env)->NewByteArray(env, 1);
	(*env)->SetByteArrayRegion(env, handle, 0, 1, &(jbyte){ (jbyte)slot });
	(*env)->SetObjectField(env, out, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, out), "handle", "[B"), handle);
	/* NewGlobalRef gives NULL for null callbacks or callback data */
	queries[slot] = (query_t){ .used = 1, .callbacks = (*env)->NewGlobalRef(env, callbacks),
		.callback_data = (*env)->NewGlobalRef(env, callback_data), .handle = (*env)->NewGlobalRef(env, handle) };
	return 0;
}

static void free_entries(JNIEnv *env, entry_t *e)
{
	entry_t *next;
	for (; e; e = next) {
		next = e->next;
		free(e->key);
		(*env)->DeleteGlobalRef(env, e->value);
		free(e);
	}
}

ACR_FN(jint, query_1release, jbyteArray handle)
{
	query_t *q = get_query(env, handle);
	if (!q) return ACR_ERR_INVALID_ARG;
	free_entries(env, q->options);
	free_entries(env, q->fps);
	if (q->chromaprint) chromaprint_free(q->chromaprint);
	drop_ref(env, &q->callbacks);
	drop_ref(env, &q->callback_data);
	drop_ref(env, (jobject *)&q->handle);
	q->used = 0;
	return 0;
}

static entry_t *find_option(query_t *q, const char *key)
{
	entry_t *o = q->options;
	while (o && strcmp(o->key, key)) o = o->next;
	return o;
}

ACR_FN(jint, query_1option_1set, jbyteArray handle, jstring key, jstring value)
{
	query_t *q = get_query(env, handle);
	const char *k;
	entry_t *o;
	if (!q || !key || !value) return ACR_ERR_INVALID_ARG;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	if (!(o = find_option(q, k))) {
		o = calloc(1, sizeof(entry_t));
		o->key = strdup(k);
		o->next = q->options;
		q->options = o;
	}
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (o->value) (*env)->DeleteGlobalRef(env, o->value);
	o->value = (*env)->NewGlobalRef(env, value);
	return 0;
}

ACR_FN(jint, query_1option_1get, jbyteArray handle, jstring key, jobjectArray value)
{
	query_t *q = get_query(env, handle);
	const char *k;
	entry_t *o;
	if (!q || !key || !value || (*env)->GetArrayLength(env, value) < 1) return ACR_ERR_INVALID_ARG;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	o = find_option(q, k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (!o) return ACR_ERR_NOT_FOUND;
	(*env)->SetObjectArrayElement(env, value, 0, o->value);
	return 0;
}

/* --------------------- Audio FP Generation ----------------------- */
static void status(JNIEnv *env, query_t *q, int query_status, int len_audio, int code, float percent, const char *msg)
{
	if (!q->callbacks) return;
	(*env)->CallVoidMethod(env, q->callbacks,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, q->callbacks), "callback_status_fn", "([B[BIIIFILjava/lang/String;)V"),
		q->callback_data, q->handle, query_status, len_audio, code, percent, -1, msg ? (*env)->NewStringUTF(env, msg) : NULL);
}

static void result(JNIEnv *env, query_t *q, entry_t *match, float confidence)
{
	jclass cls;
	jobject data = NULL;
	if (!q->callbacks) return;
	if (match) {	/* a GnsdkHandle of the json's UTF-8 bytes */
		cls = (*env)->FindClass(env, "jni/manager/GnsdkHandle");
		data = (*env)->AllocObject(env, cls);
		(*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls, "handle", "[B"), (*env)->CallObjectMethod(env, match->value,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, match->value), "getBytes", "(Ljava/lang/String;)[B"),
			(*env)->NewStringUTF(env, "UTF-8")));
	}
	(*env)->CallVoidMethod(env, q->callbacks,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, q->callbacks), "callback_result_fn", "([B[BLjni/manager/GnsdkHandle;IIF)V"),
		q->callback_data, q->handle, data, match ? MATCH_SOURCE_LOCAL : MATCH_SOURCE_NONE, match ? 1 : 0, confidence);
}

/* ends the current block: its transition, silence or fingerprint, and its lookup */
static void end_block(JNIEnv *env, query_t *q)
{
	int silent = q->peak < 32768 / 100, bits, best = 5, size = 0;
	char *fp = NULL;
	uint32_t hash;
	entry_t *f, *match = NULL;
	if (q->last_silent >= 0 && silent != q->last_silent) {
		status(env, q, STATUS_TRANSITION, (int)(q->since_transition * 1000 / q->sample_rate), 0, 0, NULL);
		q->since_transition = 0;
	}
	q->since_transition += q->frames;
	q->last_silent = silent;
	q->frames = q->peak = 0;
	if (silent) {
		status(env, q, STATUS_SILENT, 0, 0, 100, NULL);
		return;
	}
	chromaprint_finish(q->chromaprint);
	if (!chromaprint_get_raw_fingerprint_size(q->chromaprint, &size) || !size
			|| !chromaprint_get_fingerprint(q->chromaprint, &fp) || !chromaprint_get_fingerprint_hash(q->chromaprint, &hash)) {
		status(env, q, STATUS_ERROR, 0, ACR_ERR_NOT_FOUND, 0, "block too short for a fingerprint");
	} else {
		status(env, q, STATUS_FP_GENERATED, 0, 0, 100, fp);
		/* the closest fingerprint of the query within 4 differing bits of hash */
		for (f = q->fps; f; f = f->next)
			if ((bits = __builtin_popcount(f->hash ^ hash)) < best) { best = bits; match = f; }
		result(env, q, match, match ? 1 - best / 32.0f : 0);
		status(env, q, STATUS_COMPLETE_LOCAL, 0, 0, 100, NULL);
	}
	chromaprint_dealloc(fp);
}

ACR_FN(jint, query_1init_1audio_1stream, jbyteArray handle, jint sample_rate, jint num_channels, jint pcm_format, jint fp_algo)
{
	query_t *q = get_query(env, handle);
	if (!q || sample_rate <= 0 || num_channels <= 0 || pcm_format < 0 || pcm_format > 1 || fp_algo < 1 || fp_algo > 3)
		return ACR_ERR_INVALID_ARG;
	if (!q->chromaprint) q->chromaprint = chromaprint_new(CHROMAPRINT_ALGORITHM_DEFAULT);
	q->sample_rate = sample_rate;
	q->num_channels = num_channels;
	q->sample_bytes = pcm_format + 1;
	q->block_frames = sample_rate * (fp_algo == 3 ? 6 : 3);	/* 1_6smq: 6 s blocks, the 1_3 ones 3 s */
	q->frames = q->peak = q->since_transition = 0;
	q->last_silent = -1;
	pthread_mutex_lock(&lock);
	q->state = STREAMING;
	pthread_mutex_unlock(&lock);
	return 0;
}

ACR_FN(jint, query_1write_1audio_1data, jbyteArray handle, jbyteArray pcm_data, jint num_bytes, jlong timestamp)
{
	query_t *q = get_query(env, handle);
	jbyte *bytes, *sample;
	int16_t *frame;
	int f, c;
	if (!q) return ACR_ERR_INVALID_ARG;
	if (q->state != STREAMING) return ACR_ERR_WRONG_ORDER;
	if (!pcm_data || num_bytes < 0 || num_bytes > (*env)->GetArrayLength(env, pcm_data)) return ACR_ERR_INVALID_ARG;
	bytes = (*env)->GetByteArrayElements(env, pcm_data, NULL);
	frame = malloc(sizeof(int16_t) * q->num_channels);
	for (f = 0; f < num_bytes / (q->num_channels * q->sample_bytes); f++) {
		if (!q->frames++) {
			chromaprint_start(q->chromaprint, q->sample_rate, q->num_channels);
			status(env, q, STATUS_FP_STARTED, 0, 0, 0, NULL);
		}
		for (c = 0; c < q->num_channels; c++) {
			sample = bytes + (f * q->num_channels + c) * q->sample_bytes;
			frame[c] = q->sample_bytes == 1 ? sample[0] * 256 : (int16_t)((uint8_t)sample[0] | sample[1] << 8);
			if (abs(frame[c]) > q->peak) q->peak = abs(frame[c]);
		}
		chromaprint_feed(q->chromaprint, frame, q->num_channels);
		if (q->frames == q->block_frames) end_block(env, q);
	}
	free(frame);
	(*env)->ReleaseByteArrayElements(env, pcm_data, bytes, JNI_ABORT);
	return 0;
}

ACR_FN(jint, query_1manual_1lookup, jbyteArray handle)
{
	query_t *q = get_query(env, handle);
	if (!q) return ACR_ERR_INVALID_ARG;
	if (q->state != STREAMING || !q->frames) return ACR_ERR_WRONG_ORDER;
	end_block(env, q);
	return 0;
}

ACR_FN(jint, query_1write_1complete, jbyteArray handle)
{
	query_t *q = get_query(env, handle);
	if (!q) return ACR_ERR_INVALID_ARG;
	if (q->state == NO_STREAM) return ACR_ERR_WRONG_ORDER;
	if (q->frames) end_block(env, q);
	pthread_mutex_lock(&lock);
	q->state = COMPLETE;
	pthread_cond_broadcast(&completed);
	pthread_mutex_unlock(&lock);
	return 0;
}

ACR_FN(jint, query_1wait_1for_1complete, jbyteArray handle, jint timeout_ms)
{
	query_t *q = get_query(env, handle);
	struct timespec deadline;
	long long ns;
	int rc = 0;
	if (!q) return ACR_ERR_INVALID_ARG;
	clock_gettime(CLOCK_REALTIME, &deadline);
	ns = deadline.tv_nsec + (timeout_ms < 0 ? 0 : timeout_ms) * 1000000LL;	/* a negative one does not wait */
	deadline.tv_sec += ns / 1000000000;
	deadline.tv_nsec = ns % 1000000000;
	pthread_mutex_lock(&lock);
	while (q->state != COMPLETE && rc != ETIMEDOUT)
		rc = timeout_ms == -1 ? pthread_cond_wait(&completed, &lock) : pthread_cond_timedwait(&completed, &lock, &deadline);
	rc = q->state == COMPLETE ? 0 : ACR_ERR_TIMEOUT;
	pthread_mutex_unlock(&lock);
	return rc;
}

ACR_FN(jint, query_1set_1fp_1data, jbyteArray handle, jstring data, jstring json)
{
	query_t *q = get_query(env, handle);
	const char *str;
	uint32_t *raw = NULL, hash;
	int size = 0, algorithm, ok;
	entry_t *f;
	if (!q || !data || !json) return ACR_ERR_INVALID_ARG;
	str = (*env)->GetStringUTFChars(env, data, NULL);
	ok = chromaprint_decode_fingerprint(str, strlen(str), &raw, &size, &algorithm, 1) && size > 0
		&& chromaprint_hash_fingerprint(raw, size, &hash);
	(*env)->ReleaseStringUTFChars(env, data, str);
	chromaprint_dealloc(raw);
	if (!ok) return ACR_ERR_INVALID_ARG;
	f = calloc(1, sizeof(entry_t));
	f->hash = hash;
	f->value = (*env)->NewGlobalRef(env, json);
	f->next = q->fps;
	q->fps = f;
	return 0;
}

ACR_FN(jint, query_1release_1callback)
{
	int slot;
	for (slot = 0; slot < 256; slot++) {
		drop_ref(env, &queries[slot].callbacks);
		drop_ref(env, &queries[slot].callback_data);
	}
	return 0;
}
