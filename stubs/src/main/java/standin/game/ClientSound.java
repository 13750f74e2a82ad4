// Stand-in for the start of Minecraft's sound engine: opens the default OpenAL device and makes a context on it
// current, as the game does before any sound plays. Headless, OpenAL Soft is sent to its null output driver
// unless ALSOFT_DRIVERS already names one.
package standin.game;

import static org.lwjgl.system.MemoryUtil.memAddress;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.linux.LinuxLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClientSound {
    private static final Logger LOG = LoggerFactory.getLogger("SoundEngine");

    private long device;
    private long context;

    /** Opens the device; false (logged) when there is none, and the game goes on without sound. */
    boolean open() {
        nullDriverUnlessSet();
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0) {
            LOG.warn("Failed to open OpenAL device; sound is off");
            return false;
        }
        ALCCapabilities caps = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(caps);
        LOG.info("OpenAL initialized on device {} ({})", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER),
                AL10.alGetString(AL10.AL_RENDERER));
        return true;
    }

    void close() {
        if (device == 0) return;
        if (ALC10.alcGetCurrentContext() == context) ALC10.alcMakeContextCurrent(0);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        device = 0;
        context = 0;
    }

    // OpenAL Soft reads ALSOFT_DRIVERS from the process environment when it first opens a device, so it is set
    // in-process (setenv without overwriting) before that.
    private static void nullDriverUnlessSet() {
        if (!System.getProperty("os.name", "").toLowerCase().contains("linux")) return;
        try (LinuxLibrary libc = new LinuxLibrary("libc.so.6"); MemoryStack stack = MemoryStack.stackPush()) {
            long setenv = libc.getFunctionAddress("setenv");
            if (setenv != 0) JNI.invokePPI(memAddress(stack.UTF8("ALSOFT_DRIVERS")), memAddress(stack.UTF8("null")), 0, setenv);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("Could not set ALSOFT_DRIVERS", e);
        }
    }
}
