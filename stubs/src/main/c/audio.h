/*
 * Stand-in for the sound devices: the microphone and speakers as the client engine opens them.
 * Audio is 48 kHz s16le, mono in and stereo out.
 */
#ifndef BRALERA_AUDIO_H
#define BRALERA_AUDIO_H

#include <stdint.h>

typedef struct bl_audio_in bl_audio_in;
typedef struct bl_audio_out bl_audio_out;

/* Device names, NULL-terminated. */
extern const char *const bl_audio_inputs[];
extern const char *const bl_audio_outputs[];

/* "" or NULL opens the default device; NULL comes back for a name the list doesn't hold. */
bl_audio_in *bl_audio_open_input(const char *name);
/* Fills n mono samples (silence when there is nothing to read). */
void bl_audio_read(bl_audio_in *in, int16_t *pcm, int n);
void bl_audio_close_input(bl_audio_in *in);

bl_audio_out *bl_audio_open_output(const char *name);
/* Plays `frames` frames of interleaved stereo. */
void bl_audio_write(bl_audio_out *out, const int16_t *stereo, int frames);
void bl_audio_close_output(bl_audio_out *out);

#endif
