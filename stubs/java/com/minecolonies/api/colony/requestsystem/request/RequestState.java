// Stand-in de com.minecolonies.api.colony.requestsystem.request.RequestState (MineColonies 1.21.1) : étapes d'une requête.
package com.minecolonies.api.colony.requestsystem.request;

public enum RequestState {
    CREATED,
    ASSIGNED,
    IN_PROGRESS,
    RESOLVED,
    COMPLETED,
    CANCELLED,
    FAILED;

    /** Requête encore ouverte : ni terminée, ni annulée, ni échouée. */
    public boolean isOpen() {
        return compareTo(COMPLETED) < 0;
    }
}
