/*
 * Builds the voice-settings screen and keeps it in step with the native voice pipeline. init lays
 * out device pickers, sliders, toggles and navigation buttons from top to bottom at a running y.
 * Every control writes its value into the shared ClientConfig and pushes it to the handle returned
 * by h(). That handle is the live call whenever BraleraClient.handle() is non-zero; otherwise it
 * is a preview pipeline that this screen starts in init and stops in onClose, or during a rebuild
 * once a call appears. extractRenderState polls the same handle every frame to draw the status
 * line, connection stats and mic meter, and onClose saves the config before returning to the
 * parent screen.
 */
package dev.bralera.client;

import dev.bralera.BraleraNative;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The voice-settings screen, built entirely in code from typed widgets. The mic meter is drawn by hand
 * as a level bar with a vertical threshold line.
 *
 * <p>While out of a call the screen runs its own preview pipeline (started in {@link #init}, torn down
 * in {@link #onClose}); once a call is active it controls the call's pipeline instead and never stops
 * it. Controls sit in two columns.
 */
public final class VoiceSettingsScreen extends Screen {
    /**
     * Vertical step between control rows: the 20 px button height plus a 4 px gap.
     */
    private static final int ROW = 24;
    /**
     * Total width of the centred control column; the half and third columns below are derived from
     * it with 4 px gaps between them.
     */
    private static final int WIDTH = 300;

    // Status / meter colours (ARGB).
    private static final int GREEN = 0xFF55FF55, YELLOW = 0xFFFFDD55, RED = 0xFFFF5555;
    private static final int GREY = 0xFFAAAAAA, DARK = 0xFF202020, WHITE = 0xFFFFFFFF;

    private final Screen parent;
    private final ClientConfig config;

    /** Settings-only pipeline; 0 when there is an active call we share instead. */
    private long preview;
    /**
     * Held only by this screen and not stored in config, so it starts off on every open and is
     * forced off again on close and when the master switch is used.
     */
    private boolean monitor;

    /**
     * Refreshed on every init and always starting with "" for the system default, so next() never
     * works on an empty list.
     */
    private List<String> inputs = List.of();
    private List<String> outputs = List.of();

    /**
     * Recorded by init so that the per-frame meter drawing follows the current layout after a
     * resize.
     */
    private int meterX, meterY, meterW;

    public VoiceSettingsScreen(Screen parent) {
        super(Component.translatable("bralera.settings.title"));
        this.parent = parent;
        this.config = BraleraClient.config();
    }

    @Override
    protected void init() {
        // On rebuilds, drop the preview once a call is live, and start one when neither exists.
        if (preview != 0 && BraleraClient.handle() != 0) {
            // init also runs on every resize or rebuild, so an existing preview survives those; it
            // is stopped here only when a call went live in the meantime, which leaves h()
            // pointing at the call.
            BraleraNative.clientStop(preview);
            preview = 0;
        }
        // Only a freshly started preview gets the whole config applied; a live call is adjusted
        // control by control.
        if (preview == 0 && BraleraClient.handle() == 0) {
            preview = BraleraNative.previewStart();
            config.applyTo(preview);
        }
        inputs = withDefault(BraleraNative.listInputDevices());
        outputs = withDefault(BraleraNative.listOutputDevices());

        // Centres the column horizontally and keeps y at least 34 px down so the title (y 12) and
        // status line (y 22) stay clear; for example, a 480 px high window gives (480 - 268) / 2 =
        // 106.
        int x = (width - WIDTH) / 2;
        int y = Math.max(34, (height - 268) / 2);

        // 1. Devices.
        addRenderableWidget(cycle(x, y, WIDTH, () -> Component.translatable(
                "bralera.settings.input", deviceLabel(config.inputDevice)), b -> {
            // Each click advances to the next device and sends both current choices, so the
            // pipeline always receives the input and output as a pair.
            config.inputDevice = next(inputs, config.inputDevice);
            BraleraNative.clientSetDevices(h(), config.inputDevice, config.outputDevice);
        }));
        y += ROW;
        addRenderableWidget(cycle(x, y, WIDTH, () -> Component.translatable(
                "bralera.settings.output", deviceLabel(config.outputDevice)), b -> {
            config.outputDevice = next(outputs, config.outputDevice);
            BraleraNative.clientSetDevices(h(), config.inputDevice, config.outputDevice);
        }));
        y += ROW;

        // 2. Levels: global volume | group volume.
        int half = (WIDTH - 4) / 2;
        // half is (300 - 4) / 2 = 148, so two half-width controls plus the 4 px gap fill the 300
        // px row exactly.
        stepper(x, y, half, "bralera.settings.volume", () -> config.volume, v -> {
            config.volume = v; BraleraNative.clientSetVolume(h(), v);
        }, 0f, 2f, 0.1f, 1f, VoiceSettingsScreen::percent);
        stepper(x + half + 4, y, half, "bralera.settings.group_volume", () -> config.groupVolume, v -> {
            config.groupVolume = v; BraleraNative.clientSetGroupVolume(h(), v);
        }, 0f, 2f, 0.1f, 1f, VoiceSettingsScreen::percent);
        y += ROW;

        // 3. Mic: gain | activation threshold.
        stepper(x, y, half, "bralera.settings.mic_gain", () -> config.micGain, v -> {
            config.micGain = v; BraleraNative.clientSetMicGain(h(), v);
        }, 0f, 4f, 0.1f, 1f, VoiceSettingsScreen::percent);
        // The threshold is stored in the range 0 to 0.2 and shown multiplied by 5 as a percentage,
        // so 0.02 reads 10% and 0.2 reads 100%, the same scale the meter uses.
        stepper(x + half + 4, y, half, "bralera.settings.threshold", () -> config.vadThreshold, v -> {
            config.vadThreshold = v; BraleraNative.clientSetVadThreshold(h(), v);
        }, 0f, 0.2f, 0.005f, 0.02f, v -> percent(v * 5f));
        y += ROW;

        // The live mic meter is drawn below in extractRenderState.
        meterX = x; meterY = y + 2; meterW = WIDTH;
        // Leaves room for the 8 px bar and the hint text drawn 11 px below the bar's top.
        y += 26;

        // 4. Toggles, two per row.
        List<Button> toggles = new ArrayList<>();
        // Toggles are built at 0,0 and placed by the loop below.
        toggles.add(cycle(0, 0, half, () -> Component.translatable(config.mode == 1
                ? "bralera.settings.mode.voice_activation" : "bralera.settings.mode.push_to_talk"),
                b -> {
                    config.mode = config.mode == 1 ? 0 : 1;
                    BraleraNative.clientSetMode(h(), config.mode);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.noise_suppression", onOff(config.noiseSuppression)), b -> {
                    config.noiseSuppression = !config.noiseSuppression;
                    BraleraNative.clientSetNoiseSuppression(h(), config.noiseSuppression);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.monitor", onOff(monitor)), b -> {
                    monitor = !monitor;
                    BraleraNative.clientSetMonitor(h(), monitor);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.cave_echo", onOff(config.caveEcho)), b -> {
                    config.caveEcho = !config.caveEcho;
                    BraleraNative.clientSetCaveEcho(h(), config.caveEcho);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.underwater", onOff(config.underwaterEffect)), b -> {
                    config.underwaterEffect = !config.underwaterEffect;
                    BraleraNative.clientSetUnderwaterEffect(h(), config.underwaterEffect);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.echo_cancel", onOff(config.echoCancel)), b -> {
                    config.echoCancel = !config.echoCancel;
                    // Echo cancellation and auto gain share one native call, so each of these two
                    // toggles sends both current flags.
                    BraleraNative.clientSetMicProcessing(h(), config.echoCancel, config.autoGain);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.auto_gain", onOff(config.autoGain)), b -> {
                    config.autoGain = !config.autoGain;
                    BraleraNative.clientSetMicProcessing(h(), config.echoCancel, config.autoGain);
                }));
        toggles.add(cycle(0, 0, half, () -> Component.translatable(
                "bralera.settings.hrtf", onOff(config.hrtf)), b -> {
                    config.hrtf = !config.hrtf;
                    BraleraNative.clientSetHrtf(h(), config.hrtf);
                }));
        // Even indices go in the left column and odd ones in the right, and y advances after each
        // right-hand button, so the eight toggles fill four rows.
        for (int i = 0; i < toggles.size(); i++) {
            Button b = toggles.get(i);
            b.setPosition(i % 2 == 0 ? x : x + half + 4, y);
            addRenderableWidget(b);
            if (i % 2 == 1) {
                y += ROW;
            }
        }
        y += 6;

        // Players, keys, done.
        int third = (WIDTH - 8) / 3;
        // third is (300 - 8) / 3 = 97; the Done button takes the remaining 300 - 2 * 101 = 98 px
        // so that the row ends exactly at the column edge.
        Button players = Button.builder(Component.translatable("bralera.settings.players"),
                b -> minecraft.gui.setScreen(new PlayerVolumeScreen(this)))
                .bounds(x, y, third, 20).build();
        players.active = minecraft.getConnection() != null; // needs players to list
        addRenderableWidget(players);
        addRenderableWidget(Button.builder(Component.translatable("bralera.settings.keys"),
                b -> minecraft.gui.setScreen(new KeysScreen(this)))
                .bounds(x + third + 4, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                b -> onClose()).bounds(x + 2 * (third + 4), y, WIDTH - 2 * (third + 4), 20).build());
        y += ROW;

        // Master switch.
        addRenderableWidget(cycle(x, y, WIDTH, () -> Component.translatable(
                "bralera.settings.voice", onOff(!config.voiceDisabled)), b -> {
                    BraleraNative.clientSetMonitor(h(), false); // sync state: monitoring stops on disable
                    monitor = false;
                    BraleraClient.setVoiceEnabled(config.voiceDisabled); // toggle
                    // rebuildWidgets runs init again, so every label is recreated from the new
                    // config and the preview/call check at the top of init is evaluated again.
                    rebuildWidgets();
                }));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        g.text(font, title, (width - font.width(title)) / 2, 12, WHITE, true);

        long h = h();
        // Without any handle the status is taken as 2, the same value that sends a live pipeline
        // to the device-error line below.
        int status = h == 0 ? 2 : BraleraNative.clientAudioStatus(h);
        Component line;
        int color;
        if (h != 0 && status != 2) {
            // The order of these checks sets their priority: a silent mic outranks voice being
            // off, which outranks the preview and connection states.
            if (BraleraNative.clientMicSilent(h)) {
                // The mic delivers only silence, e.g. when blocked by the OS privacy settings.
                line = Component.translatable(BraleraClient.isMac()
                        ? "bralera.settings.status.mic_blocked_mac"
                        : "bralera.settings.status.mic_blocked");
                color = RED;
            } else if (config.voiceDisabled) {
                line = Component.translatable("bralera.settings.status.voice_off");
                color = YELLOW;
            } else if (isPreview()) {
                line = Component.translatable("bralera.settings.status.preview");
                color = YELLOW;
            } else if (BraleraNative.clientIsConnected(h)) {
                line = Component.translatable("bralera.settings.status.connected");
                color = GREEN;
            } else {
                line = Component.translatable("bralera.settings.status.connecting");
                color = GREY;
            }
        } else {
            line = Component.translatable("bralera.settings.status.device_error");
            color = RED;
        }
        g.text(font, line, (width - font.width(line)) / 2, 22, color, false);

        // Voice connection quality at the bottom of the screen.
        if (!isPreview() && h != 0 && BraleraNative.clientIsConnected(h)) {
            // At least four entries are needed; net[2] is divided by 1000 before formatting, and
            // net[3] above 0.5 selects the tunnel label instead of UDP.
            float[] net = BraleraNative.clientNetStats(h);
            if (net != null && net.length >= 4) {
                Component netLine = Component.translatable("bralera.settings.network",
                        (int) net[0], (int) net[1], (int) (net[2] / 1000f),
                        Component.translatable(net[3] > 0.5f
                                ? "bralera.settings.transport.tunnel" : "bralera.settings.transport.udp"));
                // net[1] also picks the colour: 8 or more is red, 3 to 7 is yellow, and anything
                // lower is grey.
                int netColor = net[1] >= 8 ? RED : net[1] >= 3 ? YELLOW : GREY;
                g.text(font, netLine, (width - font.width(netLine)) / 2, height - 12, netColor, false);
            }
        }

        // Mic meter — a fill bar for the live level plus a vertical threshold tick.
        float level = h == 0 ? 0f : Math.min(1f, BraleraNative.clientMicLevel(h) * 5f);
        // Level and threshold are both multiplied by 5 and capped at 1, so a level of 0.2 fills
        // the bar, and a threshold of 0.02 puts the tick 30 px into the 300 px meter.
        float threshold = Math.min(1f, config.vadThreshold * 5f);
        // The fill turns green as soon as the level reaches the threshold tick.
        boolean above = level >= threshold;
        int fill = (int) (meterW * level);
        int markX = meterX + (int) (meterW * threshold);
        g.fill(meterX, meterY, meterX + meterW, meterY + 8, DARK);
        g.fill(meterX, meterY, meterX + fill, meterY + 8, above ? GREEN : GREY);
        g.fill(markX - 1, meterY - 2, markX + 1, meterY + 10,
                config.mode == 1 ? YELLOW : GREY); // yellow when the threshold is in force

        // The hint prefers the talking state; otherwise it names the idle text for the current
        // mode.
        boolean talking = h != 0 && BraleraNative.clientIsTalking(h);
        Component hint = Component.translatable(talking ? "bralera.settings.meter.talking"
                : (config.mode == 1 ? "bralera.settings.meter.idle" : "bralera.settings.meter.ptt"));
        g.text(font, hint, meterX, meterY + 11, talking ? GREEN : GREY, false);
    }

    /** The pipeline to control: the live call if there is one, else the preview. */
    private long h() {
        // The live call always wins over the preview, so once a call exists the controls act on it
        // even while a preview is still running until the next init.
        long live = BraleraClient.handle();
        return live != 0 ? live : preview;
    }

    private boolean isPreview() {
        // True only while no call exists and a preview is running.
        return BraleraClient.handle() == 0 && preview != 0;
    }

    @Override
    public void onClose() {
        BraleraNative.clientSetMonitor(h(), false); // never leave monitoring routed to speakers
        // Only the preview is stopped here; a live call keeps running after the screen closes.
        if (preview != 0) {
            BraleraNative.clientStop(preview);
            preview = 0;
        }
        // Changes stay in memory until this save.
        config.save();
        minecraft.gui.setScreen(parent);
    }

    /** A plain cycling button that relabels after each click. */
    private static Button cycle(int x, int y, int w,
            Supplier<Component> label, Consumer<Button> onClick) {
        // The label is read again after onClick so the button shows the value that the click just
        // changed.
        return Button.builder(label.get(), b -> {
            onClick.accept(b);
            b.setMessage(label.get());
        }).bounds(x, y, w, 20).build();
    }

    /** A labelled slider bound to one typed value; the value snaps to the given step. */
    private void stepper(int x, int y, int width, String key,
            Supplier<Float> get, Consumer<Float> set,
            float min, float max, float step, float def, Function<Float, String> fmt) {
        // The slider reads its starting position from get once; after that, changes flow out
        // through set only.
        addRenderableWidget(new VoiceSlider(x, y, width, min, max, step,
                get.get(),
                v -> Component.translatable(key, fmt.apply(v)),
                set));
    }

    private static String percent(float v) {
        // Rounds to a whole percent; for example, 1.1 gives "110%".
        return Math.round(v * 100) + "%";
    }

    /** A localised on/off value that flips with the game language. */
    private static Component onOff(boolean on) {
        return Component.translatable(on ? "options.on" : "options.off");
    }

    /** A device list with "" (system default) always available as the first entry. */
    private static List<String> withDefault(String[] names) {
        // The default "" always comes first; null, empty and repeated names are skipped, and a
        // null array leaves only the default.
        List<String> list = new ArrayList<>();
        list.add("");
        if (names != null) {
            for (String n : names) {
                if (n != null && !n.isEmpty() && !list.contains(n)) {
                    list.add(n);
                }
            }
        }
        return list;
    }

    private static String next(List<String> options, String current) {
        // A device that is no longer listed gives indexOf -1 and so wraps to index 0, the default;
        // with ["", "A", "B"], "B" also wraps to "" because (2 + 1) % 3 = 0.
        return options.get((options.indexOf(current) + 1) % options.size());
    }

    /** The picker never shows the empty "default" string bare, and shortens long names with an ellipsis. */
    private Component deviceLabel(String name) {
        // The empty name stands for the system default and shows the translated default label
        // instead.
        if (name.isEmpty()) {
            return Component.translatable("bralera.settings.default_device");
        }
        int max = 190; // widest device name shown
        String shown = name;
        if (font.width(shown) > max) {
            // Drops one character at a time until the name plus the ellipsis fits in 190 px, never
            // going below a single character.
            while (shown.length() > 1 && font.width(shown + "\u2026") > max) {
                shown = shown.substring(0, shown.length() - 1);
            }
            shown += "\u2026";
        }
        return Component.literal(shown);
    }
}
