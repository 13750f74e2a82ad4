/*
 * The proxy relay: players talk to one UDP socket on the proxy, and each player's packets go on
 * to the voice server of the backend they are on, through a socket of their own (a route), so
 * whatever arrives on that socket belongs to that player. Network groups span backends: a member's
 * voice is also copied to the other members' clients here, since no single backend has them all.
 */
#define _GNU_SOURCE /* pthread_setname_np, pipe2 */
#include "bralera.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define PX_BUF 65536
#define PX_GROUP_PERIOD_MS 1000
#define PX_FLAG_GROUP 1
#define PX_FLAG_NETWORK 8
#define PX_GROUP_OWNER 1
#define PX_GROUP_NETWORK 4

typedef struct px_route {
    bl_uuid id;
    uint8_t key[16];
    /* Connected to the backend, so the kernel keeps out datagrams from anyone else. */
    int fd;
    struct sockaddr_in client;
    int has_client;
    struct px_route *next;
} px_route;

typedef struct px_group {
    int id;
    char *name;
    bl_uuid owner;
    int n;
    bl_uuid *members;
    char **names;
    struct px_group *next;
} px_group;

typedef struct {
    pthread_mutex_t mu;
    pthread_t thread;
    int fd;
    /* Wakes the thread out of poll when the set of route sockets changes or on stop. */
    int wake[2];
    int running;
    px_route *routes;
    px_group *groups;
    int64_t from_clients, to_clients;
    int64_t next_group_tick;
    uint8_t buf[PX_BUF];
    uint8_t out[PX_BUF];
} px_proxy;

static px_route *find_route(px_proxy *p, bl_uuid id) {
    for (px_route *r = p->routes; r; r = r->next) if (bl_uuid_eq(r->id, id)) return r;
    return NULL;
}

static px_route *route_by_fd(px_proxy *p, int fd) {
    for (px_route *r = p->routes; r; r = r->next) if (r->fd == fd) return r;
    return NULL;
}

static px_group *find_group(px_proxy *p, int id) {
    for (px_group *g = p->groups; g; g = g->next) if (g->id == id) return g;
    return NULL;
}

static int group_has(const px_group *g, bl_uuid id) {
    for (int i = 0; i < g->n; i++) if (bl_uuid_eq(g->members[i], id)) return 1;
    return 0;
}

static px_group *group_of(px_proxy *p, bl_uuid id) {
    for (px_group *g = p->groups; g; g = g->next) if (group_has(g, id)) return g;
    return NULL;
}

static void free_group(px_group *g) {
    for (int i = 0; i < g->n; i++) free(g->names[i]);
    free(g->members);
    free(g->names);
    free(g->name);
    free(g);
}

static void wake(px_proxy *p) {
    uint8_t b = 1;
    if (write(p->wake[1], &b, 1) < 0) { /* a full pipe already wakes the thread */ }
}

/* Sends to a member's client through the socket it talks to, when its address is known yet. */
static void to_client(px_proxy *p, bl_uuid member, const uint8_t *data, size_t len) {
    px_route *r = find_route(p, member);
    if (!r || !r->has_client) return;
    if (sendto(p->fd, data, len, MSG_DONTWAIT, (struct sockaddr *) &r->client, sizeof r->client) >= 0)
        p->to_clients++;
}

static size_t put_string(uint8_t *at, const char *s) {
    size_t n = s ? strlen(s) : 0;
    if (n > 0xFFFF) n = 0xFFFF;
    bl_put_u16(at, (uint16_t) n);
    if (n) memcpy(at + 2, s, n);
    return 2 + n;
}

/* GROUP for one member: the group's name and every member with its name; g NULL says "none". */
static void send_group(px_proxy *p, const px_group *g, bl_uuid member) {
    size_t size = 1 + 1 + 2 + 2;
    if (g) {
        size += strlen(g->name);
        for (int i = 0; i < g->n; i++) size += 16 + 2 + strlen(g->names[i]);
    }
    if (size > PX_BUF) return;
    uint8_t *o = p->out;
    size_t at = 0;
    o[at++] = BL_GROUP;
    o[at++] = PX_GROUP_NETWORK | (g && bl_uuid_eq(g->owner, member) ? PX_GROUP_OWNER : 0);
    at += put_string(o + at, g ? g->name : "");
    bl_put_u16(o + at, (uint16_t) (g ? g->n : 0));
    at += 2;
    for (int i = 0; g && i < g->n; i++) {
        bl_put_uuid(o + at, g->members[i]);
        at += 16;
        at += put_string(o + at, g->names[i]);
    }
    to_client(p, member, o, at);
}

static void send_all_groups(px_proxy *p) {
    for (px_group *g = p->groups; g; g = g->next)
        for (int i = 0; i < g->n; i++) send_group(p, g, g->members[i]);
}

/* A former member hears that it has no network group any more, unless it is already in another. */
static void send_left(px_proxy *p, bl_uuid member) {
    if (!group_of(p, member)) send_group(p, NULL, member);
}

/* A member's VOICE as the server->client VOICE to every other member: group speech, no position. */
static void fan_out(px_proxy *p, bl_uuid speaker, const uint8_t *in, size_t len) {
    px_group *g = group_of(p, speaker);
    if (!g || g->n < 2 || len < BL_HEADER + 3) return;
    size_t pcm = len - (BL_HEADER + 3);
    uint8_t *o = p->out;
    o[0] = BL_VOICE_OUT;
    bl_put_uuid(o + 1, speaker);
    memcpy(o + 17, in + BL_HEADER, 2); /* seq */
    o[19] = PX_FLAG_GROUP | PX_FLAG_NETWORK;
    memset(o + 20, 0, 12);             /* dx, dy, dz: 0.0f is all zero bits */
    o[32] = 0;                         /* occlusion */
    memcpy(o + 33, in + BL_HEADER + 3, pcm);
    for (int i = 0; i < g->n; i++)
        if (!bl_uuid_eq(g->members[i], speaker)) to_client(p, g->members[i], o, 33 + pcm);
}

static void from_client(px_proxy *p, size_t len, const struct sockaddr_in *from) {
    p->from_clients++;
    if (len < BL_HEADER) return;
    px_route *r = find_route(p, bl_get_uuid(p->buf + 1));
    if (!r || memcmp(r->key, p->buf + 17, 16) != 0) return;
    /* The client's address may change (NAT rebinding); answers follow its latest packet. */
    r->client = *from;
    r->has_client = 1;
    if (send(r->fd, p->buf, len, MSG_DONTWAIT) < 0) { /* the backend's server answers ICMP: ignore */ }
    if (p->buf[0] == BL_VOICE) fan_out(p, r->id, p->buf, len);
}

static void *fanout_main(void *arg) {
    px_proxy *p = arg;
    pthread_setname_np(pthread_self(), "bralera-fanout");
    struct pollfd *fds = NULL;
    size_t cap = 0;
    for (;;) {
        pthread_mutex_lock(&p->mu);
        if (!p->running) { pthread_mutex_unlock(&p->mu); break; }
        size_t n = 2;
        for (px_route *r = p->routes; r; r = r->next) n++;
        if (n > cap) {
            struct pollfd *grown = realloc(fds, n * sizeof *fds);
            if (!grown) { pthread_mutex_unlock(&p->mu); usleep(20000); continue; }
            fds = grown;
            cap = n;
        }
        fds[0] = (struct pollfd) { .fd = p->wake[0], .events = POLLIN };
        fds[1] = (struct pollfd) { .fd = p->fd, .events = POLLIN };
        size_t i = 2;
        for (px_route *r = p->routes; r; r = r->next, i++)
            fds[i] = (struct pollfd) { .fd = r->fd, .events = POLLIN };
        int64_t wait = p->next_group_tick - bl_now_ms();
        pthread_mutex_unlock(&p->mu);

        poll(fds, n, wait < 0 ? 0 : (int) wait);

        if (fds[0].revents) { uint8_t drain[64]; while (read(p->wake[0], drain, sizeof drain) > 0) {} }
        pthread_mutex_lock(&p->mu);
        if (!p->running) { pthread_mutex_unlock(&p->mu); break; }
        if (fds[1].revents) {
            struct sockaddr_in from;
            socklen_t fl = sizeof from;
            ssize_t len;
            while ((len = recvfrom(p->fd, p->buf, PX_BUF, MSG_DONTWAIT, (struct sockaddr *) &from, &fl)) >= 0) {
                if (from.sin_family == AF_INET) from_client(p, (size_t) len, &from);
                fl = sizeof from;
            }
        }
        for (i = 2; i < n; i++) {
            if (!fds[i].revents) continue;
            /* The route may have been removed while polling (and its number reused by a newer
             * route): whichever route holds the descriptor now owns what it reads. */
            px_route *r = route_by_fd(p, fds[i].fd);
            if (!r) continue;
            ssize_t len;
            while ((len = recv(r->fd, p->buf, PX_BUF, MSG_DONTWAIT)) >= 0 || errno == ECONNREFUSED) {
                if (len < 0) continue;
                if (r->has_client && sendto(p->fd, p->buf, (size_t) len, MSG_DONTWAIT,
                        (struct sockaddr *) &r->client, sizeof r->client) >= 0)
                    p->to_clients++;
            }
        }
        if (bl_now_ms() >= p->next_group_tick) {
            send_all_groups(p);
            p->next_group_tick = bl_now_ms() + PX_GROUP_PERIOD_MS;
        }
        pthread_mutex_unlock(&p->mu);
    }
    free(fds);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_dev_bralera_BraleraNative_proxyStart(JNIEnv *env, jclass cls, jstring host, jint port) {
    (void) cls;
    char *h = bl_string(env, host);
    int fd = bl_udp_bind(h, port);
    free(h);
    if (fd < 0) return 0;
    px_proxy *p = calloc(1, sizeof *p);
    if (!p || pipe2(p->wake, O_CLOEXEC | O_NONBLOCK) != 0) { close(fd); free(p); return 0; }
    pthread_mutex_init(&p->mu, NULL);
    p->fd = fd;
    p->running = 1;
    p->next_group_tick = bl_now_ms() + PX_GROUP_PERIOD_MS;
    if (pthread_create(&p->thread, NULL, fanout_main, p) != 0) {
        close(fd); close(p->wake[0]); close(p->wake[1]);
        pthread_mutex_destroy(&p->mu);
        free(p);
        return 0;
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_proxyStop(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    px_proxy *p = (px_proxy *) (intptr_t) handle;
    if (!p) return;
    pthread_mutex_lock(&p->mu);
    p->running = 0;
    wake(p);
    pthread_mutex_unlock(&p->mu);
    pthread_join(p->thread, NULL);
    while (p->routes) { px_route *r = p->routes; p->routes = r->next; close(r->fd); free(r); }
    while (p->groups) { px_group *g = p->groups; p->groups = g->next; free_group(g); }
    close(p->fd);
    close(p->wake[0]);
    close(p->wake[1]);
    pthread_mutex_destroy(&p->mu);
    free(p);
}

JNIEXPORT jboolean JNICALL Java_dev_bralera_BraleraNative_proxyRoute(JNIEnv *env, jclass cls, jlong handle,
        jlong hi, jlong lo, jbyteArray key, jstring host, jint port) {
    (void) cls;
    px_proxy *p = (px_proxy *) (intptr_t) handle;
    if (!p) return JNI_FALSE;
    uint8_t k[16];
    if (bl_bytes(env, key, k, 16) != 16) return JNI_FALSE;
    char *h = bl_string(env, host);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    char service[16];
    snprintf(service, sizeof service, "%d", (int) port);
    int rc = h ? getaddrinfo(h, service, &hints, &res) : -1;
    free(h);
    if (rc != 0) return JNI_FALSE;
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) { close(fd); fd = -1; }
    freeaddrinfo(res);
    if (fd < 0) return JNI_FALSE;

    bl_uuid id = { (uint64_t) hi, (uint64_t) lo };
    pthread_mutex_lock(&p->mu);
    px_route *r = find_route(p, id);
    if (r) {
        /* Same player, new backend: the client's address stays, the old backend's socket goes. */
        close(r->fd);
    } else if ((r = calloc(1, sizeof *r)) != NULL) {
        r->id = id;
        r->next = p->routes;
        p->routes = r;
    }
    if (r) {
        memcpy(r->key, k, 16);
        r->fd = fd;
        wake(p);
    } else {
        close(fd);
    }
    pthread_mutex_unlock(&p->mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_proxyRemove(JNIEnv *env, jclass cls, jlong handle,
        jlong hi, jlong lo) {
    (void) env; (void) cls;
    px_proxy *p = (px_proxy *) (intptr_t) handle;
    if (!p) return;
    bl_uuid id = { (uint64_t) hi, (uint64_t) lo };
    pthread_mutex_lock(&p->mu);
    for (px_route **at = &p->routes; *at; at = &(*at)->next) {
        if (!bl_uuid_eq((*at)->id, id)) continue;
        px_route *r = *at;
        *at = r->next;
        close(r->fd);
        free(r);
        wake(p);
        break;
    }
    pthread_mutex_unlock(&p->mu);
}

/* Declared (kind, server, idHi, idLo); ProxyCore passes the group's id, its name and its owner. */
JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_proxySetNetGroup(JNIEnv *env, jclass cls, jlong handle,
        jint groupId, jstring name, jlong ownerHi, jlong ownerLo, jlongArray members, jobjectArray names) {
    (void) cls;
    px_proxy *p = (px_proxy *) (intptr_t) handle;
    if (!p) return;
    char *gname = bl_string(env, name);
    int n = 0;
    bl_uuid *ids = NULL;
    char **mnames = NULL;
    if (gname && *gname) {
        jsize nl = members ? (*env)->GetArrayLength(env, members) / 2 : 0;
        jsize ns = names ? (*env)->GetArrayLength(env, names) : 0;
        n = nl < ns ? nl : ns;
        ids = calloc(n ? n : 1, sizeof *ids);
        mnames = calloc(n ? n : 1, sizeof *mnames);
        jlong *flat = n ? (*env)->GetLongArrayElements(env, members, NULL) : NULL;
        if (!ids || !mnames || (n && !flat)) { free(ids); free(mnames); free(gname); return; }
        for (int i = 0; i < n; i++) {
            ids[i] = (bl_uuid) { (uint64_t) flat[2 * i], (uint64_t) flat[2 * i + 1] };
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, names, i);
            mnames[i] = bl_string(env, s);
            if (!mnames[i]) mnames[i] = strdup("");
            (*env)->DeleteLocalRef(env, s);
        }
        if (flat) (*env)->ReleaseLongArrayElements(env, members, flat, JNI_ABORT);
    }

    pthread_mutex_lock(&p->mu);
    px_group *g = find_group(p, groupId);
    if (!gname || !*gname) {
        /* An empty name deletes the group; its members are told they have none. */
        if (g) {
            for (px_group **at = &p->groups; *at; at = &(*at)->next)
                if (*at == g) { *at = g->next; break; }
            for (int i = 0; i < g->n; i++) send_left(p, g->members[i]);
            free_group(g);
        }
        pthread_mutex_unlock(&p->mu);
        free(gname);
        return;
    }
    px_group old = {0};
    if (g) {
        old = *g;
        free(g->name);
    } else if ((g = calloc(1, sizeof *g)) != NULL) {
        g->id = groupId;
        g->next = p->groups;
        p->groups = g;
    }
    if (g) {
        g->name = gname;
        g->owner = (bl_uuid) { (uint64_t) ownerHi, (uint64_t) ownerLo };
        g->n = n;
        g->members = ids;
        g->names = mnames;
        for (int i = 0; i < old.n; i++) if (!group_has(g, old.members[i])) send_left(p, old.members[i]);
        for (int i = 0; i < g->n; i++) send_group(p, g, g->members[i]);
        for (int i = 0; i < old.n; i++) free(old.names[i]);
        free(old.members);
        free(old.names);
    } else {
        for (int i = 0; i < n; i++) free(mnames[i]);
        free(ids); free(mnames); free(gname);
    }
    pthread_mutex_unlock(&p->mu);
}

JNIEXPORT jlongArray JNICALL Java_dev_bralera_BraleraNative_proxyStatus(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    px_proxy *p = (px_proxy *) (intptr_t) handle;
    if (!p) return NULL;
    jlong v[4] = {0};
    pthread_mutex_lock(&p->mu);
    for (px_route *r = p->routes; r; r = r->next) v[0]++;
    v[1] = p->from_clients;
    v[2] = p->to_clients;
    for (px_group *g = p->groups; g; g = g->next) v[3]++;
    pthread_mutex_unlock(&p->mu);
    return bl_long_array(env, v, 4);
}
