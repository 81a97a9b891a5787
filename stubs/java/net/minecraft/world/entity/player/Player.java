// Stand-in de net.minecraft.world.entity.player.Player (Minecraft 1.21.1) : joueur, avec profil et inventaire.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);

    /**
     * Takes no spawn position or rotation, unlike the game's Player constructor.
     */
    protected Player(Level level, GameProfile gameProfile) {
        super(nextId());
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        setLevel(level);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }
}
