/*
 * The game server's side of the native voice core: one UDP socket served by the bralera-server
 * thread, the registered players with their keys, positions and rights, the relay rules that decide
 * who hears a VOICE, and the groups (pinned ones kept in the data file). Every entry point takes the
 * handle's mutex, since Java calls in from the game thread, the tunnel pump and the event thread.
 */
#define _GNU_SOURCE
#include "bralera.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* BraleraConfig.RULE_* and BraleraNative.ROLE_* / TALK_* / PEER_*. */
enum { RULE_NORMAL, RULE_LISTEN, RULE_GHOST, RULE_OWN, RULE_OFF };
enum { ROLE_ALIVE, ROLE_SPECTATOR, ROLE_DEAD };
enum { TALK_NORMAL, TALK_WHISPER, TALK_SHOUT };
enum { PEER_MUTED = 1, PEER_DEAFENED = 2, PEER_CONNECTED = 4 };
/* VOICE flags sent to listeners. */
enum { VF_GROUP = 1, VF_WHISPER = 2, VF_SHOUT = 4, VF_UNDERWATER = 16 };
/* GROUP flags. */
enum { GF_OWNER = 1, GF_PINNED = 2 };

#define RATE_LIMIT 100
#define ACTIVE_MS 500
/* A pair's occlusion is forgotten after this long without speech, so the table stays small. */
#define PAIR_IDLE_MS 60000
/* A tunnelled player whose pump stopped polling must not grow its queue without end. */
#define TUNNEL_MAX 512
#define MAX_PACKET 65536
#define MAX_UDP 65507

typedef struct {
    bl_uuid id;
    uint8_t key[16];
    int connected, tunnel;
    struct sockaddr_in addr;
    double x, y, z;
    int dim, underwater, role;
    int speak, shout;
    uint8_t flags;          /* PEER_MUTED / PEER_DEAFENED as the client reported */
    int64_t window_ms;      /* start of the current rate-limit second */
    int window_count;
    uint32_t group_sig;     /* hash of the last GROUP sent, so changes go out at once */
    bl_queue out;           /* answers that go through the tunnel */
} player;

typedef struct {
    char *name, *password;  /* password NULL: open */
    bl_uuid owner;
    int has_owner, pinned;
    bl_uuid *members;       /* in joining order: the earliest remaining member inherits */
    uint8_t *away;          /* member of a pinned group not in the game now (removed, or loaded) */
    int n, cap;
} group;

/* heard_ms: last relayed VOICE (activity); touched_ms: last use of any kind (kept while recent). */
typedef struct { bl_uuid s, l; float occ; int64_t heard_ms, touched_ms; int used; } pair;

typedef struct {
    pthread_mutex_t lock;
    int fd, wake[2];
    pthread_t thread;
    float range[3];
    int rule_spectator, rule_dead;
    player **players;
    int np, cap_p;
    group **groups;
    int ng, cap_g;
    bl_uuid *muted;         /* an admin's mute outlives a reconnection */
    int nmuted, cap_m;
    pair *pairs;            /* open addressing, keyed by (speaker, listener) */
    size_t pair_cap, pair_used;
    bl_queue events;
    char *data_file;
    int save;               /* a pinned group changed: rewrite the data file */
    int64_t rx, tx, rejected, auth_fail, limited;
    uint8_t in[MAX_PACKET];         /* the receive thread's buffer */
    uint8_t out[MAX_PACKET + 64];   /* packets being built, under the lock */
} server;

#define SRV(h) ((server *) (intptr_t) (h))

static bl_uuid juuid(jlong hi, jlong lo) { bl_uuid u = { (uint64_t) hi, (uint64_t) lo }; return u; }

static void *grow(void *array, int *cap, int need, size_t size) {
    if (need <= *cap) return array;
    int c = *cap ? *cap * 2 : 8;
    while (c < need) c *= 2;
    void *a = realloc(array, (size_t) c * size);
    if (a) *cap = c;
    return a;
}

/* ---------- players ---------- */

static player *find(server *s, bl_uuid id) {
    for (int i = 0; i < s->np; i++) if (bl_uuid_eq(s->players[i]->id, id)) return s->players[i];
    return NULL;
}

static int is_muted(server *s, bl_uuid id) {
    for (int i = 0; i < s->nmuted; i++) if (bl_uuid_eq(s->muted[i], id)) return 1;
    return 0;
}

static int rule_of(server *s, int role) {
    return role == ROLE_SPECTATOR ? s->rule_spectator : role == ROLE_DEAD ? s->rule_dead : RULE_NORMAL;
}

/* A full send buffer drops the packet, as the network would, rather than stall the relay under the lock. */
static void send_to(server *s, player *p, const uint8_t *data, size_t len) {
    if (!p->connected) return;
    if (p->tunnel) {
        if (p->out.count >= TUNNEL_MAX) return;
        bl_queue_push(&p->out, data, len);
    } else if (sendto(s->fd, data, len, MSG_DONTWAIT, (struct sockaddr *) &p->addr, sizeof p->addr) < 0) {
        return;
    }
    s->tx++;
}

static void disconnect(player *p) {
    p->connected = p->tunnel = 0;
    p->flags = 0;
    p->group_sig = 0;
    bl_queue_clear(&p->out);
}

/* ---------- speaker/listener pairs ---------- */

static size_t pair_hash(bl_uuid a, bl_uuid b) {
    uint64_t h = a.hi * 0x9E3779B97F4A7C15ULL ^ a.lo * 0xC2B2AE3D27D4EB4FULL
               ^ b.hi * 0x165667B19E3779F9ULL ^ b.lo * 0xD6E8FEB86659FD93ULL;
    h ^= h >> 31;
    return (size_t) h;
}

static void pair_rehash(server *s, size_t cap, int64_t now) {
    pair *old = s->pairs;
    size_t old_cap = s->pair_cap;
    pair *t = calloc(cap, sizeof(pair));
    if (!t) return;
    s->pairs = t;
    s->pair_cap = cap;
    s->pair_used = 0;
    for (size_t i = 0; i < old_cap; i++) {
        pair *o = &old[i];
        // A rebuild drops pairs unused for long (those of a player gone among them).
        if (!o->used || now - o->touched_ms > PAIR_IDLE_MS) continue;
        size_t j = pair_hash(o->s, o->l) & (cap - 1);
        while (t[j].used) j = (j + 1) & (cap - 1);
        t[j] = *o;
        s->pair_used++;
    }
    free(old);
}

static pair *pair_get(server *s, bl_uuid a, bl_uuid b, int create) {
    if (s->pair_cap) {
        size_t j = pair_hash(a, b) & (s->pair_cap - 1);
        for (; s->pairs[j].used; j = (j + 1) & (s->pair_cap - 1))
            if (bl_uuid_eq(s->pairs[j].s, a) && bl_uuid_eq(s->pairs[j].l, b)) return &s->pairs[j];
    }
    if (!create) return NULL;
    if ((s->pair_used + 1) * 2 > s->pair_cap) pair_rehash(s, s->pair_cap ? s->pair_cap * 2 : 256, bl_now_ms());
    if ((s->pair_used + 1) * 2 > s->pair_cap) return NULL;
    size_t j = pair_hash(a, b) & (s->pair_cap - 1);
    while (s->pairs[j].used) j = (j + 1) & (s->pair_cap - 1);
    pair *p = &s->pairs[j];
    p->s = a;
    p->l = b;
    p->occ = 0;
    p->heard_ms = INT64_MIN / 2;
    p->touched_ms = bl_now_ms();
    p->used = 1;
    s->pair_used++;
    return p;
}

/* ---------- groups ---------- */

/* One code point from modified UTF-8 (what JNI hands out); advances *p. */
static uint32_t next_cp(const unsigned char **p) {
    const unsigned char *c = *p;
    uint32_t v;
    int extra;
    if (c[0] < 0x80) { v = c[0]; extra = 0; }
    else if ((c[0] & 0xE0) == 0xC0) { v = c[0] & 0x1F; extra = 1; }
    else if ((c[0] & 0xF0) == 0xE0) { v = c[0] & 0x0F; extra = 2; }
    else { v = c[0] & 0x07; extra = 3; }
    int i = 1;
    for (; i <= extra && (c[i] & 0xC0) == 0x80; i++) v = v << 6 | (c[i] & 0x3F);
    *p = c + i;
    return v;
}

/* Case folding for ASCII and Latin-1 letters, enough for the names players type. */
static uint32_t fold(uint32_t c) {
    if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7)) return c + 0x20;
    return c;
}

static int same_name(const char *a, const char *b) {
    const unsigned char *p = (const unsigned char *) a, *q = (const unsigned char *) b;
    while (*p && *q) if (fold(next_cp(&p)) != fold(next_cp(&q))) return 0;
    return !*p && !*q;
}

static int is_space(uint32_t c) {
    return c <= 0x20 || c == 0x7F || c == 0x85 || c == 0xA0 || c == 0x1680 || (c >= 0x2000 && c <= 0x200A)
           || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000;
}

static int valid_name(const char *name) {
    if (!name) return 0;
    const unsigned char *p = (const unsigned char *) name;
    int count = 0;
    while (*p) {
        uint32_t c = next_cp(&p);
        if (is_space(c) || c == '|' || c == 0xA7) return 0;
        count++;
    }
    return count >= 1 && count <= 24;
}

static group *group_by_name(server *s, const char *name) {
    if (!name) return NULL;
    for (int i = 0; i < s->ng; i++) if (same_name(s->groups[i]->name, name)) return s->groups[i];
    return NULL;
}

static int member_index(group *g, bl_uuid id) {
    for (int i = 0; i < g->n; i++) if (bl_uuid_eq(g->members[i], id)) return i;
    return -1;
}

static group *group_of(server *s, bl_uuid id) {
    for (int i = 0; i < s->ng; i++) if (member_index(s->groups[i], id) >= 0) return s->groups[i];
    return NULL;
}

static void uuid_text(bl_uuid u, char *out) {
    snprintf(out, 37, "%08x-%04x-%04x-%04x-%012llx", (unsigned) (u.hi >> 32), (unsigned) (u.hi >> 16) & 0xFFFF,
             (unsigned) u.hi & 0xFFFF, (unsigned) (u.lo >> 48), (unsigned long long) (u.lo & 0xFFFFFFFFFFFFULL));
}

static int parse_uuid(const char *t, size_t len, bl_uuid *out) {
    uint64_t v[2] = {0, 0};
    int digits = 0;
    for (size_t i = 0; i < len; i++) {
        char c = t[i];
        if (c == '-') continue;
        int d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
        if (d < 0 || digits >= 32) return 0;
        v[digits / 16] = v[digits / 16] << 4 | (uint64_t) d;
        digits++;
    }
    if (digits != 32) return 0;
    out->hi = v[0];
    out->lo = v[1];
    return 1;
}

static void event(server *s, const char *kind, group *g, bl_uuid id) {
    char line[256], u[37];
    uuid_text(id, u);
    int n = snprintf(line, sizeof line, "%s|%s|%s", kind, g->name, u);
    if (n > 0 && n < (int) sizeof line) bl_queue_push(&s->events, (const uint8_t *) line, (size_t) n + 1);
}

static group *group_new(server *s, const char *name, const char *password) {
    group **a = grow(s->groups, &s->cap_g, s->ng + 1, sizeof *a);
    if (!a) return NULL;
    s->groups = a;
    group *g = calloc(1, sizeof *g);
    if (!g) return NULL;
    g->name = strdup(name);
    g->password = password && *password ? strdup(password) : NULL;
    s->groups[s->ng++] = g;
    return g;
}

static void group_delete(server *s, group *g) {
    if (g->pinned) s->save = 1;
    for (int i = 0; i < s->ng; i++) {
        if (s->groups[i] != g) continue;
        memmove(&s->groups[i], &s->groups[i + 1], (size_t) (s->ng - i - 1) * sizeof *s->groups);
        s->ng--;
        break;
    }
    free(g->name);
    free(g->password);
    free(g->members);
    free(g->away);
    free(g);
}

static int member_add(server *s, group *g, bl_uuid id, int away) {
    if (g->n == g->cap) {
        int cap = g->cap ? g->cap * 2 : 4;
        bl_uuid *m = realloc(g->members, (size_t) cap * sizeof *m);
        if (m) g->members = m;
        uint8_t *w = m ? realloc(g->away, (size_t) cap) : NULL;
        if (w) g->away = w;
        if (!w) return 0;
        g->cap = cap;
    }
    g->members[g->n] = id;
    g->away[g->n] = (uint8_t) away;
    g->n++;
    if (!g->has_owner) {
        // A group with members always has an owner among them.
        g->owner = id;
        g->has_owner = 1;
    }
    if (g->pinned) s->save = 1;
    return 1;
}

/* Takes a member out (event kind: leave or kick); ownership passes on and an empty unpinned group goes. */
static void member_remove(server *s, group *g, bl_uuid id, const char *kind) {
    int i = member_index(g, id);
    if (i < 0) return;
    memmove(&g->members[i], &g->members[i + 1], (size_t) (g->n - i - 1) * sizeof *g->members);
    memmove(&g->away[i], &g->away[i + 1], (size_t) (g->n - i - 1));
    g->n--;
    if (g->pinned) s->save = 1;
    event(s, kind, g, id);
    if (g->has_owner && bl_uuid_eq(g->owner, id)) {
        g->has_owner = g->n > 0;
        if (g->n > 0) {
            g->owner = g->members[0];
            event(s, "owner", g, g->owner);
        }
    }
    if (g->n == 0 && !g->pinned) group_delete(s, g);
}

static int leave_any(server *s, bl_uuid id) {
    group *g = group_of(s, id);
    if (!g) return 0;
    member_remove(s, g, id, "leave");
    return 1;
}

static int may_manage(group *g, bl_uuid actor, int admin) {
    return admin || (g->has_owner && bl_uuid_eq(g->owner, actor));
}

static void save_data(server *s) {
    if (!s->save || !s->data_file) return;
    s->save = 0;
    size_t len = strlen(s->data_file);
    char *tmp = malloc(len + 5);
    if (!tmp) return;
    memcpy(tmp, s->data_file, len);
    memcpy(tmp + len, ".tmp", 5);
    FILE *f = fopen(tmp, "w");
    if (f) {
        for (int i = 0; i < s->ng; i++) {
            group *g = s->groups[i];
            if (!g->pinned) continue;
            char u[37] = "";
            if (g->has_owner) uuid_text(g->owner, u);
            fprintf(f, "%s|%s|%s|", g->name, g->password ? g->password : "", u);
            for (int m = 0; m < g->n; m++) {
                uuid_text(g->members[m], u);
                fprintf(f, "%s%s", m ? "," : "", u);
            }
            fputc('\n', f);
        }
        // Written aside and renamed, so a crash mid-write leaves the previous file whole.
        if (fclose(f) == 0) rename(tmp, s->data_file);
        else remove(tmp);
    }
    free(tmp);
}

/* One line: name|password|ownerUuid|member,member,... (the password may itself hold '|'). */
static void load_line(server *s, char *line) {
    char *first = strchr(line, '|'), *last = strrchr(line, '|');
    if (!first || last == first) return;
    char *owner = last - 1;
    while (owner > first && *owner != '|') owner--;
    if (owner == first) return;
    *first = *owner = *last = '\0';
    if (!valid_name(line) || group_by_name(s, line)) return;
    group *g = group_new(s, line, first + 1);
    if (!g) return;
    g->pinned = 1;
    for (char *m = last + 1; *m;) {
        char *end = strchr(m, ',');
        size_t n = end ? (size_t) (end - m) : strlen(m);
        bl_uuid id;
        // A member already in a group here keeps it; someone not in the game is away until added.
        if (parse_uuid(m, n, &id) && !group_of(s, id)) member_add(s, g, id, !find(s, id));
        m += n + (end ? 1 : 0);
    }
    bl_uuid o;
    if (parse_uuid(owner + 1, strlen(owner + 1), &o) && member_index(g, o) >= 0) g->owner = o;
}

/* ---------- packets ---------- */

static size_t build_group(server *s, player *p, uint8_t *o) {
    group *g = group_of(s, p->id);
    o[0] = BL_GROUP;
    o[1] = g ? (uint8_t) ((g->has_owner && bl_uuid_eq(g->owner, p->id) ? GF_OWNER : 0) | (g->pinned ? GF_PINNED : 0)) : 0;
    size_t nl = g ? strlen(g->name) : 0;
    bl_put_u16(o + 2, (uint16_t) nl);
    if (nl) memcpy(o + 4, g->name, nl);
    size_t at = 4 + nl;
    int n = g ? g->n : 0;
    if (n > (int) ((MAX_UDP - at - 2) / 18)) n = (int) ((MAX_UDP - at - 2) / 18);
    bl_put_u16(o + at, (uint16_t) n);
    at += 2;
    for (int i = 0; i < n; i++) {
        // Member names are empty: a game server knows none.
        bl_put_uuid(o + at, g->members[i]);
        bl_put_u16(o + at + 16, 0);
        at += 18;
    }
    return at;
}

/* GROUP to every connected player, or only to those whose view changed since the last one. */
static void send_groups(server *s, int all) {
    for (int i = 0; i < s->np; i++) {
        player *p = s->players[i];
        if (!p->connected) continue;
        size_t n = build_group(s, p, s->out);
        uint32_t h = 2166136261u;
        for (size_t k = 0; k < n; k++) h = (h ^ s->out[k]) * 16777619u;
        if (!h) h = 1;
        if (!all && h == p->group_sig) continue;
        p->group_sig = h;
        send_to(s, p, s->out, n);
    }
}

/* After a group operation: members told, pinned changes written. */
static void groups_changed(server *s) {
    send_groups(s, 0);
    save_data(s);
}

static void send_states(server *s) {
    uint8_t *o = s->out;
    int n = s->np;
    if (n > (MAX_UDP - 3) / 17) n = (MAX_UDP - 3) / 17;
    o[0] = BL_STATES;
    bl_put_u16(o + 1, (uint16_t) n);
    for (int i = 0; i < n; i++) {
        player *p = s->players[i];
        bl_put_uuid(o + 3 + 17 * i, p->id);
        o[3 + 17 * i + 16] = p->connected ? (uint8_t) (PEER_CONNECTED | p->flags) : 0;
    }
    for (int i = 0; i < s->np; i++) send_to(s, s->players[i], o, 3 + 17 * (size_t) n);
}

static void relay(server *s, player *sp, const uint8_t *d, size_t len) {
    if (is_muted(s, sp->id) || !sp->speak) return;
    int mode = d[35];
    if (mode > TALK_SHOUT || (mode == TALK_SHOUT && !sp->shout)) mode = TALK_NORMAL;
    int rs = rule_of(s, sp->role);
    if (rs == RULE_OFF || rs == RULE_LISTEN) return;
    group *g = group_of(s, sp->id);
    size_t pcm = len - 36;
    uint8_t *o = s->out;
    o[0] = BL_VOICE_OUT;
    bl_put_uuid(o + 1, sp->id);
    memcpy(o + 17, d + 33, 2);
    memcpy(o + 33, d + 36, pcm);
    double r2 = (double) s->range[mode] * s->range[mode];
    int64_t now = bl_now_ms();
    for (int i = 0; i < s->np; i++) {
        player *l = s->players[i];
        if (l == sp || !l->connected || (l->flags & PEER_DEAFENED)) continue;
        int rl = rule_of(s, l->role);
        if (rl == RULE_OFF || (rl == RULE_OWN && l->role != sp->role)) continue;
        if ((rs == RULE_GHOST || rs == RULE_OWN) && l->role != sp->role) continue;
        uint8_t flags = sp->underwater ? VF_UNDERWATER : 0, occ = 0;
        float dx = 0, dy = 0, dz = 0;
        if (g && member_index(g, l->id) >= 0) {
            flags |= VF_GROUP;
        } else {
            double ex = sp->x - l->x, ey = sp->y - l->y, ez = sp->z - l->z;
            if (l->dim != sp->dim || ex * ex + ey * ey + ez * ez > r2) continue;
            flags |= mode == TALK_WHISPER ? VF_WHISPER : mode == TALK_SHOUT ? VF_SHOUT : 0;
            dx = (float) ex; dy = (float) ey; dz = (float) ez;
            pair *p = pair_get(s, sp->id, l->id, 1);
            if (p) {
                p->heard_ms = p->touched_ms = now;
                occ = (uint8_t) lrintf(p->occ * 255.0f);
            }
        }
        o[19] = flags;
        bl_put_f32(o + 20, dx);
        bl_put_f32(o + 24, dy);
        bl_put_f32(o + 28, dz);
        o[32] = occ;
        send_to(s, l, o, 33 + pcm);
    }
}

static int key_ok(const uint8_t *a, const uint8_t *b) {
    uint8_t diff = 0;
    for (int i = 0; i < 16; i++) diff |= a[i] ^ b[i];
    return diff == 0;
}

/* One client packet, from UDP (from set) or from the tunnel of player tunnel_id. Under the lock. */
static void handle(server *s, const uint8_t *d, size_t len, const struct sockaddr_in *from, const bl_uuid *tunnel_id) {
    s->rx++;
    if (len < BL_HEADER || len > MAX_PACKET) { s->rejected++; return; }
    bl_uuid id = bl_get_uuid(d + 1);
    player *p = find(s, id);
    // Through the tunnel the game connection says who sends; a packet naming someone else is forged.
    if (!p || (tunnel_id && !bl_uuid_eq(*tunnel_id, id)) || !key_ok(p->key, d + 17)) {
        s->auth_fail++;
        s->rejected++;
        return;
    }
    int64_t now = bl_now_ms();
    if (now - p->window_ms >= 1000) { p->window_ms = now; p->window_count = 0; }
    if (++p->window_count > RATE_LIMIT) {
        s->limited++;
        s->rejected++;
        return;
    }
    uint8_t type = d[0];
    if (type == BL_HELLO) {
        if (!from) p->tunnel = 1;
        else {
            if (p->tunnel) bl_queue_clear(&p->out);
            p->tunnel = 0;
            p->addr = *from;
        }
        p->connected = 1;
        p->group_sig = 0;
        uint8_t w[13] = { BL_WELCOME };
        for (int i = 0; i < 3; i++) bl_put_f32(w + 1 + 4 * i, s->range[i]);
        send_to(s, p, w, sizeof w);
        return;
    }
    if (!p->connected) { s->rejected++; return; }
    // A UDP client whose address changed (NAT) is answered at the new one.
    if (from && !p->tunnel) p->addr = *from;
    switch (type) {
    case BL_VOICE:
        if (len < 36) { s->rejected++; return; }
        relay(s, p, d, len);
        break;
    case BL_STATE:
        if (len < 34) { s->rejected++; return; }
        p->flags = d[33] & (PEER_MUTED | PEER_DEAFENED);
        break;
    case BL_PING: {
        if (len < 41) { s->rejected++; return; }
        uint8_t o[9];
        o[0] = BL_PONG;
        memcpy(o + 1, d + 33, 8);
        send_to(s, p, o, 9);
        break;
    }
    case BL_BYE:
        disconnect(p);
        break;
    default:
        s->rejected++;
    }
}

static void *run(void *arg) {
    server *s = arg;
    pthread_setname_np(pthread_self(), "bralera-server");
    int64_t next = bl_now_ms() + 1000;
    for (;;) {
        struct pollfd fds[2] = { { s->fd, POLLIN, 0 }, { s->wake[0], POLLIN, 0 } };
        int64_t wait = next - bl_now_ms();
        int r = poll(fds, 2, wait < 0 ? 0 : (int) wait);
        if (r > 0 && fds[1].revents) break;
        if (r > 0 && (fds[0].revents & POLLIN)) {
            // A bounded batch per wake-up, so the once-a-second work still runs under heavy traffic.
            for (int k = 0; k < 256; k++) {
                struct sockaddr_in from;
                socklen_t fl = sizeof from;
                ssize_t n = recvfrom(s->fd, s->in, sizeof s->in, MSG_DONTWAIT, (struct sockaddr *) &from, &fl);
                if (n < 0) break;
                pthread_mutex_lock(&s->lock);
                handle(s, s->in, (size_t) n, &from, NULL);
                pthread_mutex_unlock(&s->lock);
            }
        }
        int64_t now = bl_now_ms();
        if (now >= next) {
            pthread_mutex_lock(&s->lock);
            send_states(s);
            send_groups(s, 1);
            for (size_t i = 0; i < s->pair_cap; i++) {
                if (!s->pairs[i].used || now - s->pairs[i].touched_ms <= PAIR_IDLE_MS) continue;
                pair_rehash(s, s->pair_cap, now);
                break;
            }
            pthread_mutex_unlock(&s->lock);
            next += 1000;
            if (next <= now) next = now + 1000;
        }
    }
    return NULL;
}

/* ---------- JNI ---------- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_dev_bralera_BraleraNative_##name
#define LOCKED(h, fail) server *s = SRV(h); if (!s) return fail; pthread_mutex_lock(&s->lock)
#define UNLOCK() pthread_mutex_unlock(&s->lock)

JNI(jlong, serverStart)(JNIEnv *env, jclass c, jstring host, jint port, jfloat maxDistance) {
    (void) c;
    char *h = bl_string(env, host);
    int fd = bl_udp_bind(h, port);
    free(h);
    if (fd < 0) return 0;
    server *s = calloc(1, sizeof *s);
    if (!s || pipe2(s->wake, O_CLOEXEC) != 0) { free(s); close(fd); return 0; }
    s->fd = fd;
    // The config's defaults in proportion (48 / 8 / 96) until serverSetRanges.
    s->range[TALK_NORMAL] = maxDistance;
    s->range[TALK_WHISPER] = maxDistance / 6;
    s->range[TALK_SHOUT] = maxDistance * 2;
    s->rule_spectator = RULE_GHOST;
    s->rule_dead = RULE_NORMAL;
    pthread_mutex_init(&s->lock, NULL);
    if (pthread_create(&s->thread, NULL, run, s) != 0) {
        pthread_mutex_destroy(&s->lock);
        close(s->wake[0]); close(s->wake[1]); close(fd); free(s);
        return 0;
    }
    return (jlong) (intptr_t) s;
}

JNI(void, serverStop)(JNIEnv *env, jclass c, jlong h) {
    (void) env; (void) c;
    server *s = SRV(h);
    if (!s) return;
    char b = 1;
    // A byte in the pipe wakes the thread's poll at once.
    if (write(s->wake[1], &b, 1) != 1) return;
    pthread_join(s->thread, NULL);
    close(s->wake[0]); close(s->wake[1]); close(s->fd);
    for (int i = 0; i < s->np; i++) { bl_queue_clear(&s->players[i]->out); free(s->players[i]); }
    while (s->ng) group_delete(s, s->groups[s->ng - 1]);
    free(s->players); free(s->groups); free(s->muted); free(s->pairs); free(s->data_file);
    bl_queue_clear(&s->events);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNI(jbyteArray, serverAddPlayer)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo) {
    (void) c;
    uint8_t key[16];
    if (!SRV(h) || bl_random(key, sizeof key) != 0) return NULL;
    LOCKED(h, NULL);
    bl_uuid id = juuid(hi, lo);
    player *p = find(s, id);
    if (p) {
        disconnect(p);
    } else {
        player **a = grow(s->players, &s->cap_p, s->np + 1, sizeof *a);
        p = a ? calloc(1, sizeof *p) : NULL;
        if (!p) { UNLOCK(); return NULL; }
        s->players = a;
        p->id = id;
        p->speak = 1;
        s->players[s->np++] = p;
        group *g = group_of(s, id);
        int i = g ? member_index(g, id) : -1;
        if (i >= 0 && g->away[i]) {
            g->away[i] = 0;
            event(s, "rejoin", g, id);
        }
    }
    memcpy(p->key, key, sizeof key);
    UNLOCK();
    return bl_byte_array(env, key, sizeof key);
}

JNI(void, serverRemovePlayer)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo) {
    (void) env; (void) c;
    LOCKED(h, );
    bl_uuid id = juuid(hi, lo);
    for (int i = 0; i < s->np; i++) {
        player *p = s->players[i];
        if (!bl_uuid_eq(p->id, id)) continue;
        bl_queue_clear(&p->out);
        free(p);
        memmove(&s->players[i], &s->players[i + 1], (size_t) (s->np - i - 1) * sizeof *s->players);
        s->np--;
        break;
    }
    group *g = group_of(s, id);
    if (g && g->pinned) g->away[member_index(g, id)] = 1;   // stays a member, told on rejoin
    else if (g) member_remove(s, g, id, "leave");
    groups_changed(s);
    UNLOCK();
}

JNI(void, serverUpdatePlayer)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jdouble x, jdouble y, jdouble z,
                              jint dim, jboolean underwater, jint role) {
    (void) env; (void) c;
    LOCKED(h, );
    player *p = find(s, juuid(hi, lo));
    if (p) {
        p->x = x; p->y = y; p->z = z;
        p->dim = dim;
        p->underwater = underwater;
        p->role = role;
    }
    UNLOCK();
}

JNI(void, serverSetRanges)(JNIEnv *env, jclass c, jlong h, jfloat normal, jfloat whisper, jfloat shout) {
    (void) env; (void) c;
    LOCKED(h, );
    s->range[TALK_NORMAL] = normal;
    s->range[TALK_WHISPER] = whisper;
    s->range[TALK_SHOUT] = shout;
    UNLOCK();
}

JNI(void, serverSetRoleRules)(JNIEnv *env, jclass c, jlong h, jint spectators, jint dead) {
    (void) env; (void) c;
    LOCKED(h, );
    s->rule_spectator = spectators;
    s->rule_dead = dead;
    UNLOCK();
}

JNI(void, serverSetPermissions)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jboolean speak, jboolean shout) {
    (void) env; (void) c;
    LOCKED(h, );
    player *p = find(s, juuid(hi, lo));
    if (p) { p->speak = speak; p->shout = shout; }
    UNLOCK();
}

JNI(void, serverSetMuted)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jboolean muted) {
    (void) env; (void) c;
    LOCKED(h, );
    bl_uuid id = juuid(hi, lo);
    for (int i = 0; i < s->nmuted; i++) {
        if (!bl_uuid_eq(s->muted[i], id)) continue;
        if (!muted) s->muted[i] = s->muted[--s->nmuted];
        UNLOCK();
        return;
    }
    bl_uuid *m = muted ? grow(s->muted, &s->cap_m, s->nmuted + 1, sizeof *m) : NULL;
    if (m) { s->muted = m; s->muted[s->nmuted++] = id; }
    UNLOCK();
}

JNI(jboolean, serverIsMuted)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo) {
    (void) env; (void) c;
    LOCKED(h, JNI_FALSE);
    jboolean r = (jboolean) is_muted(s, juuid(hi, lo));
    UNLOCK();
    return r;
}

JNI(jint, serverConnectedCount)(JNIEnv *env, jclass c, jlong h) {
    (void) env; (void) c;
    LOCKED(h, 0);
    int n = 0;
    for (int i = 0; i < s->np; i++) n += s->players[i]->connected;
    UNLOCK();
    return n;
}

JNI(jlongArray, serverStatus)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    LOCKED(h, NULL);
    jlong v[9] = {0};
    v[0] = s->np;
    for (int i = 0; i < s->np; i++) {
        v[1] += s->players[i]->connected;
        v[2] += s->players[i]->connected && s->players[i]->tunnel;
    }
    v[3] = s->rx; v[4] = s->tx; v[5] = s->rejected; v[6] = s->auth_fail; v[7] = s->limited;
    UNLOCK();
    // Busy time is the CPU time the kernel counted for the bralera-server thread.
    clockid_t cid;
    struct timespec ts;
    if (pthread_getcpuclockid(s->thread, &cid) == 0 && clock_gettime(cid, &ts) == 0)
        v[8] = (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
    return bl_long_array(env, v, 9);
}

JNI(void, serverHandleTunnel)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jbyteArray packet) {
    (void) c;
    server *s = SRV(h);
    if (!s || !packet) return;
    jsize n = (*env)->GetArrayLength(env, packet);
    uint8_t *buf = malloc(n > 0 ? (size_t) n : 1);
    if (!buf) return;
    bl_bytes(env, packet, buf, n);
    bl_uuid id = juuid(hi, lo);
    pthread_mutex_lock(&s->lock);
    handle(s, buf, (size_t) n, NULL, &id);
    UNLOCK();
    free(buf);
}

JNI(jobjectArray, serverPollTunnel)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo) {
    (void) c;
    LOCKED(h, NULL);
    player *p = find(s, juuid(hi, lo));
    bl_item *list = p ? bl_queue_take(&p->out) : NULL;
    UNLOCK();
    return bl_list_to_java(env, list);
}

JNI(jlongArray, serverActivePairs)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    LOCKED(h, NULL);
    int64_t now = bl_now_ms();
    size_t n = 0;
    jlong *v = malloc((s->pair_used * 4 + 1) * sizeof(jlong));
    for (size_t i = 0; v && i < s->pair_cap; i++) {
        pair *p = &s->pairs[i];
        if (!p->used || now - p->heard_ms > ACTIVE_MS) continue;
        v[n++] = (jlong) p->s.hi; v[n++] = (jlong) p->s.lo;
        v[n++] = (jlong) p->l.hi; v[n++] = (jlong) p->l.lo;
    }
    UNLOCK();
    jlongArray a = bl_long_array(env, v, (jsize) n);
    free(v);
    return a;
}

JNI(void, serverSetOcclusion)(JNIEnv *env, jclass c, jlong h, jlong shi, jlong slo, jlong lhi, jlong llo, jfloat occ) {
    (void) env; (void) c;
    LOCKED(h, );
    pair *p = pair_get(s, juuid(shi, slo), juuid(lhi, llo), 1);
    if (p) {
        p->occ = occ < 0 ? 0 : occ > 1 ? 1 : occ;
        p->touched_ms = bl_now_ms();
    }
    UNLOCK();
}

JNI(jint, serverCreateGroup)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jstring name, jstring password) {
    (void) c;
    if (!SRV(h)) return 0;
    char *n = bl_string(env, name), *pw = bl_string(env, password);
    LOCKED(h, 0);
    bl_uuid id = juuid(hi, lo);
    int r = !valid_name(n) ? 1 : group_by_name(s, n) ? 2 : 0;
    if (r == 0) {
        leave_any(s, id);
        group *g = group_new(s, n, pw);
        if (g) member_add(s, g, id, 0);
        groups_changed(s);
    }
    UNLOCK();
    free(n); free(pw);
    return r;
}

JNI(jint, serverJoinGroup)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jstring name, jstring password) {
    (void) c;
    if (!SRV(h)) return 0;
    char *n = bl_string(env, name), *pw = bl_string(env, password);
    LOCKED(h, 0);
    bl_uuid id = juuid(hi, lo);
    group *g = group_by_name(s, n);
    int r = !g ? 3 : g->password && (!pw || strcmp(pw, g->password) != 0) ? 4 : 0;
    if (r == 0 && member_index(g, id) < 0) {
        leave_any(s, id);
        int owned = g->has_owner;
        member_add(s, g, id, 0);
        event(s, "join", g, id);
        if (!owned) event(s, "owner", g, id);
        groups_changed(s);
    }
    UNLOCK();
    free(n); free(pw);
    return r;
}

JNI(jboolean, serverLeaveGroup)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo) {
    (void) env; (void) c;
    LOCKED(h, JNI_FALSE);
    int r = leave_any(s, juuid(hi, lo));
    groups_changed(s);
    UNLOCK();
    return (jboolean) r;
}

JNI(jstring, serverGroupOf)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo) {
    (void) c;
    LOCKED(h, NULL);
    group *g = group_of(s, juuid(hi, lo));
    char *name = g ? strdup(g->name) : NULL;
    UNLOCK();
    jstring r = name ? (*env)->NewStringUTF(env, name) : NULL;
    free(name);
    return r;
}

JNI(jobjectArray, serverListGroups)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    if (!SRV(h)) return NULL;
    jclass str = (*env)->FindClass(env, "java/lang/String");
    if (!str) return NULL;
    LOCKED(h, NULL);
    int n = s->ng;
    char **lines = calloc(n > 0 ? (size_t) n : 1, sizeof *lines);
    for (int i = 0; lines && i < n; i++) {
        group *g = s->groups[i];
        size_t len = strlen(g->name) + 32;
        lines[i] = malloc(len);
        if (lines[i]) snprintf(lines[i], len, "%s|%d|%d|%d", g->name, g->n, g->password != NULL, g->pinned);
    }
    UNLOCK();
    jobjectArray a = lines ? (*env)->NewObjectArray(env, n, str, NULL) : NULL;
    for (int i = 0; lines && i < n; i++) {
        if (a && lines[i]) {
            jstring t = (*env)->NewStringUTF(env, lines[i]);
            (*env)->SetObjectArrayElement(env, a, i, t);
            (*env)->DeleteLocalRef(env, t);
        }
        free(lines[i]);
    }
    free(lines);
    return a;
}

JNI(jboolean, serverSetDataFile)(JNIEnv *env, jclass c, jlong h, jstring path) {
    (void) c;
    if (!SRV(h)) return JNI_FALSE;
    char *p = bl_string(env, path);
    if (!p) return JNI_FALSE;
    LOCKED(h, JNI_FALSE);
    free(s->data_file);
    s->data_file = p;
    FILE *f = fopen(p, "r");
    jboolean ok = f != NULL || errno == ENOENT;
    if (f) {
        char *line = NULL;
        size_t cap = 0;
        ssize_t n;
        while ((n = getline(&line, &cap, f)) >= 0) {
            while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = '\0';
            load_line(s, line);
        }
        free(line);
        fclose(f);
    }
    s->save = 0;
    UNLOCK();
    return ok;
}

JNI(jint, serverKickFromGroup)(JNIEnv *env, jclass c, jlong h, jlong ahi, jlong alo, jlong thi, jlong tlo, jboolean admin) {
    (void) env; (void) c;
    LOCKED(h, 0);
    bl_uuid actor = juuid(ahi, alo), target = juuid(thi, tlo);
    group *g = group_of(s, actor);
    int r = !g ? 5 : !may_manage(g, actor, admin) ? 6 : member_index(g, target) < 0 ? 7 : 0;
    if (r == 0) {
        member_remove(s, g, target, "kick");
        groups_changed(s);
    }
    UNLOCK();
    return r;
}

JNI(jint, serverSetGroupPersistent)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jboolean pinned, jboolean admin) {
    (void) env; (void) c;
    LOCKED(h, 0);
    bl_uuid id = juuid(hi, lo);
    group *g = group_of(s, id);
    int r = !g ? 5 : !may_manage(g, id, admin) ? 6 : 0;
    if (r == 0 && g->pinned != (pinned != 0)) {
        g->pinned = pinned != 0;
        s->save = 1;
        // Unpinned, the group no longer keeps those who are away from the game. Going down, the group
        // can only be deleted with its last member at i = 0, so the loop reads g no more after that.
        for (int i = g->n - 1; !pinned && i >= 0; i--)
            if (g->away[i]) member_remove(s, g, g->members[i], "leave");
        groups_changed(s);
    }
    UNLOCK();
    return r;
}

JNI(jint, serverDeleteGroup)(JNIEnv *env, jclass c, jlong h, jlong hi, jlong lo, jstring name, jboolean admin) {
    (void) c;
    if (!SRV(h)) return 0;
    char *n = bl_string(env, name);
    LOCKED(h, 0);
    group *g = group_by_name(s, n);
    int r = !g ? 3 : !may_manage(g, juuid(hi, lo), admin) ? 6 : 0;
    if (r == 0) {
        group_delete(s, g);
        groups_changed(s);
    }
    UNLOCK();
    free(n);
    return r;
}

JNI(jlongArray, serverGroupOwner)(JNIEnv *env, jclass c, jlong h, jstring name) {
    (void) c;
    if (!SRV(h)) return NULL;
    char *n = bl_string(env, name);
    LOCKED(h, NULL);
    group *g = group_by_name(s, n);
    jlong v[2] = {0, 0};
    int found = g && g->has_owner;
    if (found) { v[0] = (jlong) g->owner.hi; v[1] = (jlong) g->owner.lo; }
    UNLOCK();
    free(n);
    return found ? bl_long_array(env, v, 2) : NULL;
}

JNI(jlongArray, serverGroupMembers)(JNIEnv *env, jclass c, jlong h, jstring name) {
    (void) c;
    if (!SRV(h)) return NULL;
    char *n = bl_string(env, name);
    LOCKED(h, NULL);
    group *g = group_by_name(s, n);
    int count = g ? g->n : -1;
    jlong *v = g ? malloc((size_t) (g->n * 2 + 1) * sizeof(jlong)) : NULL;
    for (int i = 0; v && i < count; i++) { v[2 * i] = (jlong) g->members[i].hi; v[2 * i + 1] = (jlong) g->members[i].lo; }
    UNLOCK();
    free(n);
    jlongArray a = v ? bl_long_array(env, v, count * 2) : NULL;
    free(v);
    return a;
}

JNI(jobjectArray, serverPollEvents)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    if (!SRV(h)) return NULL;
    jclass str = (*env)->FindClass(env, "java/lang/String");
    if (!str) return NULL;
    LOCKED(h, NULL);
    jsize n = (jsize) s->events.count;
    bl_item *list = bl_queue_take(&s->events);
    UNLOCK();
    jobjectArray a = n > 0 ? (*env)->NewObjectArray(env, n, str, NULL) : NULL;
    jsize i = 0;
    for (bl_item *it = list; a && it; it = it->next, i++) {
        jstring t = (*env)->NewStringUTF(env, (const char *) it->data);
        (*env)->SetObjectArrayElement(env, a, i, t);
        (*env)->DeleteLocalRef(env, t);
    }
    bl_list_free(list);
    return a;
}
