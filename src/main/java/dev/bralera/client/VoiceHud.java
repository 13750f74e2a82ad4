/*
 * Draws the voice status block in the top-left corner each frame, using the native session handle
 * and BraleraClient state. With no session, it shows either a red problem line or a grey
 * voice-off line and then stops. With a session, it draws one status line chosen by priority, an
 * optional group line, a 50-pixel mic bar, and one line per speaking player. Each row moves y down
 * so that lines never overlap.
 */
package dev.bralera.client;

import dev.bralera.BraleraNative;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;

/** Voice status HUD in the top-left corner. */
public final class VoiceHud {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;
    private static final int GREY = 0xFFAAAAAA;
    private static final int YELLOW = 0xFFFFDD55;
    private static final int AQUA = 0xFF55FFFF;
    private static final int BACKGROUND = 0x80000000;

    private VoiceHud() {
    }

    public static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        // A handle of 0 means there is no session, and the native calls below are only reached
        // with a nonzero handle.
        long h = BraleraClient.handle();
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden()) {
            return; // the hide_hud key (F1) hides this HUD too
        }
        int x = 6;
        int y = 6;
        String problem = BraleraClient.problem();
        // A problem is shown only while no session exists; once a session is up, the normal status
        // takes its place.
        if (problem != null && h == 0) {
            String line = I18n.get(problem);
            // Every row uses the same backing box, with 2 pixels of padding around the text and
            // spanning y - 2 to y + 10.
            g.fill(x - 2, y - 2, x + mc.font.width(line) + 2, y + 10, BACKGROUND);
            g.text(mc.font, line, x, y, RED, false);
            return;
        }
        if (h == 0) {
            // Voice chat is off on this server: say so in grey.
            if (BraleraClient.voiceOffHere()) {
                String line = I18n.get("bralera.hud.voice_off");
                g.fill(x - 2, y - 2, x + mc.font.width(line) + 2, y + 10, BACKGROUND);
                g.text(mc.font, line, x, y, GREY, false);
            }
            return; // no voice session: stay quiet
        }
        String status;
        int color;
        // Status priority runs blocked mic, not connected, deafened, muted, talking, then idle
        // mode; the first match wins, so a deafened player never shows as talking.
        if (BraleraNative.clientMicSilent(h)) {
            status = I18n.get("bralera.hud.mic_blocked");
            color = RED;
        } else if (!BraleraNative.clientIsConnected(h)) {
            // The session has not linked up yet.
            status = I18n.get("bralera.hud.connecting");
            color = GREY;
        } else if (BraleraClient.isDeafened()) {
            status = I18n.get("bralera.hud.deafened");
            color = RED;
        } else if (BraleraClient.isMuted()) {
            status = I18n.get("bralera.hud.muted");
            color = RED;
        } else if (BraleraNative.clientIsTalking(h)) {
            int talk = BraleraClient.talkMode();
            // Whispering, and shouting in yellow; any other value shows plain talking in green.
            status = talk == BraleraNative.TALK_WHISPER ? I18n.get("bralera.hud.whispering")
                 : talk == BraleraNative.TALK_SHOUT ? I18n.get("bralera.hud.shouting")
                 : I18n.get("bralera.hud.talking");
            color = talk == BraleraNative.TALK_SHOUT ? YELLOW : GREEN;
        } else {
            // When idle, the line shows the input mode: mode 1 is voice activation and any other
            // value is push-to-talk.
            status = BraleraNative.clientGetMode(h) == 1 ? I18n.get("bralera.hud.voice_activation") : I18n.get("bralera.hud.push_to_talk");
            color = GREY;
        }
        // Relayed connection (fourth net stat above 0.5): add a tunnel marker.
        float[] net = BraleraNative.clientNetStats(h);
        // The null and length checks keep a missing or short stats array from being indexed.
        if (net != null && net.length >= 4 && net[3] > 0.5f) {
            status = status + "  " + I18n.get("bralera.hud.tunnel");
        }
        g.fill(x - 2, y - 2, x + mc.font.width(status) + 2, y + 10, BACKGROUND);
        g.text(mc.font, status, x, y, color, false);
        // Active group on its own line.
        String name = BraleraNative.clientGroupName(h);
        if (name != null) {
            int flags = BraleraNative.clientGroupFlags(h);
            // Group flag bits append tags: 2 adds a star, 4 the network label and 1 the owner
            // label. For example, flags 3 gives the name, a star and the owner label.
            String groupLine = "⚑ " + name
                    + ((flags & 2) != 0 ? " ★" : "")
                    + ((flags & 4) != 0 ? "  " + I18n.get("bralera.hud.network") : "")
                    + ((flags & 1) != 0 ? "  " + I18n.get("bralera.hud.owner") : "");
            y += 12;
            g.fill(x - 2, y - 2, x + mc.font.width(groupLine) + 2, y + 10, BACKGROUND);
            g.text(mc.font, groupLine, x, y, AQUA, false);
        }
        // Input signal bar: the mic level amplified fivefold and clamped to 1.
        float signal = Math.min(1f, BraleraNative.clientMicLevel(h) * 5f);
        // Placed 13 pixels below the last text row, whether that is the status or the group line.
        y += 13;
        g.fill(x, y, x + 50, y + 2, BACKGROUND);
        // A level of 0.1 fills half the bar (25 pixels), and the bar turns green only above half.
        g.fill(x, y, x + (int) (50f * signal), y + 2, signal > 0.5f ? GREEN : GREY);
        // Who is speaking, in the proximity group and in this voice group.
        long[] speaking = BraleraClient.speaking();
        // Without a connection, player names cannot be looked up, so the speaker list is skipped.
        if (speaking == null || mc.getConnection() == null) {
            return;
        }
        y += 6;
        for (int i = 0; i + 2 < speaking.length; i += 3) {
            UUID id = new UUID(speaking[i], speaking[i + 1]);
            boolean remoteGroup = speaking[i + 2] != 0;
            PlayerInfo info =
                    mc.getConnection().getPlayerInfo(id);
            // The name falls back from the tab-list profile to the native member name, then to the
            // first 8 characters of the UUID string.
            String who = info != null ? info.getProfile().name()
                    : Objects.requireNonNullElse(
                    BraleraNative.clientMemberName(h,
                            id.getMostSignificantBits(),
                            id.getLeastSignificantBits()),
                    id.toString().substring(0, 8));
            String line = "♪ " + who + (remoteGroup ? "  " + I18n.get("bralera.hud.group") : "");
            g.fill(x - 2, y - 2, x + mc.font.width(line) + 2, y + 10, BACKGROUND);
            g.text(mc.font, line, x, y, remoteGroup ? AQUA : WHITE, false);
            // Each speaker row advances 12 pixels, and the list has no length cap.
            y += 12;
        }
    }
}
