// Stand-in de net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge 21.1) : contexte de réception d'un paquet.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** Le joueur du côté qui reçoit. */
    Player player();
}
