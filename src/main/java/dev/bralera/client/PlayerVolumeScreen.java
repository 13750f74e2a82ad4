/*
 * Shows one row per other online player with volume down, a value button, volume up and a mute
 * toggle, seven rows to a page. init() builds the widgets for the current page only, and changing
 * page calls rebuild(), which clears the widgets and runs init again. Every change goes through
 * set(), which snaps and clamps the value, stores it in ClientConfig and passes it to the native
 * client when a handle exists. The render pass marks players who appear in
 * BraleraClient.speaking(). The config is saved when the screen closes.
 */
package dev.bralera.client;

import dev.bralera.BraleraNative;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * Per-player volume (and mute) for the players currently on the server. Rows are paged by
 * ROWS_PER_PAGE. Volume is local-only: stored in ClientConfig and pushed to the native client.
 */
final class PlayerVolumeScreen extends Screen {
    private static final int ROWS_PER_PAGE = 7;
    private static final int ROW = 24;
    private static final int WIDTH = 300;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFAAAAAA;
    private static final int GREEN = 0xFF55FF55;

    private final Screen parent;
    private final ClientConfig config = BraleraClient.config();
    private final List<Row> rows = new ArrayList<>();
    /** This page's mute buttons, so that a change from any button of the row relabels its mute. */
    private final Map<UUID, Button> muteButtons = new HashMap<>();
    /**
     * Not reset in init, so the page survives a rebuild or resize; init only clamps it.
     */
    private int page;

    /**
     * Only what rendering needs; the buttons are not kept because a rebuild recreates them.
     */
    private record Row(UUID id, String name, int y) {
    }

    PlayerVolumeScreen(Screen parent) {
        super(Component.translatable("bralera.players.title"));
        this.parent = parent;
    }

    /** Other online players, alphabetical. */
    private List<PlayerInfo> players() {
        List<PlayerInfo> list = new ArrayList<>();
        // With no connection or player the list is empty, and the render pass shows the empty
        // message.
        if (this.minecraft.getConnection() == null || this.minecraft.player == null) {
            return list;
        }
        UUID me = this.minecraft.player.getUUID();
        for (PlayerInfo info : this.minecraft.getConnection().getOnlinePlayers()) {
            // The local player is left out by comparing profile ids.
            if (!info.getProfile().id().equals(me)) {
                list.add(info);
            }
        }
        // A case-insensitive sort keeps paging in the same order whatever the capitalisation.
        list.sort(Comparator.comparing(i -> i.getProfile().name().toLowerCase()));
        return list;
    }

    @Override
    protected void init() {
        this.rows.clear();
        this.muteButtons.clear();
        List<PlayerInfo> all = players();
        // Ceiling division with a minimum of one page. Example: 15 players gives (15 + 6) / 7 = 3
        // pages; 0 players still gives 1.
        int pages = Math.max(1, (all.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // Pulls the page back when players have left. Example: page index 2 with only 8 players
        // left means 2 pages, so the index becomes 1.
        this.page = Math.min(this.page, pages - 1);

        int x = (this.width - WIDTH) / 2;
        int y = 40;
        int from = this.page * ROWS_PER_PAGE;
        // Page 1 starts at index 7; the last page may hold fewer than seven rows.
        for (int i = from; i < Math.min(all.size(), from + ROWS_PER_PAGE); i++) {
            PlayerInfo info = all.get(i);
            UUID id = info.getProfile().id();
            this.rows.add(new Row(id, info.getProfile().name(), y));

            int bx = x + 120;
            // Clicking the value itself resets the player to 1.0, shown as 100%.
            Button value = Button.builder(Component.literal(percent(this.config.volumeOf(id))),
                            b -> set(id, 1.0F, b))
                    .bounds(bx + 22, y, 50, 20).build();
            // The minus and plus buttons read the stored volume when clicked rather than a
            // captured value, so repeated clicks add up. Each gets the value button so its label
            // updates.
            this.addRenderableWidget(Button.builder(Component.literal("\u2212"),
                    b -> set(id, this.config.volumeOf(id) - 0.1F, value))
                    .bounds(bx, y, 20, 20).build());
            this.addRenderableWidget(value);
            this.addRenderableWidget(Button.builder(Component.literal("+"),
                    b -> set(id, this.config.volumeOf(id) + 0.1F, value))
                    .bounds(bx + 74, y, 20, 20).build());
            // Any volume above 0 counts as unmuted. Unmuting always restores 1.0, not the level
            // the player had before muting.
            this.muteButtons.put(id, this.addRenderableWidget(Button.builder(muteLabel(id),
                    b -> set(id, this.config.volumeOf(id) <= 0.0F ? 1.0F : 0.0F, value))
                    .bounds(bx + 98, y, 82, 20).build()));
            y += ROW;
        }

        // Fixed at 40 + 7 * 24 + 8 = 216 whatever the row count, so the footer stays put between
        // pages.
        int footer = 40 + ROWS_PER_PAGE * ROW + 8;
        if (pages > 1) {
            Button prev = Button.builder(Component.literal("\u25c0"), b -> {
                this.page--;
                this.rebuild();
            }).bounds(x, footer, 20, 20).build();
            Button next = Button.builder(Component.literal("\u25b6"), b -> {
                this.page++;
                this.rebuild();
            }).bounds(x + WIDTH - 20, footer, 20, 20).build();
            // Disabled at either end, so the buttons can never move page out of range.
            prev.active = this.page > 0;
            next.active = this.page < pages - 1;
            this.addRenderableWidget(prev);
            this.addRenderableWidget(next);
        }
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds((this.width - 150) / 2, footer, 150, 20).build());
    }

    private void rebuild() {
        // init() only adds widgets, so the old ones are cleared first or they would pile up.
        this.clearWidgets();
        this.init();
    }

    private void set(UUID id, float volume, Button valueButton) {
        // Snap to 0.1 steps so +/- clicks land on round multiples; clamp to 0..200%.
        float v = Math.max(0.0F, Math.min(2.0F, Math.round(volume * 10.0F) / 10.0F));
        this.config.setVolume(id, v);
        // A zero handle means no native client. The value is still stored in the config, only the
        // native call is skipped.
        long h = BraleraClient.handle();
        if (h != 0L) {
            // The UUID travels to the native side as its two 64-bit halves.
            BraleraNative.clientSetPlayerVolume(h, id.getMostSignificantBits(), id.getLeastSignificantBits(), v);
        }
        valueButton.setMessage(Component.literal(percent(v)));
        Button mute = this.muteButtons.get(id);
        if (mute != null) mute.setMessage(muteLabel(id));
    }

    private Component muteLabel(UUID id) {
        return Component.translatable(this.config.volumeOf(id) <= 0.0F
                ? "bralera.players.unmute" : "bralera.players.mute");
    }

    private static String percent(float v) {
        // Example: 1.1 gives round(110.0), shown as "110%".
        return Math.round(v * 100.0F) + "%";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, 14, WHITE, true);
        int x = (this.width - WIDTH) / 2;
        if (this.rows.isEmpty()) {
            Component empty = Component.translatable("bralera.players.empty");
            g.text(this.font, empty, (this.width - this.font.width(empty)) / 2, 60, GREY, false);
            return;
        }
        // The array is read in groups of three longs: the two UUID halves, then a third value not
        // used here. The loop condition i + 2 < length skips a trailing partial group, and a null
        // array means nobody is marked.
        long[] speaking = BraleraClient.speaking();
        for (Row r : this.rows) {
            boolean talking = false;
            for (int i = 0; speaking != null && i + 2 < speaking.length; i += 3) {
                if (speaking[i] == r.id.getMostSignificantBits() && speaking[i + 1] == r.id.getLeastSignificantBits()) {
                    talking = true;
                    break;
                }
            }
            String label = (talking ? "\u266a " : "") + r.name;
            // Colour priority: talking is green, then muted is grey, otherwise white.
            g.text(this.font, label, x, r.y + 6, talking ? GREEN : this.config.volumeOf(r.id) <= 0.0F ? GREY : WHITE,
                    false);
        }
    }

    @Override
    public void onClose() {
        this.config.save();
        this.minecraft.gui.setScreen(this.parent);
    }
}
