/*
 * Shared pieces of the native voice core: the wire format's big-endian fields, UUIDs, clocks,
 * byte queues (the tunnel and recording queues) and the JNI conversions every side needs.
 * Audio is 48 kHz mono s16le in frames of 20 ms.
 */
#ifndef BRALERA_H
#define BRALERA_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stddef.h>

#define BL_RATE 48000
#define BL_FRAME 960

/* Packet types, client to server and server (or proxy) to client. */
enum {
    BL_HELLO = 0x01, BL_VOICE = 0x02, BL_STATE = 0x03, BL_PING = 0x04, BL_BYE = 0x05,
    BL_WELCOME = 0x81, BL_VOICE_OUT = 0x82, BL_STATES = 0x83, BL_GROUP = 0x84, BL_PONG = 0x85
};
/* Client packets start with type, uuid and key. */
#define BL_HEADER 33

typedef struct { uint64_t hi, lo; } bl_uuid;

static inline int bl_uuid_eq(bl_uuid a, bl_uuid b) { return a.hi == b.hi && a.lo == b.lo; }

static inline void bl_put_u16(uint8_t *p, uint16_t v) { p[0] = v >> 8; p[1] = v; }
static inline void bl_put_u32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static inline void bl_put_u64(uint8_t *p, uint64_t v) { bl_put_u32(p, v >> 32); bl_put_u32(p + 4, (uint32_t) v); }
static inline uint16_t bl_get_u16(const uint8_t *p) { return (uint16_t) (p[0] << 8 | p[1]); }
static inline uint32_t bl_get_u32(const uint8_t *p) { return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]; }
static inline uint64_t bl_get_u64(const uint8_t *p) { return (uint64_t) bl_get_u32(p) << 32 | bl_get_u32(p + 4); }
void bl_put_f32(uint8_t *p, float v);
float bl_get_f32(const uint8_t *p);
static inline void bl_put_uuid(uint8_t *p, bl_uuid u) { bl_put_u64(p, u.hi); bl_put_u64(p + 8, u.lo); }
static inline bl_uuid bl_get_uuid(const uint8_t *p) { bl_uuid u = { bl_get_u64(p), bl_get_u64(p + 8) }; return u; }

/* Monotonic clock. */
int64_t bl_now_ms(void);
int64_t bl_now_ns(void);
/* Fills buf from /dev/urandom; 0 on success. */
int bl_random(uint8_t *buf, size_t n);

/* A FIFO of byte strings; not locked itself, the owner's mutex guards it. */
typedef struct bl_item { struct bl_item *next; size_t len; uint8_t data[]; } bl_item;
typedef struct { bl_item *head, *tail; size_t count; } bl_queue;
void bl_queue_push(bl_queue *q, const uint8_t *data, size_t len);
/* Removes everything; the caller frees the list with bl_list_free. */
bl_item *bl_queue_take(bl_queue *q);
void bl_queue_clear(bl_queue *q);
void bl_list_free(bl_item *list);
/* byte[][] from a taken list (freed here), or null when it is empty. */
jobjectArray bl_list_to_java(JNIEnv *env, bl_item *list);

jlongArray bl_long_array(JNIEnv *env, const jlong *values, jsize n);
jbyteArray bl_byte_array(JNIEnv *env, const uint8_t *data, jsize n);
/* Copies a Java string as UTF-8 into a malloc'ed C string (NULL for null). */
char *bl_string(JNIEnv *env, jstring s);
/* Copies a Java byte[] into buf (up to cap bytes); returns the length copied, -1 for null. */
int bl_bytes(JNIEnv *env, jbyteArray a, uint8_t *buf, int cap);
/* UDP socket bound to host ("" or NULL: every interface) and port; -1 on failure. */
int bl_udp_bind(const char *host, int port);

#endif
