/*
 * The core's version and the shared helpers declared in bralera.h.
 */
#include "bralera.h"

#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define BRALERA_CORE_VERSION "1.0.0"

JNIEXPORT jstring JNICALL Java_dev_bralera_BraleraNative_version(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, BRALERA_CORE_VERSION);
}

void bl_put_f32(uint8_t *p, float v) { uint32_t u; memcpy(&u, &v, 4); bl_put_u32(p, u); }
float bl_get_f32(const uint8_t *p) { uint32_t u = bl_get_u32(p); float v; memcpy(&v, &u, 4); return v; }

int64_t bl_now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

int64_t bl_now_ms(void) { return bl_now_ns() / 1000000LL; }

int bl_random(uint8_t *buf, size_t n) {
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -1;
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, buf + got, n - got);
        if (r <= 0) { close(fd); return -1; }
        got += (size_t) r;
    }
    close(fd);
    return 0;
}

void bl_queue_push(bl_queue *q, const uint8_t *data, size_t len) {
    bl_item *it = malloc(sizeof(bl_item) + len);
    if (!it) return;
    it->next = NULL;
    it->len = len;
    memcpy(it->data, data, len);
    if (q->tail) q->tail->next = it; else q->head = it;
    q->tail = it;
    q->count++;
}

bl_item *bl_queue_take(bl_queue *q) {
    bl_item *list = q->head;
    q->head = q->tail = NULL;
    q->count = 0;
    return list;
}

void bl_list_free(bl_item *list) {
    while (list) { bl_item *next = list->next; free(list); list = next; }
}

void bl_queue_clear(bl_queue *q) { bl_list_free(bl_queue_take(q)); }

jobjectArray bl_list_to_java(JNIEnv *env, bl_item *list) {
    jsize n = 0;
    for (bl_item *it = list; it; it = it->next) n++;
    if (n == 0) return NULL;
    jclass bytes = (*env)->FindClass(env, "[B");
    jobjectArray out = (*env)->NewObjectArray(env, n, bytes, NULL);
    jsize i = 0;
    for (bl_item *it = list; it && out; it = it->next, i++) {
        jbyteArray a = bl_byte_array(env, it->data, (jsize) it->len);
        (*env)->SetObjectArrayElement(env, out, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    bl_list_free(list);
    return out;
}

jlongArray bl_long_array(JNIEnv *env, const jlong *values, jsize n) {
    jlongArray a = (*env)->NewLongArray(env, n);
    if (a && n > 0) (*env)->SetLongArrayRegion(env, a, 0, n, values);
    return a;
}

jbyteArray bl_byte_array(JNIEnv *env, const uint8_t *data, jsize n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a && n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) data);
    return a;
}

char *bl_string(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = utf ? strdup(utf) : NULL;
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

int bl_bytes(JNIEnv *env, jbyteArray a, uint8_t *buf, int cap) {
    if (!a) return -1;
    jsize n = (*env)->GetArrayLength(env, a);
    if (n > cap) n = cap;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
    return n;
}

int bl_udp_bind(const char *host, int port) {
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_PASSIVE;
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host && *host ? host : NULL, service, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && bind(fd, res->ai_addr, res->ai_addrlen) != 0) { close(fd); fd = -1; }
    freeaddrinfo(res);
    return fd;
}
