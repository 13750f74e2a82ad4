/*
 * Plays decoded replay voice through one OpenAL source that belongs to whichever audio context is
 * current. push() converts each float stereo batch to 16-bit PCM in a buffer and queues it. It
 * first takes back buffers that have finished playing, and it drops input once MAX_QUEUED buffers
 * are waiting. wantsPrebuffer() tells callers when the queue is too thin or the context has
 * changed. close() frees the OpenAL objects only if their context is still current.
 */
package dev.bralera.client;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;

/** Recorded voice for replay playback: pushes decoded PCM into a plain OpenAL source. */
final class ReplayAudioOut {
    /**
     * Sample rate passed to alBufferData. Input is interleaved stereo, so a 1920-float batch is
     * 960 frames, or 20 ms.
     */
    private static final int RATE = 48_000;
    private static final int MAX_QUEUED = 8;

    /**
     * Zero until the first push and after close; any mismatch with the current context makes push
     * create a fresh source.
     */
    private long context;
    private int source;
    private int queued;
    /**
     * Buffers taken back from the source after playback, reused before any new buffer is
     * generated.
     */
    private final ArrayDeque<Integer> free = new ArrayDeque<>();

    /**
     * Whether more audio should be queued before playback can be relied on: true after the audio
     * context changed or while fewer than two buffers are queued.
     */
    boolean wantsPrebuffer() {
        return this.context != ALC10.alcGetCurrentContext() || this.queued < 2;
    }

    /** Queues one decoded batch of interleaved stereo and keeps the source playing. */
    void push(float[] stereo) {
        if (stereo == null || stereo.length == 0) {
            return;
        }
        long ctx = ALC10.alcGetCurrentContext();
        if (ctx == 0L) {
            return;
        }
        if (ctx != this.context) {
            // Rebind after the client recreated its audio device: buffers/source of the old context are
            // gone — drop the stale handles rather than touch them.
            this.context = ctx;
            this.free.clear();
            this.queued = 0;
            // A relative source at the origin with rolloff 0 plays at the same level wherever the
            // listener is.
            this.source = AL10.alGenSources();
            AL10.alSourcei(this.source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(this.source, AL10.AL_POSITION, 0.0F, 0.0F, 0.0F);
            AL10.alSourcef(this.source, AL10.AL_ROLLOFF_FACTOR, 0.0F);
            AL10.alSourcef(this.source, AL10.AL_GAIN, 1.0F);
        }
        // Finished buffers must be unqueued before reuse, and each one lowers the queued count.
        int processed = AL10.alGetSourcei(this.source, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0) {
            this.free.add(AL10.alSourceUnqueueBuffers(this.source));
            this.queued--;
        }
        // Cap the backlog: drop new audio instead of falling ever further behind.
        if (this.queued >= MAX_QUEUED) {
            return;
        }
        int buffer = this.free.isEmpty() ? AL10.alGenBuffers() : this.free.poll();
        ShortBuffer pcm = MemoryUtil.memAllocShort(stereo.length);
        try {
            for (float s : stereo) {
                // Clamps to [-1, 1] and scales: 1.0 gives 32767, -1.0 gives -32767, and 0.5 gives
                // round(16383.5) = 16384.
                pcm.put((short) Math.round(Math.max(-1.0F, Math.min(1.0F, s)) * Short.MAX_VALUE));
            }
            // flip sets the limit to the samples written, so alBufferData reads exactly that many.
            pcm.flip();
            AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, pcm, RATE);
        } finally {
            MemoryUtil.memFree(pcm);
        }
        AL10.alSourceQueueBuffers(this.source, buffer);
        this.queued++;
        // A source stops once it runs out of buffers, so after an underrun new data would stay
        // silent without this restart.
        if (AL10.alGetSourcei(this.source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(this.source);
        }
    }

    /** Deletes the source/buffers if the audio context that owns them is still around. */
    void close() {
        // Handles from a context that is no longer current are never touched; only the fields are
        // reset.
        if (this.context != 0L && this.context == ALC10.alcGetCurrentContext()) {
            AL10.alSourceStop(this.source);
            // Stopping first lets the queued buffers be unqueued into free, so they are deleted
            // with the rest.
            int processed = AL10.alGetSourcei(this.source, AL10.AL_BUFFERS_PROCESSED);
            while (processed-- > 0) {
                this.free.add(AL10.alSourceUnqueueBuffers(this.source));
            }
            AL10.alDeleteSources(this.source);
            for (int b : this.free) {
                AL10.alDeleteBuffers(b);
            }
        }
        this.context = 0L;
        this.free.clear();
        this.queued = 0;
    }
}
