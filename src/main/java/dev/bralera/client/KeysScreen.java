/*
 * Lists every Bralera key binding with a button to change its key and one to reset it. init()
 * lays out the rows and refresh() sets the button labels from the current bindings. Clicking a key
 * button stores that binding in selected. The next keyPressed call assigns the pressed key,
 * rebuilds the lookup and relabels. onClose saves the game options.
 */
package dev.bralera.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;

/**
 * Lets the player rebind the Bralera KeyMappings. One row per binding: the current key (click to rebind,
 * then press any key -- Escape unbinds), highlighted when it clashes with another binding, plus a
 * per-row reset.
 */
final class KeysScreen extends Screen {
    /**
     * Vertical step between rows; buttons are 20 px tall, which leaves a 4 px gap.
     */
    private static final int ROW = 24;
    private static final int KEY_WIDTH = 110;
    private static final int RESET_WIDTH = 50;
    private static final int GAP = 8;

    // Long labels are cut with "..." so a name can't reach the key button.
    private static final FormattedText ELLIPSIS = FormattedText.of("...");
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFAAAAAA;

    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    /**
     * The binding waiting for its next key press, or null when none is. A key button sets it and
     * keyPressed clears it.
     */
    private KeyMapping selected;

    // Layout is derived from the widest name in init(), leaving room for the buttons.
    private int rowWidth;
    private int labelWidth;

    /**
     * y is kept so the label drawn during rendering lines up with its buttons. The reset button is
     * kept so refresh() can enable or disable it.
     */
    private record Row(KeyMapping key, Button button, Button reset, int y) {
    }

    KeysScreen(Screen parent) {
        super(Component.translatable("bralera.keys.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        rows.clear();
        List<KeyMapping> keys = BraleraClient.keyMappings();

        // Measure every label up front to size the rows.
        int widest = 0;
        for (KeyMapping key : keys) {
            widest = Math.max(widest, this.font.width(Component.translatable(key.getName())));
        }
        // Space each row reserves right of its label: 110 + 50 + 4 + 8 = 172 px for the key
        // button, the 4 px between key and reset, the reset button and the gap before the key
        // button.
        int buttons = KEY_WIDTH + RESET_WIDTH + 4 + GAP;
        // Example: widest 90 on a 427 px screen gives min(262, 407) = 262, so labelWidth is 90. On
        // a 200 px screen rowWidth is 180 and labelWidth is only 8, so the render pass cuts the
        // labels.
        this.rowWidth = Math.min(widest + buttons, this.width - 20);
        this.labelWidth = this.rowWidth - buttons;

        int x = (this.width - this.rowWidth) / 2;
        // Centres the rows plus two extra row heights for the Done button. It never starts above
        // 36, so the title at 14 and the hint at 24 stay clear. Example: 5 keys on a 240 px screen
        // gives (240 - 168) / 2 = 36.
        int y = Math.max(36, (this.height - (keys.size() + 2) * ROW) / 2);

        for (KeyMapping key : keys) {
            // Starts with an empty label; the refresh() at the end of init fills it once every row
            // exists.
            Button button = Button.builder(Component.empty(),
                    b -> {
                        // Clicking a second row's button simply moves the capture to that binding.
                        this.selected = key;
                        this.refresh();
                    })
                    .bounds(x + this.rowWidth - KEY_WIDTH - RESET_WIDTH - 4, y, KEY_WIDTH, 20).build();
            Button reset = Button.builder(Component.translatable("controls.reset"), b -> {
                key.setKey(key.getDefaultKey());
                // After setKey the key-to-binding lookup has to be rebuilt so the new key takes
                // effect.
                KeyMapping.resetMapping();
                this.refresh();
            }).bounds(x + this.rowWidth - RESET_WIDTH, y, RESET_WIDTH, 20).build();
            this.addRenderableWidget(button);
            this.addRenderableWidget(reset);
            this.rows.add(new Row(key, button, reset, y));
            y += ROW;
        }
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds((this.width - 150) / 2, y + 10, 150, 20).build());
        this.refresh();
    }

    /** Re-labels every key button from KeyMapping state: capture prompt > clash highlight > plain. */
    private void refresh() {
        for (Row r : this.rows) {
            // The copy is needed because withStyle changes the component it is called on, and that
            // must not be the binding's own message.
            MutableComponent label = r.key().getTranslatedKeyMessage().copy();
            if (r.key() == this.selected) {
                r.button().setMessage(Component.literal("> ")
                        .append(label.withStyle(ChatFormatting.YELLOW))
                        .append(" <"));
            } else {
                r.button().setMessage(conflicts(r.key()) ? label.withStyle(ChatFormatting.RED) : label);
            }
            // Reset is greyed out while the binding already has its default key.
            r.reset().active = !r.key().isDefault();
        }
    }

    /** True when another binding is bound to the same key. */
    private boolean conflicts(KeyMapping key) {
        // Unbound bindings never count as clashes; otherwise every unbound binding would flag all
        // the others.
        if (key.isUnbound()) {
            return false;
        }
        // Compares against every binding in the game options, not only Bralera ones, so a clash
        // with any other binding also shows red.
        for (KeyMapping other : this.minecraft.options.keyMappings) {
            if (other != key && key.same(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While capturing, every key is consumed, including Escape, which would otherwise close
        // the screen.
        if (this.selected != null) {
            // Escape unbinds by assigning InputConstants.UNKNOWN; any other key is bound as
            // pressed.
            this.selected.setKey(event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event));
            KeyMapping.resetMapping();
            this.selected = null;
            this.refresh();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Title at y 14, with the hint one line below at 24. The hint switches to the press prompt
        // while a binding is selected.
        g.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, 14, WHITE, true);
        Component hint = Component.translatable(this.selected != null ? "bralera.keys.press" : "bralera.keys.hint");
        g.text(this.font, hint, (this.width - this.font.width(hint)) / 2, 24, GREY, false);
        int x = (this.width - this.rowWidth) / 2;
        for (Row r : this.rows) {
            Component name = Component.translatable(r.key().getName());
            if (this.font.width(name) <= this.labelWidth) {
                g.text(this.font, name, x, r.y() + 6, WHITE, false);
                continue;
            }
            // The prefix is cut to labelWidth minus the ellipsis width, so prefix plus "..." never
            // goes past labelWidth.
            FormattedText cut = FormattedText.composite(
                    this.font.substrByWidth(name, this.labelWidth - this.font.width(ELLIPSIS)),
                    ELLIPSIS);
            // The composed FormattedText is turned into visual order so it can be drawn like a
            // plain component.
            g.text(this.font, Language.getInstance().getVisualOrder(cut), x, r.y() + 6, WHITE, false);
        }
    }

    @Override
    public void onClose() {
        // Saving the options writes the new keys to disk; without it rebinds would be lost on
        // restart.
        this.minecraft.options.save();
        this.minecraft.gui.setScreen(this.parent);
    }
}
