package com.galvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handler server-side de scan stock.
 * Le client envoie des noms d'item ; le serveur lance scanAllWarehouses +
 * scanDeliverymen + scanBuilderSources, et renvoie le résultat. Cache
 * 6s par (coloniesKey, builderName) ; cooldown 4s par joueur pour éviter
 * les rafales si le client repush les noms.
 */
public class GalveNiaServerScanner {

    /**
     * A player's requests less than 4s apart are dropped. With the 6s cache, a repeat from the
     * same player 4 to 6s later is answered from cache without a rescan.
     */
    private static final long PLAYER_COOLDOWN_MS = 4000L;
    private static final long CACHE_TTL_MS       = 6000L;
    private static final long SLOW_SCAN_WARN_MS  = 100L;

    // Taille du cache scan à partir de laquelle on lance une purge.
    private static final int CACHE_PRUNE_THRESHOLD = 500;
    // Lors d'une purge, les entrées de plus de 5 min sont retirées.
    private static final long CACHE_MAX_AGE_MS = 5L * 60_000L;
    // Borne dure du cache scan : au-delà, on retire les entrées les plus anciennes
    // (timestamp le plus bas).
    private static final int CACHE_HARD_CAP = 1000;

    // Cooldown per-player : joueur -> timestamp dernier push accepté.
    private static final Map<UUID, Long> lastRequestAt = new ConcurrentHashMap<>();

    // Cache scan par (coloniesKey|builderName). Une entrée couvre tous les noms
    // du builder : on stocke le payload complet à renvoyer.
    private static final class CachedScan {
        final long timestamp;
        final Map<String, Integer> counts;
        final Map<String, Integer> transit;
        final Map<String, Integer> builderCounts;
        final float progress;
        final List<String> coveredNames;
        CachedScan(long ts, Map<String, Integer> counts, Map<String, Integer> transit,
                   Map<String, Integer> builderCounts, float progress, List<String> covered) {
            this.timestamp = ts;
            this.counts = counts;
            this.transit = transit;
            this.builderCounts = builderCounts;
            this.progress = progress;
            this.coveredNames = covered;
        }
    }
    private static final Map<String, CachedScan> cacheByBuilder = new ConcurrentHashMap<>();

    /**
     * Passe en lowercase une liste de noms. Utilisé pour `coveredNames` renvoyé
     * au client.
     */
    private static List<String> lowercased(List<String> names) {
        // Names are lowercased with the default locale.
        List<String> out = new ArrayList<>(names.size());
        for (String n : names) out.add(n.toLowerCase());
        return out;
    }

    /**
     * Point d'entrée : throttle par joueur + cache scan par (colonies, builder)
     * avant de lancer le scan.
     */
    public static void scan(java.util.List<String> names, String builderName, int sessionCode,
                            net.neoforged.neoforge.network.handling.IPayloadContext ctx) {
        if (names.isEmpty()) return;
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        long now = System.currentTimeMillis();
        // Throttle per-player
        Long last = lastRequestAt.get(sp.getUUID());
        if (last != null && now - last < PLAYER_COOLDOWN_MS) return;
        // The cooldown is recorded before the colony and cache checks. A request that finds no
        // colony, or is answered from cache, still starts a new 4s window.
        lastRequestAt.put(sp.getUUID(), now);
        MinecraftServer server = sp.server;
        // Filtre par permission du joueur (ACCESS_HUTS).
        List<?> colonies = GalveNiaWarehouse.coloniesFor(server, sp, "ACCESS_HUTS");
        if (colonies.isEmpty()) return;
        // Clé cache : colonies + builder. Si builderName vide, pas de cache.
        String cacheKey = builderName.isEmpty() ? null
                : GalveNiaWarehouse.colonyKey(colonies) + "|" + builderName;
        if (cacheKey != null) {
            CachedScan cached = cacheByBuilder.get(cacheKey);
            if (cached != null && now - cached.timestamp < CACHE_TTL_MS) {
                try {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                        new GalveNiaNetwork.StockResponsePayload(
                            cached.counts, sessionCode, cached.transit, cached.builderCounts,
                            cached.progress, builderName, cached.coveredNames));
                } catch (Exception e) {
                    GalveNia.LOGGER.debug("GalveNia: envoi stock_response (cache) impossible pour {} : {}",
                        sp.getGameProfile().getName(), e.getMessage());
                }
                return;
            }
        }
        try {
            long t0 = System.nanoTime();
            Map<String, Integer> counts  = GalveNiaWarehouse.scanAllWarehouses(server, colonies, names);
            Map<String, Integer> transit = GalveNiaWarehouse.scanDeliverymen(colonies, names);
            java.util.Map<String, Integer> builderCounts = GalveNiaWarehouse.scanBuilderSources(server, colonies, names, builderName);
            float progress = GalveNiaWarehouse.scanBuildProgress(colonies, builderName);
            // Integer division truncates, so 100.9 ms counts as 100 and is not warned about.
            long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
            if (elapsedMs > SLOW_SCAN_WARN_MS) {
                GalveNia.LOGGER.warn("GalveNia server scan lent : {} ms pour builder '{}' ({} noms)",
                    elapsedMs, builderName, names.size());
            }
            // coveredNames en lowercase pour lookup client exact.
            List<String> covered = lowercased(names);
            if (cacheKey != null) {
                // Pruning happens only here, just before an insert, so entries are only ever
                // removed on a cache miss.
                pruneCacheIfNeeded(now);
                // The same map objects go into the cache and into the payload below.
                cacheByBuilder.put(cacheKey, new CachedScan(now, counts, transit, builderCounts, progress, covered));
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new GalveNiaNetwork.StockResponsePayload(counts, sessionCode, transit, builderCounts, progress,
                    builderName, covered));
        } catch (Exception e) {
            // A scan failure sends nothing and caches nothing. A send failure happens after the
            // entry was already cached.
            GalveNia.LOGGER.debug("GalveNia server scan error: {}", e.getMessage());
        }
    }

    /**
     * Borne dure sur le cache scan.
     * 1) Drop les entrées expirées (age > CACHE_MAX_AGE_MS).
     * 2) Si encore au-dessus de CACHE_HARD_CAP, drop les plus anciennes.
     */
    private static void pruneCacheIfNeeded(long now) {
        // Below 500 entries nothing is purged, not even entries older than 5 min.
        if (cacheByBuilder.size() < CACHE_PRUNE_THRESHOLD) return;

        // 1) Drop par age
        cacheByBuilder.entrySet().removeIf(e -> now - e.getValue().timestamp > CACHE_MAX_AGE_MS);

        // 2) Drop les plus anciennes si toujours > CACHE_HARD_CAP
        int overflow = cacheByBuilder.size() - CACHE_HARD_CAP;
        // Example: 1003 entries left after the age purge gives an overflow of 3, so the three
        // lowest timestamps are removed.
        if (overflow <= 0) return;

        // The sort buffers every entry before the first remove, so removals do not disturb the
        // stream being read.
        cacheByBuilder.entrySet().stream()
            .sorted(Map.Entry.comparingByValue((a, b) ->
                Long.compare(a.timestamp, b.timestamp)))
            .limit(overflow)
            .map(Map.Entry::getKey)
            .forEach(cacheByBuilder::remove);
    }
}
