// Stand-in for Minecraft's RemotePlayer (another player as the client sees it).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setGameMode(GameType mode) { this.gameMode = mode; }
}
