/*
 * Stand-in for the MediaKit native library that RTMPClient, codecs.VideoCodec and
 * codecs.AudioCodec load. It is not the original library: it hands each call on to Debian's
 * librtmp (RTMP sessions), libyuv with x264 (camera frames to H.264) and LAME (MP3 encoding, and
 * decoding through its hip decoder). The Java side holds ints: each one indexes the slot table
 * below, from 1 (0 is none). Built into libMediaKit.so by stubs/setup.sh.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <stdint.h>
#include <librtmp/rtmp.h>
#include <x264.h>
#include <libyuv.h>
#include <lame/lame.h>

#define MAX_SLOTS 256
#define PCM_MAX (1152 * 32)

enum { KIND_RTMP = 1, KIND_VIDEO, KIND_MP3ENC, KIND_MP3DEC };

typedef struct {
	x264_t *x264;
	int in_w, in_h, out_w, out_h, rotation, yv12;
	uint8_t *rotated, *scaled;
	int64_t pts;
} Video;

typedef struct {
	int kind;
	void *ptr;
	char *url; /* librtmp keeps pointers into the URL it was set up with */
	pthread_mutex_t lock;
} Slot;

static Slot slots[MAX_SLOTS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t init_once = PTHREAD_ONCE_INIT;

static void init_slots(void) {
	for (int i = 0; i < MAX_SLOTS; i++)
		pthread_mutex_init(&slots[i].lock, NULL);
}

static int slot_put(int kind, void *ptr) {
	pthread_once(&init_once, init_slots);
	pthread_mutex_lock(&table_lock);
	for (int i = 1; i < MAX_SLOTS; i++) {
		if (slots[i].kind == 0) {
			slots[i].kind = kind;
			slots[i].ptr = ptr;
			slots[i].url = NULL;
			pthread_mutex_unlock(&table_lock);
			return i;
		}
	}
	pthread_mutex_unlock(&table_lock);
	return 0;
}

static Slot *slot_get(int h, int kind) {
	if (h <= 0 || h >= MAX_SLOTS || slots[h].kind != kind)
		return NULL;
	return &slots[h];
}

static void slot_clear(Slot *s) {
	pthread_mutex_lock(&table_lock);
	s->kind = 0;
	s->ptr = NULL;
	pthread_mutex_unlock(&table_lock);
}

/* ---------------- RTMPClient ---------------- */

#define RTMP_FN(ret, name) JNIEXPORT ret JNICALL Java_com_braravel_RTMPClient_##name
#define RTMP_OF(h) Slot *s = slot_get(h, KIND_RTMP); RTMP *r = s ? (RTMP *) s->ptr : NULL

RTMP_FN(jint, RTMPAlloc)(JNIEnv *env, jclass cls) {
	RTMP *r = RTMP_Alloc();
	return r ? slot_put(KIND_RTMP, r) : 0;
}

RTMP_FN(jint, RTMPInit)(JNIEnv *env, jclass cls, jint h) {
	RTMP_OF(h);
	if (!r) return 0;
	RTMP_Init(r);
	return 1;
}

/* locks the session's slot, or returns NULL once another thread has freed it */
static RTMP *rtmp_lock(int h, Slot **out) {
	Slot *s = slot_get(h, KIND_RTMP);
	if (!s) return NULL;
	pthread_mutex_lock(&s->lock);
	if (s->kind != KIND_RTMP) {
		pthread_mutex_unlock(&s->lock);
		return NULL;
	}
	*out = s;
	return s->ptr;
}

RTMP_FN(jint, RTMPFree)(JNIEnv *env, jclass cls, jint h) {
	Slot *s;
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return 0;
	free(s->url);
	s->url = NULL;
	slot_clear(s);
	RTMP_Close(r);
	RTMP_Free(r);
	pthread_mutex_unlock(&s->lock);
	return 1;
}

RTMP_FN(jint, RTMPClose)(JNIEnv *env, jclass cls, jint h) {
	/* wakes a reader blocked on the socket, which holds the slot's lock */
	pthread_mutex_lock(&table_lock);
	Slot *s = slot_get(h, KIND_RTMP);
	if (s && RTMP_IsConnected((RTMP *) s->ptr))
		shutdown(RTMP_Socket((RTMP *) s->ptr), SHUT_RD);
	pthread_mutex_unlock(&table_lock);
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return 0;
	RTMP_Close(r);
	pthread_mutex_unlock(&s->lock);
	return 1;
}

RTMP_FN(jint, RTMPGetTime)(JNIEnv *env, jclass cls) {
	return (jint) RTMP_GetTime();
}

RTMP_FN(jint, RTMPSetupURL)(JNIEnv *env, jclass cls, jint h, jstring url) {
	RTMP_OF(h);
	if (!r || !url) return 0;
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	free(s->url);
	s->url = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, url, chars);
	return RTMP_SetupURL(r, s->url);
}

RTMP_FN(void, RTMPEnableWrite)(JNIEnv *env, jclass cls, jint h) {
	RTMP_OF(h);
	if (r) RTMP_EnableWrite(r);
}

RTMP_FN(void, RTMPSetLinkFlag)(JNIEnv *env, jclass cls, jint h, jint flag) {
	RTMP_OF(h);
	if (r) r->Link.lFlags |= flag;
}

RTMP_FN(void, RTMPSetLinkTimeoutS)(JNIEnv *env, jclass cls, jint h, jint seconds) {
	RTMP_OF(h);
	if (r) r->Link.timeout = seconds;
}

RTMP_FN(void, RTMPSetBufferMS)(JNIEnv *env, jclass cls, jint h, jint ms) {
	RTMP_OF(h);
	if (r) RTMP_SetBufferMS(r, ms);
}

RTMP_FN(jint, RTMPConnect)(JNIEnv *env, jclass cls, jint h) {
	Slot *s;
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return 0;
	int ok = RTMP_Connect(r, NULL);
	pthread_mutex_unlock(&s->lock);
	return ok;
}

RTMP_FN(jint, RTMPConnectStream)(JNIEnv *env, jclass cls, jint h) {
	Slot *s;
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return 0;
	int ok = RTMP_ConnectStream(r, 0);
	pthread_mutex_unlock(&s->lock);
	return ok;
}

RTMP_FN(jboolean, RTMPIsConnected)(JNIEnv *env, jclass cls, jint h) {
	RTMP_OF(h);
	return r && RTMP_IsConnected(r) ? JNI_TRUE : JNI_FALSE;
}

RTMP_FN(jint, RTMPWrite)(JNIEnv *env, jclass cls, jint h, jbyteArray buf, jint offset, jint count) {
	Slot *s;
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return -1;
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	int n = RTMP_Write(r, (const char *) data + offset, count);
	pthread_mutex_unlock(&s->lock);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return n;
}

RTMP_FN(jint, RTMRead)(JNIEnv *env, jclass cls, jint h, jbyteArray buf, jint offset, jint count) {
	Slot *s;
	if (count <= 0) return -1;
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return -1;
	char *data = malloc(count);
	int n = RTMP_Read(r, data, count);
	pthread_mutex_unlock(&s->lock);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, offset, n, (jbyte *) data);
	free(data);
	return n;
}

RTMP_FN(jint, RTMPWritePacket)(JNIEnv *env, jclass cls, jint h, jint type, jbyteArray body,
		jint offset, jint size, jint timestamp) {
	Slot *s;
	RTMP *r = rtmp_lock(h, &s);
	if (!r) return 0;
	RTMPPacket packet;
	RTMPPacket_Reset(&packet);
	if (!RTMP_IsConnected(r) || !RTMPPacket_Alloc(&packet, size)) {
		pthread_mutex_unlock(&s->lock);
		return 0;
	}
	(*env)->GetByteArrayRegion(env, body, offset, size, (jbyte *) packet.m_body);
	packet.m_packetType = (uint8_t) type;
	packet.m_nChannel = type == RTMP_PACKET_TYPE_INFO ? 0x03 : 0x04;
	packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
	packet.m_nTimeStamp = (uint32_t) timestamp;
	packet.m_hasAbsTimestamp = 0;
	packet.m_nInfoField2 = r->m_stream_id;
	packet.m_nBodySize = size;
	int ok = RTMP_SendPacket(r, &packet, FALSE);
	pthread_mutex_unlock(&s->lock);
	RTMPPacket_Free(&packet);
	return ok;
}

/* ---------------- VideoCodec ---------------- */

#define VIDEO_FN(ret, name) JNIEXPORT ret JNICALL Java_com_braravel_codecs_VideoCodec_##name

/* RTMPOrientation ordinals: Deafult, Portrait, PortraitUpsideDown, LandscapeRight, LandscapeLeft */
static const int ROTATIONS[] = { 0, 90, 270, 0, 180 };

static jint video_init(int in_w, int in_h, int out_w, int out_h, int fps, int bps, int key_int,
		int orientation, int yv12) {
	x264_param_t p;
	if (x264_param_default_preset(&p, "ultrafast", "zerolatency") < 0) return 0;
	p.i_threads = 1;
	p.i_width = out_w;
	p.i_height = out_h;
	p.i_csp = X264_CSP_I420;
	p.i_fps_num = fps > 0 ? fps : 15;
	p.i_fps_den = 1;
	p.i_keyint_max = key_int > 0 ? key_int : p.i_fps_num * 2;
	p.rc.i_rc_method = X264_RC_ABR;
	/* callers give bits per second or, below 10000, kilobits */
	p.rc.i_bitrate = bps >= 10000 ? bps / 1000 : bps;
	/* live-streaming VBV, so that a keyframe fits the encoders' 40 KiB packet */
	p.rc.i_vbv_max_bitrate = p.rc.i_bitrate;
	p.rc.i_vbv_buffer_size = p.rc.i_bitrate < 320 ? p.rc.i_bitrate : 320;
	p.b_repeat_headers = 1;
	p.b_annexb = 1;
	p.i_log_level = X264_LOG_ERROR;
	x264_param_apply_profile(&p, "baseline");
	Video *v = calloc(1, sizeof(Video));
	v->x264 = x264_encoder_open(&p);
	if (!v->x264) { free(v); return 0; }
	v->in_w = in_w; v->in_h = in_h; v->out_w = out_w; v->out_h = out_h;
	v->rotation = orientation >= 0 && orientation < 5 ? ROTATIONS[orientation] : 0;
	v->yv12 = yv12;
	v->rotated = malloc((size_t) in_w * in_h * 3 / 2);
	v->scaled = malloc((size_t) out_w * out_h * 3 / 2);
	int h = slot_put(KIND_VIDEO, v);
	if (!h) { x264_encoder_close(v->x264); free(v->rotated); free(v->scaled); free(v); }
	return h;
}

VIDEO_FN(jint, encodeInit__IIIIIII)(JNIEnv *env, jclass cls, jint w, jint h, jint ow, jint oh,
		jint fps, jint bps, jint key) {
	return video_init(w, h, ow, oh, fps, bps, key, 0, 0);
}

VIDEO_FN(jint, encodeInit__IIIIIIII)(JNIEnv *env, jclass cls, jint w, jint h, jint ow, jint oh,
		jint fps, jint bps, jint key, jint orientation) {
	return video_init(w, h, ow, oh, fps, bps, key, orientation, 0);
}

VIDEO_FN(jint, encodeInit__IIIIIIIII)(JNIEnv *env, jclass cls, jint w, jint h, jint ow, jint oh,
		jint fps, jint bps, jint key, jint orientation, jint notYv12) {
	return video_init(w, h, ow, oh, fps, bps, key, orientation, notYv12 == 0);
}

VIDEO_FN(jint, encode)(JNIEnv *env, jclass cls, jint handle, jbyteArray input, jint offset,
		jint count, jbyteArray output) {
	Slot *s = slot_get(handle, KIND_VIDEO);
	if (!s) return -1;
	Video *v = s->ptr;
	int turned = v->rotation == 90 || v->rotation == 270;
	/* centre crop of the input that has the output's shape once rotated */
	int want_w = turned ? v->out_h : v->out_w, want_h = turned ? v->out_w : v->out_h;
	int crop_w = v->in_w, crop_h = v->in_h;
	if ((int64_t) crop_w * want_h > (int64_t) crop_h * want_w)
		crop_w = (int) ((int64_t) crop_h * want_w / want_h);
	else
		crop_h = (int) ((int64_t) crop_w * want_h / want_w);
	crop_w &= ~1; crop_h &= ~1;
	int crop_x = ((v->in_w - crop_w) / 2) & ~1, crop_y = ((v->in_h - crop_h) / 2) & ~1;
	int rot_w = turned ? crop_h : crop_w, rot_h = turned ? crop_w : crop_h;

	jbyte *frame = (*env)->GetByteArrayElements(env, input, NULL);
	uint8_t *ry = v->rotated, *ru = ry + rot_w * rot_h, *rv = ru + (rot_w / 2) * (rot_h / 2);
	int ok = ConvertToI420((const uint8_t *) frame + offset, count, ry, rot_w, ru, rot_w / 2,
			rv, rot_w / 2, crop_x, crop_y, v->in_w, v->in_h, crop_w, crop_h,
			(enum RotationMode) v->rotation, v->yv12 ? FOURCC_YV12 : FOURCC_NV21);
	(*env)->ReleaseByteArrayElements(env, input, frame, JNI_ABORT);
	if (ok != 0) return -1;
	uint8_t *sy = v->scaled, *su = sy + v->out_w * v->out_h, *sv = su + (v->out_w / 2) * (v->out_h / 2);
	I420Scale(ry, rot_w, ru, rot_w / 2, rv, rot_w / 2, rot_w, rot_h,
			sy, v->out_w, su, v->out_w / 2, sv, v->out_w / 2, v->out_w, v->out_h, kFilterBilinear);

	x264_picture_t in, out;
	x264_picture_init(&in);
	in.img.i_csp = X264_CSP_I420;
	in.img.i_plane = 3;
	in.img.plane[0] = sy; in.img.i_stride[0] = v->out_w;
	in.img.plane[1] = su; in.img.i_stride[1] = v->out_w / 2;
	in.img.plane[2] = sv; in.img.i_stride[2] = v->out_w / 2;
	in.i_pts = v->pts++;
	x264_nal_t *nals;
	int n_nal;
	int bytes = x264_encoder_encode(v->x264, &nals, &n_nal, &in, &out);
	if (bytes < 0) return -1;
	jmethodID callback = (*env)->GetStaticMethodID(env, cls, "callback", "([BI)V");
	jsize room = (*env)->GetArrayLength(env, output);
	for (int i = 0; i < n_nal && callback; i++) {
		int len = nals[i].i_payload < room ? nals[i].i_payload : room;
		(*env)->SetByteArrayRegion(env, output, 0, len, (jbyte *) nals[i].p_payload);
		(*env)->CallStaticVoidMethod(env, cls, callback, output, len);
		if ((*env)->ExceptionCheck(env)) break;
	}
	return bytes;
}

VIDEO_FN(jint, encodeExit)(JNIEnv *env, jclass cls, jint handle) {
	Slot *s = slot_get(handle, KIND_VIDEO);
	if (!s) return -1;
	Video *v = s->ptr;
	x264_encoder_close(v->x264);
	free(v->rotated);
	free(v->scaled);
	free(v);
	slot_clear(s);
	return 0;
}

/* ---------------- AudioCodec ---------------- */

#define AUDIO_FN(ret, name) JNIEXPORT ret JNICALL Java_com_braravel_codecs_AudioCodec_##name

AUDIO_FN(jint, encodeInit)(JNIEnv *env, jclass cls, jint in_rate, jint channels, jint out_rate,
		jint kbps, jint quality) {
	lame_global_flags *gf = lame_init();
	if (!gf) return 0;
	lame_set_in_samplerate(gf, in_rate);
	lame_set_num_channels(gf, channels);
	lame_set_out_samplerate(gf, out_rate);
	lame_set_brate(gf, kbps);
	lame_set_quality(gf, quality);
	if (channels == 1) lame_set_mode(gf, MONO);
	if (lame_init_params(gf) < 0) { lame_close(gf); return 0; }
	int h = slot_put(KIND_MP3ENC, gf);
	if (!h) lame_close(gf);
	return h;
}

AUDIO_FN(jint, encode)(JNIEnv *env, jclass cls, jint handle, jshortArray left, jshortArray right,
		jint samples, jbyteArray out) {
	Slot *s = slot_get(handle, KIND_MP3ENC);
	if (!s) return -1;
	lame_global_flags *gf = s->ptr;
	jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
	jshort *r = lame_get_num_channels(gf) > 1 && right ? (*env)->GetShortArrayElements(env, right, NULL) : NULL;
	jsize room = (*env)->GetArrayLength(env, out);
	unsigned char *mp3 = malloc(room);
	int n = lame_encode_buffer(gf, l, r ? r : l, samples, mp3, room);
	if (n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) mp3);
	free(mp3);
	if (r) (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
	return n;
}

AUDIO_FN(jint, flush)(JNIEnv *env, jclass cls, jint handle, jbyteArray out) {
	Slot *s = slot_get(handle, KIND_MP3ENC);
	if (!s) return -1;
	jsize room = (*env)->GetArrayLength(env, out);
	unsigned char *mp3 = malloc(room);
	int n = lame_encode_flush(s->ptr, mp3, room);
	if (n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) mp3);
	free(mp3);
	return n;
}

AUDIO_FN(void, encodeExit)(JNIEnv *env, jclass cls, jint handle) {
	Slot *s = slot_get(handle, KIND_MP3ENC);
	if (!s) return;
	lame_close(s->ptr);
	slot_clear(s);
}

typedef struct {
	hip_t hip;
	int synced;
	unsigned char *pending; /* bytes before sync that no header is confirmed in yet */
	int pending_len;
} Mp3Decoder;

/* an MPEG layer III frame header: sync, a version, a bit rate and a sampling rate that exist */
static int mp3_header_at(const unsigned char *b, int left) {
	return left >= 4 && b[0] == 0xFF && (b[1] & 0xE6) == 0xE2 && (b[1] & 0x18) != 0x08
			&& (b[2] >> 4) != 0 && (b[2] >> 4) != 0xF && ((b[2] >> 2) & 3) != 3;
}

/* the length in bytes of the layer III frame whose header is at b */
static int mp3_frame_length(const unsigned char *b) {
	static const int KBPS[2][15] = {
		{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },     /* MPEG 2 and 2.5 */
		{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, /* MPEG 1 */
	};
	static const int RATES[] = { 44100, 48000, 32000 };
	int version = (b[1] >> 3) & 3; /* 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5 */
	int mpeg1 = version == 3;
	int rate = RATES[(b[2] >> 2) & 3] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
	return (mpeg1 ? 144000 : 72000) * KBPS[mpeg1][b[2] >> 4] / rate + ((b[2] >> 1) & 1);
}

/* where a header is confirmed: another one of the same version and sampling rate follows it at
 * its frame length. Else -1, with *undecided where the bytes not yet ruled out begin. */
static int mp3_confirmed_at(const unsigned char *b, int size, int *undecided) {
	int i;
	for (i = 0; i + 4 <= size; i++) {
		if (!mp3_header_at(b + i, size - i)) continue;
		int next = i + mp3_frame_length(b + i);
		if (next + 4 > size) break;
		if (mp3_header_at(b + next, size - next) && ((b[next + 1] ^ b[i + 1]) & 0x18) == 0
				&& ((b[next + 2] ^ b[i + 2]) & 0x0C) == 0)
			return i;
	}
	*undecided = i;
	return -1;
}

AUDIO_FN(jint, decodeInit)(JNIEnv *env, jclass cls) {
	Mp3Decoder *d = calloc(1, sizeof(Mp3Decoder));
	d->hip = hip_decode_init();
	int h = d->hip ? slot_put(KIND_MP3DEC, d) : 0;
	if (!h) { if (d->hip) hip_decode_exit(d->hip); free(d); }
	return h;
}

AUDIO_FN(jint, decode)(JNIEnv *env, jclass cls, jint handle, jbyteArray data, jint start, jint size,
		jshortArray left, jshortArray right) {
	Slot *s = slot_get(handle, KIND_MP3DEC);
	if (!s || size <= 0) return -1;
	Mp3Decoder *d = s->ptr;
	static __thread short pcm_l[PCM_MAX], pcm_r[PCM_MAX];
	unsigned char *mp3 = malloc(d->pending_len + size);
	if (d->pending_len) memcpy(mp3, d->pending, d->pending_len);
	(*env)->GetByteArrayRegion(env, data, start, size, (jbyte *) mp3 + d->pending_len);
	size += d->pending_len;
	/* a stream joined midway is fed to hip from its first confirmed frame header, which hip needs;
	 * bytes that can't be ruled out yet wait for the next call */
	int from = 0, undecided = 0;
	if (!d->synced && (from = mp3_confirmed_at(mp3, size, &undecided)) < 0) {
		d->pending_len = size - undecided;
		d->pending = realloc(d->pending, d->pending_len);
		memcpy(d->pending, mp3 + undecided, d->pending_len);
		from = size;
	}
	int n = 0;
	if (from < size) {
		d->synced = 1;
		d->pending_len = 0;
		/* one frame (at most 1152 samples) a call, as hip_decode does, but bounded */
		int got, len = size - from;
		while (n + 1152 <= PCM_MAX && (got = hip_decode1(d->hip, mp3 + from, len, pcm_l + n, pcm_r + n)) > 0) {
			n += got;
			len = 0;
		}
	}
	free(mp3);
	if (n > 0) {
		/* the caller's arrays bound what it gets back */
		jsize room = (*env)->GetArrayLength(env, left);
		if (n > room) n = room;
		(*env)->SetShortArrayRegion(env, left, 0, n, pcm_l);
		if (right && (*env)->GetArrayLength(env, right) >= n)
			(*env)->SetShortArrayRegion(env, right, 0, n, pcm_r);
	}
	return n;
}

AUDIO_FN(void, decodeExit)(JNIEnv *env, jclass cls, jint handle) {
	Slot *s = slot_get(handle, KIND_MP3DEC);
	if (!s) return;
	Mp3Decoder *d = s->ptr;
	hip_decode_exit(d->hip);
	free(d->pending);
	free(d);
	slot_clear(s);
}
