/*
 * Stand-in for the sound devices (microphone and speakers). The microphone reads 48 kHz mono
 * s16le from the file named by BRALERA_MIC, looping, or gives silence; the speakers append the
 * 48 kHz stereo s16le they play to the file named by BRALERA_SPEAKERS, or drop it.
 */
#include "audio.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

const char *const bl_audio_inputs[] = { "Stand-in microphone", NULL };
const char *const bl_audio_outputs[] = { "Stand-in speakers", NULL };

struct bl_audio_in { FILE *file; };
struct bl_audio_out { FILE *file; };

static int listed(const char *const *list, const char *name) {
    if (!name || !*name) return 1;
    for (; *list; list++) if (strcmp(*list, name) == 0) return 1;
    return 0;
}

static FILE *open_env(const char *var, const char *mode) {
    const char *path = getenv(var);
    return path && *path ? fopen(path, mode) : NULL;
}

bl_audio_in *bl_audio_open_input(const char *name) {
    if (!listed(bl_audio_inputs, name)) return NULL;
    bl_audio_in *in = calloc(1, sizeof *in);
    if (in) in->file = open_env("BRALERA_MIC", "rb");
    return in;
}

void bl_audio_read(bl_audio_in *in, int16_t *pcm, int n) {
    memset(pcm, 0, (size_t) n * 2);
    if (!in->file) return;
    uint8_t buf[2];
    // Byte by byte through stdio's buffer keeps the file's little-endian order on any host.
    for (int i = 0; i < n; i++) {
        if (fread(buf, 1, 2, in->file) != 2) {
            rewind(in->file);
            if (fread(buf, 1, 2, in->file) != 2) return; // an empty file stays silent
        }
        pcm[i] = (int16_t) (buf[0] | buf[1] << 8);
    }
}

void bl_audio_close_input(bl_audio_in *in) {
    if (!in) return;
    if (in->file) fclose(in->file);
    free(in);
}

bl_audio_out *bl_audio_open_output(const char *name) {
    if (!listed(bl_audio_outputs, name)) return NULL;
    bl_audio_out *out = calloc(1, sizeof *out);
    if (out) out->file = open_env("BRALERA_SPEAKERS", "ab");
    return out;
}

void bl_audio_write(bl_audio_out *out, const int16_t *stereo, int frames) {
    if (!out->file) return;
    for (int i = 0; i < frames * 2; i++) {
        fputc(stereo[i] & 0xff, out->file);
        fputc((stereo[i] >> 8) & 0xff, out->file);
    }
    fflush(out->file);
}

void bl_audio_close_output(bl_audio_out *out) {
    if (!out) return;
    if (out->file) fclose(out->file);
    free(out);
}
