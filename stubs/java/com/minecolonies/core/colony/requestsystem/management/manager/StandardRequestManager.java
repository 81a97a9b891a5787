// Stand-in de com.minecolonies.core.colony.requestsystem.management.manager.StandardRequestManager (MineColonies 1.21.1) : les requêtes d'une colonie par jeton.
package com.minecolonies.core.colony.requestsystem.management.manager;

import java.util.HashMap;
import java.util.Map;

import com.minecolonies.core.colony.requestsystem.requests.StandardRequest;
import com.minecolonies.core.colony.requestsystem.token.StandardToken;

public class StandardRequestManager {

    private final Map<StandardToken, StandardRequest> requests = new HashMap<>();

    public void addRequest(StandardRequest request) { requests.put(request.getId(), request); }

    public StandardRequest getRequestForToken(StandardToken token) { return requests.get(token); }
}
