// Stand-in de com.minecolonies.core.colony.ColonyManager (MineColonies 1.21.1) : les colonies, chargées d'un fichier monde (JSON) par load.
//
// Parties du fichier monde lues ici (le lanceur lit "world", "server" et "player") :
// { "player": {"uuid": "..."},
//   "researchTree": {
//     "branches": [{"id": "minecolonies:technology", "name": "Technology", "baseTime": 60}],
//         baseTime : minutes de recherche à la profondeur 1, doublées à chaque profondeur
//     "researches": [{"id": "...", "name": "...", "branch": "...", "parent": "..." (absent : racine), "hidden": false, "costs": [PILE...]}]},
//   "colonies": [{
//     "id": 1, "dimension": "minecraft:overworld", "center": [x,y,z], "radius": 64,   zone : carré horizontal centre ± radius
//     "rank": "OWNER",   rang du joueur : OWNER, OFFICER, FRIEND, NEUTRAL ou HOSTILE
//     "rankActions": {"OWNER": ["ACCESS_HUTS", "MANAGE_HUTS"], "NEUTRAL": []},   rang absent : aucune action
//     "citizens": [{"id": 1, "name": "...", "entityId": 101, "status": "...", "job": "builder" | "deliveryman" (absent : aucun), "inventory": [PILE...]}],
//     "workOrders": [{"id": 5, "name": "Tavern", "steps": 10, "stepsDone": 4}],
//     "builders": [{"pos": [x,y,z], "citizen": 1, "workOrder": 5 (absent : aucun), HUT,
//                   "resources": [{"item": "...", "needed": n, "available": n, "delivering": n}],
//                   "requests": [{"type": "delivery" | "stack" | "crafting", "item": "...", "count": n, "state": "IN_PROGRESS",
//                                 "crafter": [x,y,z] (hut qui fabrique)}]}],
//     "warehouses": [{"pos": [x,y,z], HUT}],
//     "crafters": [{"pos": [x,y,z], "name": "Sawmill", "recipes": ["minecraft:oak_stairs"], HUT}],
//     "university": {"pos": [x,y,z], HUT},
//     "research": {"inProgress": [{"id": "...", "progress": minutes}], "completed": ["..."]}}]}
// PILE = {"item": "minecraft:oak_planks", "count": 16} (count : 1 par défaut).
// HUT = "inventory": [PILE...] (inventaire du bloc du hut) et "racks": [{"pos": [x,y,z], "items": [PILE...]}].
// Les listes absentes sont vides ; available et delivering valent 0 par défaut.
package com.minecolonies.core.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ldtteam.blockui.BOScreen;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Delivery;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.core.client.gui.WindowResourceList;
import com.minecolonies.core.client.gui.modules.WindowListRecipes;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.buildings.views.AbstractBuildingBuilderView;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingCrafter;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingUniversity;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.jobs.JobBuilder;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.colony.requestsystem.requests.StandardRequest;
import com.minecolonies.core.colony.requestsystem.token.StandardToken;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.research.GlobalResearch;
import com.minecolonies.core.research.GlobalResearchBranch;
import com.minecolonies.core.research.GlobalResearchTree;
import com.minecolonies.core.research.LocalResearch;
import com.minecolonies.core.research.LocalResearchTree;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import com.minecolonies.core.tileentities.TileEntityRack;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Every colony, server side and client view alike, sits in one list on INSTANCE that only load
 * fills; MineColonies keeps server colonies and client views apart and fills the views from
 * network messages.
 */
public class ColonyManager implements IColonyManager {

    public static final ColonyManager INSTANCE = new ColonyManager();

    private final List<Colony> colonies = new ArrayList<>();

    /**
     * Remplace les colonies et l'arbre des recherches par ceux du fichier monde.
     * levels donne le monde de chaque dimension (null si elle n'est pas chargée) : les blocs des huts et les racks
     * y sont posés ; les entités des citoyens sont ajoutées quand c'est un ClientLevel.
     */
    public static void load(JsonObject world, Function<ResourceKey<Level>, Level> levels) {
        INSTANCE.colonies.clear();
        GlobalResearchTree.INSTANCE.clear();
        if (has(world, "researchTree")) loadResearchTree(world.getAsJsonObject("researchTree"));
        UUID player = UUID.fromString(world.getAsJsonObject("player").get("uuid").getAsString());
        for (JsonElement colony : list(world, "colonies")) {
            INSTANCE.colonies.add(loadColony(colony.getAsJsonObject(), player, levels));
        }
    }

    /** Le parchemin de ressources (BOScreen + WindowResourceList) du hut dont le constructeur porte ce nom. */
    public static Screen openResourceScroll(String builderName) {
        for (Colony colony : INSTANCE.colonies) {
            for (AbstractBuilding building : colony.getClientBuildingManager().getBuildings().values()) {
                if (building instanceof AbstractBuildingBuilderView builder && builder.getWorkerName().equals(builderName)) {
                    return new BOScreen(new WindowResourceList(builder));
                }
            }
        }
        throw new IllegalArgumentException("Aucun constructeur nommé " + builderName);
    }

    /** La fenêtre des recettes d'un artisan. */
    public static Screen openRecipeWindow() {
        return new WindowListRecipes();
    }

    @Override public IColony getClosestColonyView(Level level, BlockPos pos) {
        return colonies.stream().filter(colony -> colony.isCoordInColony(level, pos))
                .min(Comparator.comparingLong(colony -> colony.distanceSquared(pos))).orElse(null);
    }

    @Override public IColony getColonyView(int id, ResourceKey<Level> dimension) {
        return find(colony -> colony.getID() == id && colony.getDimension() == dimension);
    }

    /** Sans dimension : la colonie de cet id. */
    public IColony getColonyView(int id) {
        return find(colony -> colony.getID() == id);
    }

    @Override public List<IColony> getColonies() { return new ArrayList<>(colonies); }

    @Override public IColony getIColonyByOwner(Level level, Player owner) {
        return find(colony -> colony.getDimension() == level.dimension()
                && colony.getPermissions().getRank(owner.getUUID()) == Rank.OWNER);
    }

    @Override public IColony getClosestColony(Level level, BlockPos pos) { return getClosestColonyView(level, pos); }

    private IColony find(Predicate<Colony> test) {
        return colonies.stream().filter(test).findFirst().orElse(null);
    }

    // ── Chargement ───────────────────────────────────────────────────────────

    private static void loadResearchTree(JsonObject tree) {
        for (JsonElement element : list(tree, "branches")) {
            JsonObject branch = element.getAsJsonObject();
            GlobalResearchTree.INSTANCE.addBranch(id(branch, "id"),
                    new GlobalResearchBranch(branch.get("name").getAsString(), branch.get("baseTime").getAsInt()));
        }
        for (JsonElement element : list(tree, "researches")) {
            JsonObject research = element.getAsJsonObject();
            List<SizedIngredient> costs = new ArrayList<>();
            for (ItemStack cost : stacks(research, "costs")) costs.add(new SizedIngredient(Ingredient.of(cost), cost.getCount()));
            GlobalResearchTree.INSTANCE.addResearch(new GlobalResearch(id(research, "id"), id(research, "branch"),
                    has(research, "parent") ? id(research, "parent") : null, research.get("name").getAsString(),
                    has(research, "hidden") && research.get("hidden").getAsBoolean(), costs));
        }
    }

    private static Colony loadColony(JsonObject json, UUID player, Function<ResourceKey<Level>, Level> levels) {
        Map<Rank, Set<Action>> rankActions = new EnumMap<>(Rank.class);
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("rankActions").entrySet()) {
            Set<Action> actions = EnumSet.noneOf(Action.class);
            for (JsonElement action : entry.getValue().getAsJsonArray()) actions.add(Action.valueOf(action.getAsString()));
            rankActions.put(Rank.valueOf(entry.getKey()), actions);
        }
        Permissions permissions = new Permissions(Map.of(player, Rank.valueOf(json.get("rank").getAsString())), rankActions);
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, id(json, "dimension"));
        Colony colony = new Colony(json.get("id").getAsInt(), dimension, pos(json.get("center")), json.get("radius").getAsInt(), permissions);
        Level level = levels.apply(dimension);

        for (JsonElement element : list(json, "citizens")) {
            JsonObject citizen = element.getAsJsonObject();
            Object job = null;
            if (has(citizen, "job")) {
                job = switch (citizen.get("job").getAsString()) {
                    case "builder" -> new JobBuilder();
                    case "deliveryman" -> new JobDeliveryman();
                    default -> throw new IllegalArgumentException("Métier inconnu : " + citizen.get("job").getAsString());
                };
            }
            int entityId = citizen.get("entityId").getAsInt();
            colony.getServerCitizenManager().addCitizen(new CitizenData(citizen.get("id").getAsInt(), citizen.get("name").getAsString(),
                    entityId, citizen.get("status").getAsString(), job, new InventoryCitizen(stacks(citizen, "inventory"))));
            if (level instanceof ClientLevel clientLevel) clientLevel.addEntity(new Entity(entityId));
        }

        for (JsonElement element : list(json, "workOrders")) {
            JsonObject workOrder = element.getAsJsonObject();
            colony.addWorkOrder(workOrder.get("id").getAsInt(), new WorkOrderBuilding(workOrder.get("name").getAsString(),
                    workOrder.get("steps").getAsInt(), workOrder.get("stepsDone").getAsInt()));
        }

        for (JsonElement element : list(json, "builders")) {
            JsonObject hut = element.getAsJsonObject();
            Map<String, BuildingBuilderResource> resources = new LinkedHashMap<>();
            for (JsonElement resourceElement : list(hut, "resources")) {
                JsonObject resource = resourceElement.getAsJsonObject();
                String item = resource.get("item").getAsString();
                resources.put(item, new BuildingBuilderResource(stack(item, 1), resource.get("needed").getAsInt(),
                        intOr(resource, "available", 0), intOr(resource, "delivering", 0)));
            }
            int workOrderId = intOr(hut, "workOrder", 0);
            BuildingBuilder builder = new BuildingBuilder(colony, pos(hut.get("pos")), hut.get("citizen").getAsInt(),
                    new BuildingResourcesModuleView(workOrderId, resources));
            for (JsonElement requestElement : list(hut, "requests")) {
                JsonObject request = requestElement.getAsJsonObject();
                ItemStack stack = stack(request.get("item").getAsString(), intOr(request, "count", 1));
                Object requested = switch (request.get("type").getAsString()) {
                    case "delivery" -> new Delivery(stack);
                    case "stack" -> new Stack(stack);
                    case "crafting" -> new PublicCrafting(stack);
                    default -> throw new IllegalArgumentException("Type de requête inconnu : " + request.get("type").getAsString());
                };
                StandardToken token = new StandardToken(UUID.randomUUID());
                colony.getRequestManager().addRequest(new StandardRequest(token, requested, RequestState.valueOf(request.get("state").getAsString()),
                        has(request, "crafter") ? pos(request.get("crafter")) : null, colony.getWorkOrder(workOrderId)));
                builder.addRequest(token);
            }
            placeHut(colony, builder, hut, level);
        }

        for (JsonElement element : list(json, "warehouses")) {
            JsonObject hut = element.getAsJsonObject();
            placeHut(colony, new BuildingWareHouse(colony, pos(hut.get("pos"))), hut, level);
        }

        for (JsonElement element : list(json, "crafters")) {
            JsonObject hut = element.getAsJsonObject();
            List<RecipeStorage> recipes = new ArrayList<>();
            for (JsonElement recipe : list(hut, "recipes")) recipes.add(new RecipeStorage(stack(recipe.getAsString(), 1)));
            placeHut(colony, new BuildingCrafter(colony, pos(hut.get("pos")), hut.get("name").getAsString(), new CraftingModuleView(recipes)), hut, level);
        }

        if (has(json, "university")) {
            JsonObject hut = json.getAsJsonObject("university");
            placeHut(colony, new BuildingUniversity(colony, pos(hut.get("pos"))), hut, level);
        }

        if (has(json, "research")) {
            JsonObject research = json.getAsJsonObject("research");
            LocalResearchTree tree = colony.getResearchManager().getResearchTree();
            for (JsonElement element : list(research, "inProgress")) {
                JsonObject inProgress = element.getAsJsonObject();
                IGlobalResearch global = Objects.requireNonNull(GlobalResearchTree.INSTANCE.getResearch(id(inProgress, "id")),
                        () -> "Recherche inconnue : " + inProgress.get("id").getAsString());
                tree.addInProgress(new LocalResearch(global.getId(), global.getBranch(), global.getDepth(), inProgress.get("progress").getAsInt()));
            }
            for (JsonElement completed : list(research, "completed")) tree.addCompleted(ResourceLocation.parse(completed.getAsString()));
        }
        return colony;
    }

    /** Inscrit le bâtiment dans la colonie et pose dans le monde le bloc du hut (avec son inventaire) et ses racks. */
    private static void placeHut(Colony colony, AbstractBuilding building, JsonObject hut, Level level) {
        colony.getServerBuildingManager().getBuildings().put(building.getPosition(), building);
        for (JsonElement element : list(hut, "racks")) {
            JsonObject rack = element.getAsJsonObject();
            BlockPos pos = pos(rack.get("pos"));
            building.getContainers().add(pos);
            if (level != null) level.setBlockEntity(new TileEntityRack(pos, stacks(rack, "items")));
        }
        if (level != null) level.setBlockEntity(new TileEntityColonyBuilding(building.getPosition(), stacks(hut, "inventory")));
    }

    // ── Lecture JSON ─────────────────────────────────────────────────────────

    private static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    private static JsonArray list(JsonObject json, String key) {
        return has(json, key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        return has(json, key) ? json.get(key).getAsInt() : fallback;
    }

    private static ResourceLocation id(JsonObject json, String key) {
        return ResourceLocation.parse(json.get(key).getAsString());
    }

    private static BlockPos pos(JsonElement element) {
        JsonArray xyz = element.getAsJsonArray();
        return new BlockPos(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
    }

    private static ItemStack stack(String item, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)), count);
    }

    private static List<ItemStack> stacks(JsonObject json, String key) {
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement element : list(json, key)) {
            JsonObject stack = element.getAsJsonObject();
            stacks.add(stack(stack.get("item").getAsString(), intOr(stack, "count", 1)));
        }
        return stacks;
    }
}
