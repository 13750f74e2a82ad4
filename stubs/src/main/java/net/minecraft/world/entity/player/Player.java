// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    /**
     * A fixed cap here; the game reads maximum health from the player's attribute, which can
     * change.
     */
    public static final float MAX_HEALTH = 20f;

    private final GameProfile gameProfile;
    protected GameType gameMode = GameType.SURVIVAL;
    private float health = MAX_HEALTH;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.id());
        this.gameProfile = gameProfile;
    }

    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(MAX_HEALTH, health)); }
    public boolean isDeadOrDying() { return health <= 0f; }
}
