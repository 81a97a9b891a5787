package com.galvenia;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gère :
 *   - la lecture de la Resource Scroll MineColonies ;
 *   - le comptage des ressources dans l'inventaire du joueur ;
 *   - l'envoi périodique des requêtes de stock au serveur.
 *
 * La fermeture d'un écran de recettes déclenche un rescan local des crafteurs.
 */
@EventBusSubscriber(modid = GalveNia.MODID, value = Dist.CLIENT)
public class GalveNiaInventory {

    /**
     * Holds the scroll state from the previous tick and is used to detect when the scroll opens
     * and closes.
     */
    private static boolean scrollWasOpen = false;
    private static int     scrollReadTick = 0;   // compteur de ticks depuis l'ouverture du scroll
    private static int     invScanTick    = 0;   // compteur de ticks pour le scan d'inventaire
    /** Remis à false à chaque ouverture du Resource Scroll. */
    static boolean hadDataThisScrollOpen = false;

    private static long STOCK_REQUEST_INTERVAL_MS = 8_000L;
    private static long lastStockRequestAt         = 0L;

    // ── Écriture disque de la liste BO (ressource scroll) ────────────────────
    private static final long PERSIST_INTERVAL_MS = 10_000L;
    private static long       lastPersistAt        = 0L;

    // ── Écran de recettes fermé → rescan crafteurs local ──────────────────────

    @SubscribeEvent
    public static void onScreenClose(ScreenEvent.Closing event) {
        // Screens are matched by substrings of their lowercase class name, so any class name
        // containing "recipe" triggers the rescan.
        String cls = event.getScreen().getClass().getName().toLowerCase();
        if (cls.contains("recipe") || cls.contains("teaching") || cls.contains("listrecipe")) {
            GalveNiaColonyReader.forceCrafterScan();
            GalveNia.LOGGER.debug("GalveNia : écran recettes fermé → rescan crafteurs forcé");
        }
    }

    // ── Tick joueur : détection ouverture/fermeture + comptage inventaire ─────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only the local player is handled; other player entities ticking on the client are
        // skipped.
        if (!(event.getEntity() instanceof LocalPlayer)) return;

        Minecraft mc = Minecraft.getInstance();
        Object screen = mc.screen;

        // ── Resource Scroll ────────────────────────────────────────────────────
        boolean scrollOpen = screen != null
                && GalveNiaEvents.isBOScreenClass(screen)
                && GalveNiaEvents.isWindowResourceScroll(screen);

        if (scrollOpen) {
            // When the scroll opens, the read counter restarts so the first read happens on the
            // next tick.
            if (!scrollWasOpen) {
                GalveNia.LOGGER.debug("GalveNia : Resource Scroll ouvert");
                scrollReadTick = 0;
                hadDataThisScrollOpen = false;
            }
            scrollReadTick++;
            // Lecture immédiate au 1er tick après ouverture, puis toutes les 20 ticks (1s).
            if (scrollReadTick == 1 || scrollReadTick % 20 == 0) {
                try {
                    GalveNiaEvents.readResources(screen);
                    // The fresh read is copied into the builder's snapshot immediately after it is
                    // taken.
                    GalveNiaData.syncToBuilders();
                    // ── Persistance disque : écriture périodique de la liste BO ──────
                    long nowP = System.currentTimeMillis();
                    // Reads happen every second, but disk writes are limited to one every 10 s
                    // while the scroll stays open.
                    if (nowP - lastPersistAt >= PERSIST_INTERVAL_MS) {
                        lastPersistAt = nowP;
                        GalveNiaPersist.save();
                    }
                } catch (Exception e) {
                    GalveNia.LOGGER.error("GalveNia : Erreur lecture scroll — {}", e.getMessage());
                }
            }
        } else if (scrollWasOpen) {
            // Fermeture du scroll → dernière sauvegarde des données BO
            GalveNia.LOGGER.debug("GalveNia : Resource Scroll fermé");
            // Closing always saves and also stamps the time, so reopening quickly does not trigger
            // another write on the first read.
            lastPersistAt = System.currentTimeMillis();
            GalveNiaPersist.save();
            // Vide le cache d'écran
            GalveNiaEvents.clearScreenCache();
        }
        scrollWasOpen = scrollOpen;

        // ── Scan crafteurs (scroll fermé) ─────────────────────────────────────
        if (!scrollOpen) GalveNiaColonyReader.tick();

        // ── Scan storage colonie (scroll fermé) ───────────────────────────────
        if (!scrollOpen) GalveNiaStorageReader.tick();

        // ── Scan research ─────────────────────────────────────────────────────
        GalveNiaResearch.tick();

        // ── Packet stock_request périodique vers le serveur ──────────────────
        // Cooldown 8s.
        if (!scrollOpen && !GalveNiaData.builderName.isEmpty() && !GalveNiaData.entries.isEmpty()) {
            // Requests are sent only while the scroll is closed and a builder list exists, at most
            // once every 8 s.
            long now = System.currentTimeMillis();
            if (now - lastStockRequestAt >= STOCK_REQUEST_INTERVAL_MS) {
                lastStockRequestAt = now;
                sendStockRequest();
            }
        }

        if (GalveNiaData.entries.isEmpty()) return;

        // Rate-limite local (20 ticks = 1s) pour éviter de scanner l'inventaire à chaque tick.
        invScanTick++;
        // The inventory is rescanned once every 20 ticks.
        if (invScanTick < 20) return;
        invScanTick = 0;

        Inventory inv = event.getEntity().getInventory();
        for (GalveNiaData.ResourceEntry entry : GalveNiaData.entries) {
            // MANUAL entries keep their inInventory value untouched.
            if (entry.status == GalveNiaData.Status.MANUAL) continue;
            int count = 0;
            // Stack sizes are summed over every slot whose display name matches. For example,
            // stacks of 64 and 12 give 76.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.isEmpty() && GalveNiaWarehouse.namesMatch(stack.getHoverName().getString(), entry.name)) {
                    count += stack.getCount();
                }
            }
            entry.inInventory = count;
        }
        // refreshStatuses() bumps dataVersion, which happens once per scan.
        GalveNiaData.refreshStatuses();
    }

    // ── Packet stock_request ──────────────────────────────────────────────────

    /**
     * Envoie la liste des noms de ressources HUD au serveur pour obtenir les quantités en stock.
     */
    private static void sendStockRequest() {
        // Dédupliquer par nom (insertion-ordered) et limiter à 512 pour le budget réseau C2S.
        Set<String> names = new LinkedHashSet<>();
        for (GalveNiaData.ResourceEntry entry : GalveNiaData.entries) {
            // The cap applies to distinct names, because the set ignores duplicates.
            if (names.size() >= GalveNiaNetwork.MAX_NAMES) break;
            names.add(entry.name);
        }
        if (names.isEmpty()) return;
        try {
            // A failed send is logged and dropped. The next attempt still waits a full interval,
            // because lastStockRequestAt is already set.
            PacketDistributor.sendToServer(
                new GalveNiaNetwork.StockRequestPayload(
                    new ArrayList<>(names),
                    GalveNiaData.builderName,
                    GalveNiaData.networkSessionCode
                )
            );
        } catch (Exception e) {
            // Par ex. canal non supporté par le serveur
            GalveNia.LOGGER.warn("GalveNia : envoi stock_request impossible ({}), ignoré", e.getMessage());
        }
    }
}
