// Stand-in de com.minecolonies.core.research.GlobalResearchTree (MineColonies 1.21.1) : l'arbre des recherches, rempli par ColonyManager.load.
package com.minecolonies.core.research;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.research.IGlobalResearchBranch;
import com.minecolonies.api.research.IGlobalResearchTree;

import net.minecraft.resources.ResourceLocation;

public class GlobalResearchTree implements IGlobalResearchTree {

    public static final GlobalResearchTree INSTANCE = new GlobalResearchTree();

    private final Map<ResourceLocation, GlobalResearchBranch> branches = new LinkedHashMap<>();
    private final Map<ResourceLocation, GlobalResearch> researches = new LinkedHashMap<>();

    /** Vide l'arbre avant le chargement d'un monde. */
    public void clear() {
        branches.clear();
        researches.clear();
    }

    public void addBranch(ResourceLocation id, GlobalResearchBranch branch) { branches.put(id, branch); }

    public void addResearch(GlobalResearch research) { researches.put(research.getId(), research); }

    @Override public IGlobalResearch getResearch(ResourceLocation id) { return researches.get(id); }

    @Override public List<ResourceLocation> getBranches() { return new ArrayList<>(branches.keySet()); }

    @Override public IGlobalResearchBranch getBranchData(ResourceLocation branch) { return branches.get(branch); }

    @Override public List<ResourceLocation> getPrimaryResearch(ResourceLocation branch) {
        List<ResourceLocation> roots = new ArrayList<>();
        for (GlobalResearch research : researches.values()) {
            if (research.getParent() == null && research.getBranch().equals(branch)) roots.add(research.getId());
        }
        return roots;
    }

    /** Les recherches dont la parente est parent. */
    List<ResourceLocation> getChildren(ResourceLocation parent) {
        List<ResourceLocation> children = new ArrayList<>();
        for (GlobalResearch research : researches.values()) {
            if (parent.equals(research.getParent())) children.add(research.getId());
        }
        return children;
    }
}
