/*
 * The client side of the native voice core. One engine struct serves three kinds of handle: a
 * live client (capture, network, mixer), a settings preview (capture and mixer, no network) and a
 * replay (fed recorded frames, rendered on the caller's thread). Live and preview engines run one
 * thread each that every 20 ms captures a frame, transmits it while talking and mixes what the
 * speakers sent to the output device; the live engine's thread also receives with poll() between
 * ticks. Everything a handle holds is guarded by its own mutex, since Java calls it from the game
 * thread, the tunnel pump and the event thread at once.
 */
#define _GNU_SOURCE
#include "bralera.h"
#include "../../../stubs/src/main/c/audio.h"

#include <arpa/inet.h>
#include <math.h>
#include <netdb.h>
#include <poll.h>
#include <stdatomic.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { KIND_CLIENT, KIND_PREVIEW, KIND_REPLAY };

#define SPEAKERS 32
/* One second of received audio per speaker: a replay is fed in bursts between renders. */
#define RING BL_RATE
/* Bounds for queues nobody may be draining (a tunnel with no pump, a recorder not polled). */
#define MAX_QUEUED 500
#define MAX_PACKET 65536
/* The fade distance BraleraClient passes; the preview and replay engines get the same. */
#define DEFAULT_FADE 48.0f
#define PINGS 10

typedef struct {
    bl_uuid id;
    int used, flags, has_seq;
    uint16_t last_seq;
    float dx, dy, dz, occlusion;
    int16_t *ring;
    int head, count;
    int64_t heard_ms;
    float range;  /* replay only: the range its last frame was faded over live */
} speaker;

/* What the game tells the engine about one player; only volume and occlusion reach the mixer. */
typedef struct {
    bl_uuid id;
    float volume, occlusion;
    int path_set, path_corners;
    float path[4];
} peer;

typedef struct {
    int flags, n;
    char *name;
    bl_uuid *ids;
    char **names;
} group;

typedef struct {
    pthread_mutex_t lock;
    int kind;
    pthread_t thread;
    int has_thread;
    atomic_int stop;

    /* Network (live client only). */
    int fd, have_addr, transport, tunnel, welcomed, left;
    struct sockaddr_in server;
    bl_uuid self;
    uint8_t key[16];
    uint16_t seq;
    int64_t started_ms, hello_ms, ping_ms, rx_ms, rx_window_ms, rx_bytes;
    int64_t ping_sent[PINGS];
    int ping_answered[PINGS], ping_next;
    float rtt_ms, rx_bps;
    bl_queue tunnel_out;

    /* Capture and talk state. */
    bl_audio_in *in;
    bl_audio_out *out;
    int audio_status, mode, talk, talk_mode, talking, muted, deafened, monitor;
    float yaw, pitch, mic_gain, vad, level;
    int64_t zero_run;
    int16_t mic[BL_FRAME];

    /* Mixer. */
    float fade, volume, group_volume;
    float range[3];  /* talk, whisper, shout from the WELCOME; until then every voice fades over fade */
    int have_ranges;
    int underwater, underwater_effect;
    speaker speakers[SPEAKERS];
    peer *peers;
    int npeers;

    int recording;
    bl_queue recorded;

    jlong *states;
    int nstates, have_states;
    group game_group, net_group;

    /* Renderer settings the stand-in mixer only keeps. */
    int hrtf, noise_suppression, cave_echo, echo_cancel, auto_gain;
    float acoustics[3], reflections[16];
    int nreflections;
} engine;

/* ---------------- small helpers ---------------- */

static engine *lock_engine(jlong h) {
    engine *e = (engine *) (intptr_t) h;
    if (e) pthread_mutex_lock(&e->lock);
    return e;
}

static void unlock_engine(engine *e) { pthread_mutex_unlock(&e->lock); }

static int known_device(const char *const *list, const char *name) {
    if (!name || !*name) return 1;
    for (; *list; list++) if (strcmp(*list, name) == 0) return 1;
    return 0;
}

static jfloatArray float_array(JNIEnv *env, const float *values, jsize n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (a && n > 0) (*env)->SetFloatArrayRegion(env, a, 0, n, values);
    return a;
}

/* A Java string from wire UTF-8; NewStringUTF would take modified UTF-8 and choke on 4-byte forms. */
static jstring java_string(JNIEnv *env, const char *s) {
    size_t n = strlen(s);
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (!u) return NULL;
    jsize k = 0;
    const uint8_t *p = (const uint8_t *) s, *end = p + n;
    while (p < end) {
        uint32_t c = *p++;
        int more = c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : c >= 0xc0 ? 1 : 0;
        if (more) c &= 0x3f >> more;
        else if (c >= 0x80) c = 0xfffd;
        for (; more > 0 && p < end && (*p & 0xc0) == 0x80; more--) c = c << 6 | (*p++ & 0x3f);
        if (more || c > 0x10ffff) c = 0xfffd;
        if (c >= 0x10000) {
            u[k++] = (jchar) (0xd800 + ((c - 0x10000) >> 10));
            u[k++] = (jchar) (0xdc00 + (c & 0x3ff));
        } else {
            u[k++] = (jchar) c;
        }
    }
    jstring out = (*env)->NewString(env, u, k);
    free(u);
    return out;
}

static peer *find_peer(engine *e, bl_uuid id, int add) {
    for (int i = 0; i < e->npeers; i++) if (bl_uuid_eq(e->peers[i].id, id)) return &e->peers[i];
    if (!add) return NULL;
    peer *grown = realloc(e->peers, (size_t) (e->npeers + 1) * sizeof(peer));
    if (!grown) return NULL;
    e->peers = grown;
    peer *p = &e->peers[e->npeers++];
    memset(p, 0, sizeof *p);
    p->id = id;
    p->volume = 1.0f;
    return p;
}

/* The speaker's slot, taking a free one or the one heard longest ago. */
static speaker *find_speaker(engine *e, bl_uuid id, int add) {
    speaker *oldest = NULL;
    for (int i = 0; i < SPEAKERS; i++) {
        speaker *s = &e->speakers[i];
        if (s->used && bl_uuid_eq(s->id, id)) return s;
        if (!oldest || (oldest->used && (!s->used || s->heard_ms < oldest->heard_ms))) oldest = s;
    }
    if (!add) return NULL;
    if (!oldest->ring && !(oldest->ring = malloc(RING * sizeof(int16_t)))) return NULL;
    oldest->used = 1;
    oldest->id = id;
    oldest->head = oldest->count = 0;
    oldest->flags = oldest->has_seq = 0;
    oldest->dx = oldest->dy = oldest->dz = oldest->occlusion = 0;
    return oldest;
}

/* Appends little-endian PCM to a speaker's ring, dropping the oldest samples when it is full. */
static void speaker_push(speaker *s, const uint8_t *pcm, int samples) {
    for (int i = 0; i < samples; i++) {
        if (s->count == RING) { s->head = (s->head + 1) % RING; s->count--; }
        s->ring[(s->head + s->count) % RING] = (int16_t) (pcm[2 * i] | pcm[2 * i + 1] << 8);
        s->count++;
    }
}

static void free_group(group *g) {
    for (int i = 0; i < g->n; i++) free(g->names[i]);
    free(g->names);
    free(g->ids);
    free(g->name);
    memset(g, 0, sizeof *g);
}

static const group *current_group(engine *e) {
    if (e->net_group.name && *e->net_group.name) return &e->net_group;
    return e->game_group.name && *e->game_group.name ? &e->game_group : NULL;
}

/* ---------------- sending ---------------- */

static void send_packet(engine *e, const uint8_t *p, size_t n) {
    if (e->tunnel) {
        if (e->tunnel_out.count < MAX_QUEUED) bl_queue_push(&e->tunnel_out, p, n);
    } else if (e->have_addr) {
        sendto(e->fd, p, n, MSG_DONTWAIT, (const struct sockaddr *) &e->server, sizeof e->server);
    }
}

static size_t header(engine *e, uint8_t *p, int type) {
    p[0] = (uint8_t) type;
    bl_put_uuid(p + 1, e->self);
    memcpy(p + 17, e->key, 16);
    return BL_HEADER;
}

static void send_simple(engine *e, int type) {
    uint8_t p[BL_HEADER];
    send_packet(e, p, header(e, p, type));
}

static void send_state(engine *e) {
    uint8_t p[BL_HEADER + 1];
    header(e, p, BL_STATE);
    p[BL_HEADER] = (uint8_t) ((e->muted ? 1 : 0) | (e->deafened ? 2 : 0));
    send_packet(e, p, sizeof p);
}

/* ---------------- receiving ---------------- */

static void read_group(engine *e, const uint8_t *p, size_t n) {
    if (n < 4) return;
    size_t len = bl_get_u16(p + 2), off = 4 + len;
    if (off + 2 > n) return;
    group g = { .flags = p[1] };
    g.name = strndup((const char *) p + 4, len);
    int count = bl_get_u16(p + off);
    off += 2;
    g.ids = calloc((size_t) count + 1, sizeof(bl_uuid));
    g.names = calloc((size_t) count + 1, sizeof(char *));
    if (!g.name || !g.ids || !g.names) { free_group(&g); return; }
    for (int i = 0; i < count; i++) {
        if (off + 18 > n) break;
        size_t l = bl_get_u16(p + off + 16);
        if (off + 18 + l > n) break;
        g.ids[i] = bl_get_uuid(p + off);
        g.names[i] = strndup((const char *) p + off + 18, l);
        g.n = i + 1;
        off += 18 + l;
    }
    // The proxy's network group arrives flagged 4 and wins over the game server's own group.
    group *slot = g.flags & 4 ? &e->net_group : &e->game_group;
    free_group(slot);
    *slot = g;
}

/* Each voice fades out at the edge of the range the server relayed it over. */
static float fade_range(const engine *e, int flags) {
    return !e->have_ranges ? e->fade : e->range[flags & 2 ? 1 : flags & 4 ? 2 : 0];
}

static void handle_packet(engine *e, const uint8_t *p, size_t n) {
    if (n < 1) return;
    int64_t now = bl_now_ms();
    switch (p[0]) {
    case BL_WELCOME:
        if (n >= 13) {
            for (int i = 0; i < 3; i++) e->range[i] = bl_get_f32(p + 1 + 4 * i);
            e->have_ranges = 1;
        }
        if (!e->welcomed && !e->left) {
            e->welcomed = 1;
            // A mute or deafen set before the WELCOME had nobody to go to.
            send_state(e);
        }
        break;
    case BL_VOICE_OUT: {
        if (n < 33 || (n - 33) % 2) return;
        speaker *s = find_speaker(e, bl_get_uuid(p + 1), 1);
        if (!s) return;
        // The proxy's group copy and the backend's proximity copy of one frame: the first one plays.
        // After a silence any seq is taken, since a restarted client counts from 0 again.
        uint16_t seq = bl_get_u16(p + 17);
        if (s->has_seq && now - s->heard_ms <= 300 && (uint16_t) (s->last_seq - seq) <= 64) return;
        s->has_seq = 1;
        s->last_seq = seq;
        s->flags = p[19];
        s->dx = bl_get_f32(p + 20);
        s->dy = bl_get_f32(p + 24);
        s->dz = bl_get_f32(p + 28);
        s->occlusion = p[32] / 255.0f;
        s->heard_ms = now;
        speaker_push(s, p + 33, (int) (n - 33) / 2);
        if (e->recording && e->recorded.count < MAX_QUEUED) {
            uint8_t *rec = malloc(n - 33 + 21);
            if (rec) {
                memcpy(rec, p + 1, 16);
                rec[16] = p[19];
                bl_put_f32(rec + 17, fade_range(e, p[19]));
                memcpy(rec + 21, p + 33, n - 33);
                bl_queue_push(&e->recorded, rec, n - 33 + 21);
                free(rec);
            }
        }
        break;
    }
    case BL_STATES: {
        if (n < 3) return;
        int count = bl_get_u16(p + 1);
        if (3 + (size_t) count * 17 > n) return;
        jlong *states = malloc(((size_t) count * 3 + 1) * sizeof(jlong));
        if (!states) return;
        for (int i = 0; i < count; i++) {
            const uint8_t *q = p + 3 + i * 17;
            states[3 * i] = (jlong) bl_get_u64(q);
            states[3 * i + 1] = (jlong) bl_get_u64(q + 8);
            states[3 * i + 2] = q[16];
        }
        free(e->states);
        e->states = states;
        e->nstates = count;
        e->have_states = 1;
        break;
    }
    case BL_GROUP:
        read_group(e, p, n);
        break;
    case BL_PONG: {
        if (n < 9) return;
        int64_t sent = (int64_t) bl_get_u64(p + 1);
        for (int i = 0; i < PINGS; i++) {
            if (e->ping_sent[i] == sent && !e->ping_answered[i]) {
                e->ping_answered[i] = 1;
                e->rtt_ms = (float) (now - sent);
            }
        }
        break;
    }
    default:
        return;
    }
    e->rx_ms = now;
    e->rx_bytes += (int64_t) n;
}

/* ---------------- the 20 ms tick ---------------- */

static void network_tick(engine *e, int64_t now) {
    if (e->transport == 0 && !e->tunnel && !e->welcomed && now - e->started_ms >= 2000) {
        // No WELCOME over UDP within 2 s: a firewall or NAT is in the way, so use the game connection.
        e->tunnel = 1;
        e->hello_ms = 0;
    }
    if (!e->welcomed && now - e->hello_ms >= 1000) {
        send_simple(e, BL_HELLO);
        e->hello_ms = now;
    }
    if (e->welcomed && now - e->ping_ms >= 1000) {
        uint8_t p[BL_HEADER + 8];
        header(e, p, BL_PING);
        bl_put_u64(p + BL_HEADER, (uint64_t) now);
        send_packet(e, p, sizeof p);
        e->ping_sent[e->ping_next] = now;
        e->ping_answered[e->ping_next] = 0;
        e->ping_next = (e->ping_next + 1) % PINGS;
        e->ping_ms = now;
    }
    if (now - e->rx_window_ms >= 1000) {
        e->rx_bps = (float) (e->rx_bytes * 8 * 1000.0 / (double) (now - e->rx_window_ms));
        e->rx_bytes = 0;
        e->rx_window_ms = now;
    }
}

static void capture(engine *e) {
    if (!e->in) {
        e->level = 0;
        e->zero_run = 0;
        return;
    }
    bl_audio_read(e->in, e->mic, BL_FRAME);
    int zero = 1;
    double sum = 0;
    for (int i = 0; i < BL_FRAME; i++) {
        if (e->mic[i]) zero = 0;
        float v = e->mic[i] * e->mic_gain;
        if (v > 32767) v = 32767;
        if (v < -32768) v = -32768;
        e->mic[i] = (int16_t) lrintf(v);
        sum += (double) e->mic[i] * e->mic[i];
    }
    e->level = (float) (sqrt(sum / BL_FRAME) / 32768.0);
    e->zero_run = zero ? e->zero_run + BL_FRAME : 0;
}

/* The speaker's gain and left/right weights for this block. */
static void speaker_gains(engine *e, const speaker *s, float *left, float *right) {
    int grp = (s->flags & (1 | 8)) != 0;
    float g = e->volume;
    float pan = 0;
    if (grp) {
        g *= e->group_volume;
    } else {
        float d = sqrtf(s->dx * s->dx + s->dy * s->dy + s->dz * s->dz);
        // A replayed voice fades over the range its frame was faded over live.
        float range = e->kind == KIND_REPLAY ? s->range : fade_range(e, s->flags);
        float near = range > 0 ? 1.0f - d / range : 1.0f;
        g *= near > 0 ? near : 0;
        float flat = sqrtf(s->dx * s->dx + s->dz * s->dz);
        if (flat > 1e-4f) {
            // Minecraft's yaw 0 faces +z and the right hand points to -x; yaw 90 faces -x.
            float yaw = e->yaw * (float) M_PI / 180.0f;
            pan = (s->dx * -cosf(yaw) + s->dz * -sinf(yaw)) / flat;
        }
    }
    float occ = s->occlusion;
    peer *p = find_peer(e, s->id, 0);
    if (p) {
        g *= p->volume;
        if (p->occlusion > occ) occ = p->occlusion;
    }
    g *= 1.0f - 0.6f * occ;
    if (e->underwater_effect && (e->underwater || (s->flags & 16))) g *= 0.5f;
    *left = g * sqrtf((1.0f - pan) / 2.0f);
    *right = g * sqrtf((1.0f + pan) / 2.0f);
}

/* Mixes each speaker's next frames into out (interleaved stereo, -1..1); withMic adds the monitor. */
static void mix(engine *e, float *out, int frames, int with_mic) {
    memset(out, 0, (size_t) frames * 2 * sizeof(float));
    for (int i = 0; i < SPEAKERS; i++) {
        speaker *s = &e->speakers[i];
        if (!s->used || !s->count) continue;
        int take = s->count < frames ? s->count : frames;
        float l, r;
        speaker_gains(e, s, &l, &r);
        for (int k = 0; k < take; k++) {
            float v = s->ring[(s->head + k) % RING] / 32768.0f;
            out[2 * k] += v * l;
            out[2 * k + 1] += v * r;
        }
        // Deafened still drains the rings, so undeafening plays the present, not a backlog.
        s->head = (s->head + take) % RING;
        s->count -= take;
    }
    if (with_mic && e->monitor) {
        for (int k = 0; k < frames && k < BL_FRAME; k++) {
            out[2 * k] += e->mic[k] / 32768.0f;
            out[2 * k + 1] += e->mic[k] / 32768.0f;
        }
    }
    for (int k = 0; k < frames * 2; k++) {
        if (e->deafened) out[k] = 0;
        else if (out[k] > 1) out[k] = 1;
        else if (out[k] < -1) out[k] = -1;
    }
}

static void transmit(engine *e) {
    uint8_t p[BL_HEADER + 3 + BL_FRAME * 2];
    uint8_t *pcm = p + BL_HEADER + 3;
    for (int i = 0; i < BL_FRAME; i++) {
        pcm[2 * i] = (uint8_t) e->mic[i];
        pcm[2 * i + 1] = (uint8_t) ((uint16_t) e->mic[i] >> 8);
    }
    header(e, p, BL_VOICE);
    bl_put_u16(p + BL_HEADER, e->seq++);
    p[BL_HEADER + 2] = (uint8_t) e->talk_mode;
    send_packet(e, p, sizeof p);
    if (e->recording && e->recorded.count < MAX_QUEUED) {
        // Recorded as the speaker's own frame, with the flags a listener would get for the mode;
        // the packet is already sent, so its header bytes can take the uuid, flags and range.
        uint8_t *rec = pcm - 21;
        bl_put_uuid(rec, e->self);
        rec[16] = (uint8_t) (e->talk_mode == 1 ? 2 : e->talk_mode == 2 ? 4 : 0);
        bl_put_f32(rec + 17, fade_range(e, rec[16]));
        bl_queue_push(&e->recorded, rec, 21 + BL_FRAME * 2);
    }
}

static void tick(engine *e) {
    int64_t now = bl_now_ms();
    if (e->kind == KIND_CLIENT && !e->left) network_tick(e, now);
    capture(e);
    e->talking = e->in && !e->muted && (e->talk || (e->mode == 1 && e->level >= e->vad));
    if (e->talking && e->kind == KIND_CLIENT && e->welcomed && !e->left) transmit(e);
    float out[BL_FRAME * 2];
    int16_t pcm[BL_FRAME * 2];
    mix(e, out, BL_FRAME, 1);
    for (int k = 0; k < BL_FRAME * 2; k++) pcm[k] = (int16_t) lrintf(out[k] * 32767.0f);
    if (e->out) bl_audio_write(e->out, pcm, BL_FRAME);
}

static void *engine_thread(void *arg) {
    engine *e = arg;
    uint8_t *buf = malloc(MAX_PACKET);
    int64_t next = bl_now_ns() + 20000000LL;
    while (!atomic_load(&e->stop)) {
        int64_t now = bl_now_ns();
        if (now >= next) {
            pthread_mutex_lock(&e->lock);
            tick(e);
            pthread_mutex_unlock(&e->lock);
            next += 20000000LL;
            // After a long stall (suspend, debugger) the cadence restarts instead of catching up.
            if (now - next > 200000000LL) next = now + 20000000LL;
            continue;
        }
        int wait_ms = (int) ((next - now + 999999) / 1000000);
        if (e->fd < 0 || !buf) {
            struct timespec ts = { 0, next - now };
            nanosleep(&ts, NULL);
            continue;
        }
        struct pollfd pfd = { e->fd, POLLIN, 0 };
        if (poll(&pfd, 1, wait_ms) <= 0) continue;
        struct sockaddr_in from;
        socklen_t fromlen = sizeof from;
        ssize_t n;
        while ((n = recvfrom(e->fd, buf, MAX_PACKET, MSG_DONTWAIT, (struct sockaddr *) &from, &fromlen)) >= 0) {
            // Only the voice server's answers count; anything else reaching this port is noise.
            if (from.sin_addr.s_addr == e->server.sin_addr.s_addr && from.sin_port == e->server.sin_port) {
                pthread_mutex_lock(&e->lock);
                handle_packet(e, buf, (size_t) n);
                pthread_mutex_unlock(&e->lock);
            }
            fromlen = sizeof from;
        }
    }
    free(buf);
    return NULL;
}

/* ---------------- lifecycle ---------------- */

static engine *engine_new(int kind) {
    engine *e = calloc(1, sizeof *e);
    if (!e) return NULL;
    pthread_mutex_init(&e->lock, NULL);
    e->kind = kind;
    e->fd = -1;
    e->fade = DEFAULT_FADE;
    e->volume = e->group_volume = e->mic_gain = 1.0f;
    e->vad = 0.02f;
    e->underwater_effect = 1;
    e->hrtf = e->noise_suppression = e->cave_echo = e->echo_cancel = e->auto_gain = 1;
    e->started_ms = e->rx_window_ms = bl_now_ms();
    if (kind != KIND_REPLAY) {
        e->in = bl_audio_open_input("");
        e->out = bl_audio_open_output("");
    }
    return e;
}

static void engine_free(engine *e) {
    if (e->has_thread) {
        atomic_store(&e->stop, 1);
        pthread_join(e->thread, NULL);
    }
    if (e->fd >= 0) close(e->fd);
    bl_audio_close_input(e->in);
    bl_audio_close_output(e->out);
    for (int i = 0; i < SPEAKERS; i++) free(e->speakers[i].ring);
    free(e->peers);
    free(e->states);
    free_group(&e->game_group);
    free_group(&e->net_group);
    bl_queue_clear(&e->tunnel_out);
    bl_queue_clear(&e->recorded);
    pthread_mutex_destroy(&e->lock);
    free(e);
}

static jlong engine_run(engine *e) {
    if (pthread_create(&e->thread, NULL, engine_thread, e) != 0) {
        engine_free(e);
        return 0;
    }
    e->has_thread = 1;
    pthread_setname_np(e->thread, e->kind == KIND_CLIENT ? "bralera-client" : "bralera-preview");
    return (jlong) (intptr_t) e;
}

JNIEXPORT jlong JNICALL Java_dev_bralera_BraleraNative_clientStart(JNIEnv *env, jclass c, jstring host, jint port,
        jlong hi, jlong lo, jbyteArray key, jfloat fade, jint transport) {
    if (!key || (*env)->GetArrayLength(env, key) != 16 || transport < 0 || transport > 2) return 0;
    engine *e = engine_new(KIND_CLIENT);
    if (!e) return 0;
    bl_bytes(env, key, e->key, 16);
    e->self.hi = (uint64_t) hi;
    e->self.lo = (uint64_t) lo;
    e->fade = fade;
    e->transport = transport;
    e->tunnel = transport == 2;
    if (transport != 2) {
        char *name = bl_string(env, host);
        struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_DGRAM }, *res = NULL;
        if (name && getaddrinfo(name, NULL, &hints, &res) == 0) {
            e->server = *(struct sockaddr_in *) res->ai_addr;
            e->server.sin_port = htons((uint16_t) port);
            e->have_addr = 1;
            freeaddrinfo(res);
        }
        free(name);
        e->fd = bl_udp_bind(NULL, 0);
        // Auto mode survives an unreachable address by falling back to the tunnel after 2 s.
        if (transport == 1 && (!e->have_addr || e->fd < 0)) {
            engine_free(e);
            return 0;
        }
        if (e->fd < 0) e->have_addr = 0;
    }
    return engine_run(e);
}

JNIEXPORT jlong JNICALL Java_dev_bralera_BraleraNative_previewStart(JNIEnv *env, jclass c) {
    engine *e = engine_new(KIND_PREVIEW);
    return e ? engine_run(e) : 0;
}

JNIEXPORT jlong JNICALL Java_dev_bralera_BraleraNative_replayStart(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) engine_new(KIND_REPLAY);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientStop(JNIEnv *env, jclass c, jlong h) {
    engine *e = (engine *) (intptr_t) h;
    if (e) engine_free(e);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientGoodbye(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return;
    if (e->kind == KIND_CLIENT && !e->left) {
        send_simple(e, BL_BYE);
        e->left = 1;
        e->welcomed = 0;
    }
    unlock_engine(e);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientHandleTunnel(JNIEnv *env, jclass c, jlong h, jbyteArray packet) {
    if (!h || !packet) return;
    jsize n = (*env)->GetArrayLength(env, packet);
    uint8_t *buf = malloc(n > 0 ? (size_t) n : 1);
    if (!buf) return;
    (*env)->GetByteArrayRegion(env, packet, 0, n, (jbyte *) buf);
    engine *e = lock_engine(h);
    if (e->kind == KIND_CLIENT) handle_packet(e, buf, (size_t) n);
    unlock_engine(e);
    free(buf);
}

JNIEXPORT jobjectArray JNICALL Java_dev_bralera_BraleraNative_clientPollTunnel(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    bl_item *list = bl_queue_take(&e->tunnel_out);
    unlock_engine(e);
    return bl_list_to_java(env, list);
}

JNIEXPORT jboolean JNICALL Java_dev_bralera_BraleraNative_clientIsConnected(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return JNI_FALSE;
    int on = e->welcomed && bl_now_ms() - e->rx_ms < 10000;
    unlock_engine(e);
    return on ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL Java_dev_bralera_BraleraNative_clientNetStats(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    int64_t now = bl_now_ms();
    int total = 0, lost = 0;
    for (int i = 0; i < PINGS; i++) {
        // A ping counts once answered or a second old, so the one just sent is not taken as lost.
        if (!e->ping_sent[i] || (!e->ping_answered[i] && now - e->ping_sent[i] < 1000)) continue;
        total++;
        lost += !e->ping_answered[i];
    }
    float stats[4] = { e->rtt_ms, total ? 100.0f * lost / total : 0, e->rx_bps, e->tunnel ? 1.0f : 0 };
    unlock_engine(e);
    return float_array(env, stats, 4);
}

/* ---------------- talking and the microphone ---------------- */

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientTick(JNIEnv *env, jclass c, jlong h, jfloat yaw,
        jfloat pitch, jboolean talk, jint mode) {
    engine *e = lock_engine(h);
    if (!e) return;
    e->yaw = yaw;
    e->pitch = pitch;
    e->talk = talk;
    e->talk_mode = mode >= 0 && mode <= 2 ? mode : 0;
    unlock_engine(e);
}

JNIEXPORT jboolean JNICALL Java_dev_bralera_BraleraNative_clientIsTalking(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return JNI_FALSE;
    int talking = e->talking;
    unlock_engine(e);
    return talking ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_dev_bralera_BraleraNative_clientGetMode(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return 0;
    int mode = e->mode;
    unlock_engine(e);
    return mode;
}

JNIEXPORT jfloat JNICALL Java_dev_bralera_BraleraNative_clientMicLevel(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return 0;
    float level = e->level;
    unlock_engine(e);
    return level;
}

JNIEXPORT jboolean JNICALL Java_dev_bralera_BraleraNative_clientMicSilent(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return JNI_FALSE;
    int silent = e->zero_run >= 2 * BL_RATE;
    unlock_engine(e);
    return silent ? JNI_TRUE : JNI_FALSE;
}

static void set_flag(jlong h, int state_field, jboolean v) {
    engine *e = lock_engine(h);
    if (!e) return;
    int *field = state_field == 1 ? &e->muted : &e->deafened;
    int changed = *field != (v != 0);
    *field = v != 0;
    if (changed && e->kind == KIND_CLIENT && e->welcomed && !e->left) send_state(e);
    unlock_engine(e);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetMuted(JNIEnv *env, jclass c, jlong h, jboolean v) {
    set_flag(h, 1, v);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetDeafened(JNIEnv *env, jclass c, jlong h, jboolean v) {
    set_flag(h, 2, v);
}

/* Setters that only store a value. */
#define SETTER(name, type, assign) \
    JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_##name(JNIEnv *env, jclass c, jlong h, type v) { \
        engine *e = lock_engine(h); \
        if (!e) return; \
        assign; \
        unlock_engine(e); \
    }

SETTER(clientSetMode, jint, e->mode = v == 1)
SETTER(clientSetVolume, jfloat, e->volume = v)
SETTER(clientSetGroupVolume, jfloat, e->group_volume = v)
SETTER(clientSetMicGain, jfloat, e->mic_gain = v)
SETTER(clientSetVadThreshold, jfloat, e->vad = v)
SETTER(clientSetMonitor, jboolean, e->monitor = v)
SETTER(clientSetUnderwater, jboolean, e->underwater = v)
SETTER(clientSetUnderwaterEffect, jboolean, e->underwater_effect = v)
SETTER(clientSetHrtf, jboolean, e->hrtf = v)
SETTER(clientSetNoiseSuppression, jboolean, e->noise_suppression = v)
SETTER(clientSetCaveEcho, jboolean, e->cave_echo = v)

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetMicProcessing(JNIEnv *env, jclass c, jlong h,
        jboolean echo_cancel, jboolean auto_gain) {
    engine *e = lock_engine(h);
    if (!e) return;
    e->echo_cancel = echo_cancel;
    e->auto_gain = auto_gain;
    unlock_engine(e);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetAcoustics(JNIEnv *env, jclass c, jlong h, jfloat wet,
        jfloat room, jfloat damp, jfloatArray reflections) {
    engine *e = lock_engine(h);
    if (!e) return;
    e->acoustics[0] = wet;
    e->acoustics[1] = room;
    e->acoustics[2] = damp;
    e->nreflections = 0;
    if (reflections) {
        jsize n = (*env)->GetArrayLength(env, reflections);
        e->nreflections = n < 16 ? n : 16;
        (*env)->GetFloatArrayRegion(env, reflections, 0, e->nreflections, e->reflections);
    }
    unlock_engine(e);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetPlayerVolume(JNIEnv *env, jclass c, jlong h,
        jlong hi, jlong lo, jfloat volume) {
    engine *e = lock_engine(h);
    if (!e) return;
    peer *p = find_peer(e, (bl_uuid) { (uint64_t) hi, (uint64_t) lo }, 1);
    if (p) p->volume = volume;
    unlock_engine(e);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetOcclusion(JNIEnv *env, jclass c, jlong h,
        jlong hi, jlong lo, jfloat occlusion) {
    engine *e = lock_engine(h);
    if (!e) return;
    peer *p = find_peer(e, (bl_uuid) { (uint64_t) hi, (uint64_t) lo }, 1);
    if (p) p->occlusion = occlusion < 0 ? 0 : occlusion > 1 ? 1 : occlusion;
    unlock_engine(e);
}

/* WorldSensor passes the path's direction, length and corner count into these slots. */
JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetSoundPath(JNIEnv *env, jclass c, jlong h,
        jlong hi, jlong lo, jboolean configured, jfloat dir_x, jfloat dir_y, jfloat dir_z, jfloat length,
        jint corners) {
    engine *e = lock_engine(h);
    if (!e) return;
    peer *p = find_peer(e, (bl_uuid) { (uint64_t) hi, (uint64_t) lo }, 1);
    if (p) {
        p->path_set = configured;
        p->path[0] = dir_x;
        p->path[1] = dir_y;
        p->path[2] = dir_z;
        p->path[3] = length;
        p->path_corners = corners;
    }
    unlock_engine(e);
}

/* ---------------- devices ---------------- */

static jobjectArray device_list(JNIEnv *env, const char *const *list) {
    jsize n = 0;
    while (list[n]) n++;
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; out && i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, list[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_dev_bralera_BraleraNative_listInputDevices(JNIEnv *env, jclass c) {
    return device_list(env, bl_audio_inputs);
}

JNIEXPORT jobjectArray JNICALL Java_dev_bralera_BraleraNative_listOutputDevices(JNIEnv *env, jclass c) {
    return device_list(env, bl_audio_outputs);
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetDevices(JNIEnv *env, jclass c, jlong h,
        jstring input, jstring output) {
    if (!h) return;
    char *in_name = bl_string(env, input), *out_name = bl_string(env, output);
    engine *e = lock_engine(h);
    if (e->kind == KIND_REPLAY) {
        // A replay renders to the caller, so only the names' validity matters.
        e->audio_status = known_device(bl_audio_inputs, in_name) && known_device(bl_audio_outputs, out_name) ? 0 : 2;
    } else {
        bl_audio_close_input(e->in);
        bl_audio_close_output(e->out);
        e->in = bl_audio_open_input(in_name);
        e->out = bl_audio_open_output(out_name);
        e->audio_status = e->in && e->out ? 0 : 2;
        e->level = 0;
        e->zero_run = 0;
    }
    unlock_engine(e);
    free(in_name);
    free(out_name);
}

JNIEXPORT jint JNICALL Java_dev_bralera_BraleraNative_clientAudioStatus(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return 0;
    int status = e->audio_status;
    unlock_engine(e);
    return status;
}

/* ---------------- what the client hears ---------------- */

JNIEXPORT jlongArray JNICALL Java_dev_bralera_BraleraNative_clientSpeakingPlayers(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    jlong out[SPEAKERS * 3];
    jsize n = 0;
    int64_t now = bl_now_ms();
    for (int i = 0; i < SPEAKERS; i++) {
        speaker *s = &e->speakers[i];
        if (!s->used || now - s->heard_ms > 300) continue;
        out[n++] = (jlong) s->id.hi;
        out[n++] = (jlong) s->id.lo;
        out[n++] = (s->flags & (1 | 8)) != 0;
    }
    unlock_engine(e);
    return bl_long_array(env, out, n);
}

JNIEXPORT jlongArray JNICALL Java_dev_bralera_BraleraNative_clientPeerStates(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    jlongArray out = e->have_states ? bl_long_array(env, e->states, e->nstates * 3) : NULL;
    unlock_engine(e);
    return out;
}

JNIEXPORT jstring JNICALL Java_dev_bralera_BraleraNative_clientGroupName(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    const group *g = current_group(e);
    jstring out = g ? java_string(env, g->name) : NULL;
    unlock_engine(e);
    return out;
}

JNIEXPORT jint JNICALL Java_dev_bralera_BraleraNative_clientGroupFlags(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return 0;
    const group *g = current_group(e);
    int flags = g ? g->flags : 0;
    unlock_engine(e);
    return flags;
}

JNIEXPORT jstring JNICALL Java_dev_bralera_BraleraNative_clientMemberName(JNIEnv *env, jclass c, jlong h,
        jlong hi, jlong lo) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    bl_uuid id = { (uint64_t) hi, (uint64_t) lo };
    const group *groups[2] = { &e->net_group, &e->game_group };
    jstring out = NULL;
    for (int k = 0; k < 2 && !out; k++) {
        for (int i = 0; i < groups[k]->n && !out; i++) {
            if (bl_uuid_eq(groups[k]->ids[i], id) && *groups[k]->names[i]) out = java_string(env, groups[k]->names[i]);
        }
    }
    unlock_engine(e);
    return out;
}

/* ---------------- recording and replay ---------------- */

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_clientSetRecording(JNIEnv *env, jclass c, jlong h, jboolean on) {
    engine *e = lock_engine(h);
    if (!e) return;
    e->recording = on;
    if (!on) bl_queue_clear(&e->recorded);
    unlock_engine(e);
}

JNIEXPORT jobjectArray JNICALL Java_dev_bralera_BraleraNative_clientPollRecorded(JNIEnv *env, jclass c, jlong h) {
    engine *e = lock_engine(h);
    if (!e) return NULL;
    bl_item *list = bl_queue_take(&e->recorded);
    unlock_engine(e);
    return bl_list_to_java(env, list);
}

JNIEXPORT jboolean JNICALL Java_dev_bralera_BraleraNative_replayFeed(JNIEnv *env, jclass c, jlong h, jbyteArray frame) {
    if (!h || !frame) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, frame);
    if (n < 21 || (n - 21) % 2 || n > MAX_PACKET) return JNI_FALSE;
    uint8_t *buf = malloc((size_t) n);
    if (!buf) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, frame, 0, n, (jbyte *) buf);
    engine *e = lock_engine(h);
    speaker *s = e->kind == KIND_REPLAY ? find_speaker(e, bl_get_uuid(buf), 1) : NULL;
    if (s) {
        s->flags = buf[16];
        s->range = bl_get_f32(buf + 17);
        s->heard_ms = bl_now_ms();
        speaker_push(s, buf + 21, (n - 21) / 2);
    }
    unlock_engine(e);
    free(buf);
    return s ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_bralera_BraleraNative_replaySetPosition(JNIEnv *env, jclass c, jlong h,
        jlong hi, jlong lo, jfloat x, jfloat y, jfloat z) {
    engine *e = lock_engine(h);
    if (!e) return;
    speaker *s = find_speaker(e, (bl_uuid) { (uint64_t) hi, (uint64_t) lo }, 0);
    if (s) {
        s->dx = x;
        s->dy = y;
        s->dz = z;
    }
    unlock_engine(e);
}

JNIEXPORT jfloatArray JNICALL Java_dev_bralera_BraleraNative_replayRender(JNIEnv *env, jclass c, jlong h, jint frames) {
    if (!h || frames < 0 || frames > RING) return NULL;
    float *out = malloc(((size_t) frames * 2 + 1) * sizeof(float));
    if (!out) return NULL;
    engine *e = lock_engine(h);
    mix(e, out, frames, 0);
    unlock_engine(e);
    jfloatArray a = float_array(env, out, frames * 2);
    free(out);
    return a;
}
