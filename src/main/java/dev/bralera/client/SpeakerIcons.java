/*
 * Picks and draws a small text label above each other visible player: a note when the player
 * appears in the speaking array, otherwise a muted, deafened or no-voice label. The speaking and
 * peer-state arrays both come from BraleraClient as flat triples of UUID high bits, UUID low bits
 * and a value, and both entry points read them fresh each frame. submitWorld walks every player
 * and draws at each one's interpolated position, while submitForAvatar is given one rendered
 * position and finds the player standing there. Each path pushes a pose, translates it, and lets
 * draw turn the label toward the camera, scale it and hand it to the collector.
 */
package dev.bralera.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.bralera.BraleraNative;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** World-space voice icons over other players' heads. */
public final class SpeakerIcons {

    private static final int GREEN = 0xFF55FF55;
    private static final int AQUA = 0xFF55FFFF;
    private static final int BACKGROUND = 0x40000000;
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final float SCALE = 0.025f;
    /**
     * Speaking labels farther than this from the camera are not drawn; small status labels use
     * STATUS_DISTANCE instead.
     */
    private static final double MAX_DISTANCE = 64.0;
    /**
     * Gap between the top of the player's bounding box and the label.
     */
    private static final double ABOVE_HEAD = 0.75;

    /** Range for the small status icons. */
    private static final double STATUS_DISTANCE = 24.0;
    private static final int RED = 0xFFFF5555;
    private static final int GREY = 0xFFAAAAAA;

    private SpeakerIcons() {
    }

    /**
     * small marks a status label, which is drawn at 80% scale and only within STATUS_DISTANCE.
     */
    private record Icon(String text, int color, boolean small) {
    }

    /**
     * The icon for one visible player: ♪ speaking (speech wins over state),
     * otherwise a muted/deafened icon from the peer state, or a no-voice icon
     * for players listed in the tab list.
     */
    private static Icon iconFor(Player p, long[] speaking, long[] states) {
        UUID id = p.getUUID();
        long msb = id.getMostSignificantBits();
        long lsb = id.getLeastSignificantBits();
        // Entries are (msb, lsb, group) triples; the i + 2 bound skips a trailing partial triple,
        // and a null array counts as nobody speaking. A nonzero third value adds the group tag and
        // switches the colour to aqua.
        for (int i = 0; speaking != null && i + 2 < speaking.length; i += 3) {
            if (speaking[i] == msb && speaking[i + 1] == lsb) {
                boolean group = speaking[i + 2] != 0;
                return new Icon(group ? "♪ " + I18n.get("bralera.icon.group") : "♪",
                        group ? AQUA : GREEN, false);
            }
        }
        if (states == null) {
            return null;
        }
        // Stays -1 when the player has no entry in states.
        int flags = -1;
        for (int i = 0; i + 2 < states.length; i += 3) {
            if (states[i] == msb && states[i + 1] == lsb) {
                flags = (int) states[i + 2];
                break;
            }
        }
        // The connected bit marks a known voice state, and deafened wins over muted. For example,
        // flags 7 gives deafened, 5 gives muted, and 4 gives no label at all.
        if (flags >= 0 && (flags & BraleraNative.PEER_CONNECTED) != 0) {
            if ((flags & BraleraNative.PEER_DEAFENED) != 0) {
                return new Icon(I18n.get("bralera.icon.deafened"), RED, true);
            }
            return (flags & BraleraNative.PEER_MUTED) != 0
                    ? new Icon(I18n.get("bralera.icon.muted"), RED, true) : null;
        }
        // Players without a voice state: only those in the tab list (not
        // NPCs) get a label.
        Minecraft mc = Minecraft.getInstance();
        // Reached when the player has no entry or bit 4 is clear.
        boolean real = mc.getConnection() != null
                && mc.getConnection().getPlayerInfo(id) != null;
        return real ? new Icon(I18n.get("bralera.icon.no_voice"), GREY, true) : null;
    }

    /** Every remote player's current icon. */
    public static void submitWorld(Vec3 camera, PoseStack pose,
            SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        if (hidden(mc)) {
            return;
        }
        long[] speaking = BraleraClient.speaking();
        long[] states = BraleraClient.peerStates();
        // Returns only when nobody speaks and states is null; an empty states array still
        // continues so no-voice labels can appear.
        if ((speaking == null || speaking.length == 0) && states == null) {
            return;
        }
        // Positions are blended between the previous and current tick by this fraction, so labels
        // move smoothly between ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Player p : mc.level.players()) {
            if (p == mc.player || p == mc.getCameraEntity() || p.isInvisible()) {
                continue;
            }
            Icon icon = iconFor(p, speaking, states);
            if (icon == null) {
                continue;
            }
            double x = Mth.lerp(partial, p.xo, p.getX());
            // For a player 1.8 tall, the label sits 1.8 + 0.75 = 2.55 above the feet.
            double y = Mth.lerp(partial, p.yo, p.getY()) + p.getBbHeight() + ABOVE_HEAD;
            double z = Mth.lerp(partial, p.zo, p.getZ());
            double dx = x - camera.x;
            double dy = y - camera.y;
            double dz = z - camera.z;
            pose.pushPose();
            // The pose is camera-relative, so translating by the offset moves the origin to the
            // label.
            pose.translate(dx, dy, dz);
            draw(pose, collector, mc.font, dx, dy, dz, icon);
            pose.popPose();
        }
    }

    /** Icon above the player rendered at (x,y,z). */
    public static void submitForAvatar(double x, double y, double z, float height,
            Vec3 camera, PoseStack pose, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        if (hidden(mc)) {
            return;
        }
        long[] speaking = BraleraClient.speaking();
        long[] states = BraleraClient.peerStates();
        if ((speaking == null || speaking.length == 0) && states == null) {
            return;
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Player p : mc.level.players()) {
            if (p == mc.player || p == mc.getCameraEntity() || p.isInvisible()) {
                continue;
            }
            double px = Mth.lerp(partial, p.xo, p.getX());
            double py = Mth.lerp(partial, p.yo, p.getY());
            double pz = Mth.lerp(partial, p.zo, p.getZ());
            // Matches the rendered avatar to a player whose interpolated position is within 0.1 on
            // every axis; the first match wins.
            if (Math.abs(px - x) > 0.1 || Math.abs(py - y) > 0.1 || Math.abs(pz - z) > 0.1) {
                continue;
            }
            Icon icon = iconFor(p, speaking, states);
            if (icon == null) {
                // The matched player has no label, so the method stops without trying other
                // players.
                return;
            }
            double up = height + ABOVE_HEAD;
            double dx = x - camera.x;
            double dy = y + up - camera.y;
            double dz = z - camera.z;
            pose.pushPose();
            // The pose is already at the avatar, so only the lift is applied here, while dx, dy
            // and dz still carry the full camera offset for the distance check and facing.
            pose.translate(0, up, 0);
            draw(pose, collector, mc.font, dx, dy, dz, icon);
            pose.popPose();
            return;
        }
    }

    private static boolean hidden(Minecraft mc) {
        // With no level there are no players to iterate, and a hidden HUD hides the world labels
        // too.
        return mc.level == null || mc.gui.hud.isHidden();
    }

    /**
     * Draws one icon at the translated pose, facing the camera. dx, dy, dz is
     * the icon's position relative to the camera, used for the distance check
     * and the rotation.
     */
    private static void draw(PoseStack pose, SubmitNodeCollector collector, Font font,
            double dx, double dy, double dz, Icon icon) {
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Labels closer than half a block are skipped along with those out of range.
        if (distance > (icon.small() ? STATUS_DISTANCE : MAX_DISTANCE) || distance < 0.5) {
            return;
        }
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Yaw about Y and pitch about X, both derived from the camera offset, turn the text plane
        // toward the viewer.
        float yaw = (float) Math.atan2(-dx, -dz);
        float pitch = (float) Math.atan2(dy, horizontal);
        pose.mulPose(new Matrix4f().rotationY(yaw).rotateX(pitch));
        float scale = icon.small() ? SCALE * 0.8f : SCALE;
        // Negating Y flips the text so it stands upright in the world.
        pose.scale(scale, -scale, scale);
        float width = font.width(icon.text());
        // Shifting left by half the text width centres the label over the player.
        collector.submitText(pose, -width / 2f, 0, Component.literal(icon.text()).getVisualOrderText(),
                false, Font.DisplayMode.NORMAL, FULL_BRIGHT, icon.color(), BACKGROUND, 0);
    }
}
