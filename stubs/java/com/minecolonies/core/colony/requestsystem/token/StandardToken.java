// Stand-in de com.minecolonies.core.colony.requestsystem.token.StandardToken (MineColonies 1.21.1) : l'identifiant d'une requête.
package com.minecolonies.core.colony.requestsystem.token;

import java.util.UUID;

public record StandardToken(UUID id) {
}
