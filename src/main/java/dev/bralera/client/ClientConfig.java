/*
 * Holds the client's voice settings in mutable package-private fields, reads them from a
 * properties file, writes them back and pushes them into a native engine handle. load must run
 * first, because it sets the shared static path that save later writes to. A missing file yields
 * the defaults, and an unreadable file logs a warning. Per-player volumes live in a concurrent map
 * keyed by UUID and are stored as one property per player under a common prefix; only volumes that
 * differ from 1 are kept. applyTo replays every field onto an engine through the BraleraNative
 * setters.
 */
package dev.bralera.client;

import dev.bralera.Bralera;
import dev.bralera.BraleraNative;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-client voice settings, persisted to {@code config/bralera-client.properties} and re-applied to
 * the engine at every connect. Stored as plain {@code .properties}.
 */
final class ClientConfig {
    /**
     * Set by load and shared by every instance; save writes to whatever path the last load
     * resolved.
     */
    private static Path file;

    String inputDevice = "";
    String outputDevice = "";
    float volume = 1f;
    float groupVolume = 1f;
    float micGain = 1f;
    float vadThreshold = 0.02f;
    int mode; // 0 = push-to-talk, 1 = voice activation
    boolean noiseSuppression = true;
    boolean caveEcho = true;
    boolean underwaterEffect = true;
    boolean echoCancel = true;
    boolean autoGain = true;
    boolean hrtf = true;
    /** The external "no voice chat" switch. */
    boolean voiceDisabled;
    /**
     * Holds only per-player volumes that differ from 1. It is a ConcurrentHashMap, so the forEach
     * walks in save and applyTo do not throw if an entry changes during the walk.
     */
    final Map<UUID, Float> playerVolumes = new ConcurrentHashMap<>();

    static ClientConfig load(Path configDir) {
        file = configDir.resolve("bralera-client.properties");
        ClientConfig config = new ClientConfig();
        // With no file yet, every field keeps its initializer default, and nothing is written
        // until save runs.
        if (!Files.exists(file)) {
            return config;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            props.load(reader);
            // Each getProperty falls back to the current field value, so an absent key keeps its
            // default. A NumberFormatException aborts the rest: fields assigned before the bad
            // value keep what was read, later ones keep their defaults, and the warning is logged.
            config.inputDevice = props.getProperty("input_device", config.inputDevice);
            config.outputDevice = props.getProperty("output_device", config.outputDevice);
            config.volume = Float.parseFloat(props.getProperty("volume", String.valueOf(config.volume)));
            config.groupVolume = Float.parseFloat(props.getProperty("group_volume", String.valueOf(config.groupVolume)));
            config.micGain = Float.parseFloat(props.getProperty("mic_gain", String.valueOf(config.micGain)));
            config.vadThreshold =
                    Float.parseFloat(props.getProperty("vad_threshold", String.valueOf(config.vadThreshold)));
            config.mode = Integer.parseInt(props.getProperty("mode", String.valueOf(config.mode)));
            config.noiseSuppression = Boolean.parseBoolean(
                    props.getProperty("noise_suppression", String.valueOf(config.noiseSuppression)));
            config.caveEcho = Boolean.parseBoolean(props.getProperty("cave_echo", String.valueOf(config.caveEcho)));
            config.underwaterEffect = Boolean.parseBoolean(
                    props.getProperty("underwater_effect", String.valueOf(config.underwaterEffect)));
            config.echoCancel = Boolean.parseBoolean(props.getProperty("echo_cancel", String.valueOf(config.echoCancel)));
            config.autoGain = Boolean.parseBoolean(props.getProperty("auto_gain", String.valueOf(config.autoGain)));
            config.hrtf = Boolean.parseBoolean(props.getProperty("hrtf", String.valueOf(config.hrtf)));
            config.voiceDisabled = Boolean.parseBoolean(
                    props.getProperty("voice_disabled", String.valueOf(config.voiceDisabled)));
            // A key such as player_volume.<uuid> becomes a map entry. An unparsable UUID or float
            // throws IllegalArgumentException (NumberFormatException is a subclass), and only that
            // entry is skipped.
            for (String key : props.stringPropertyNames()) {
                if (!key.startsWith(PLAYER_PREFIX)) {
                    continue;
                }
                try {
                    config.playerVolumes.put(
                            UUID.fromString(key.substring(PLAYER_PREFIX.length())),
                            Float.parseFloat(props.getProperty(key)));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException | NumberFormatException e) {
            Bralera.LOG.warn("config/bralera-client.properties is invalid, using defaults", e);
        }
        return config;
    }

    /**
     * Rebuilds the whole file from the fields, so keys that load did not map to a field are not
     * written back. A write failure is logged and leaves the in-memory values as they are.
     */
    void save() {
        Properties props = new Properties();
        props.setProperty("input_device", inputDevice);
        props.setProperty("output_device", outputDevice);
        props.setProperty("volume", String.valueOf(volume));
        props.setProperty("mic_gain", String.valueOf(micGain));
        props.setProperty("group_volume", String.valueOf(groupVolume));
        props.setProperty("vad_threshold", String.valueOf(vadThreshold));
        props.setProperty("mode", String.valueOf(mode));
        props.setProperty("noise_suppression", String.valueOf(noiseSuppression));
        props.setProperty("cave_echo", String.valueOf(caveEcho));
        props.setProperty("underwater_effect", String.valueOf(underwaterEffect));
        props.setProperty("echo_cancel", String.valueOf(echoCancel));
        props.setProperty("auto_gain", String.valueOf(autoGain));
        props.setProperty("hrtf", String.valueOf(hrtf));
        props.setProperty("voice_disabled", String.valueOf(voiceDisabled));
        // One property per stored player, for example key player_volume.<uuid> with value 0.5.
        playerVolumes.forEach((id, v) -> props.setProperty(PLAYER_PREFIX + id, String.valueOf(v)));
        try {
            // Creates the config directory on first save, so a fresh install can write the file.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, "Bralera - client voice settings");
            }
        } catch (IOException e) {
            Bralera.LOG.warn("Could not save config/bralera-client.properties", e);
        }
    }

    /** Pushes every saved setting into the engine; does nothing for a zero handle. */
    void applyTo(long handle) {
        if (handle == 0) {
            return;
        }
        BraleraNative.clientSetDevices(handle, inputDevice, outputDevice);
        BraleraNative.clientSetVolume(handle, volume);
        BraleraNative.clientSetMicGain(handle, micGain);
        BraleraNative.clientSetGroupVolume(handle, groupVolume);
        BraleraNative.clientSetVadThreshold(handle, vadThreshold);
        BraleraNative.clientSetMode(handle, mode);
        BraleraNative.clientSetNoiseSuppression(handle, noiseSuppression);
        BraleraNative.clientSetCaveEcho(handle, caveEcho);
        BraleraNative.clientSetUnderwaterEffect(handle, underwaterEffect);
        // Echo cancellation and auto gain are sent together, in one native call.
        BraleraNative.clientSetMicProcessing(handle, echoCancel, autoGain);
        BraleraNative.clientSetHrtf(handle, hrtf);
        // UUIDs cross to native code as their two 64-bit halves. Only players present in the map
        // are sent.
        playerVolumes.forEach(
                (id, v) -> BraleraNative.clientSetPlayerVolume(handle, id.getMostSignificantBits(), id.getLeastSignificantBits(), v));
    }

    private static final String PLAYER_PREFIX = "player_volume.";

    /**
     * A player with no entry plays at volume 1.
     */
    float volumeOf(UUID id) {
        return playerVolumes.getOrDefault(id, 1f);
    }

    void setVolume(UUID id, float v) {
        // A value within 0.001 of 1 counts as the default and removes the entry. For example,
        // 0.9995 removes it while 0.99 is stored, which keeps no-op entries out of the map and the
        // file.
        if (Math.abs(v - 1f) < 0.001f) {
            playerVolumes.remove(id);
        } else {
            playerVolumes.put(id, v);
        }
    }
}
