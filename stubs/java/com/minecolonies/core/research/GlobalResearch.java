// Stand-in de com.minecolonies.core.research.GlobalResearch (MineColonies 1.21.1) : une recherche de l'arbre ; enfants et profondeur tirés des parentes.
package com.minecolonies.core.research;

import java.util.List;

import com.minecolonies.api.research.IGlobalResearch;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public class GlobalResearch implements IGlobalResearch {

    private final ResourceLocation id;
    private final ResourceLocation branch;
    private final ResourceLocation parent;
    private final String name;
    private final boolean hidden;
    private final List<SizedIngredient> costList;

    public GlobalResearch(ResourceLocation id, ResourceLocation branch, ResourceLocation parent, String name,
                          boolean hidden, List<SizedIngredient> costList) {
        this.id = id;
        this.branch = branch;
        this.parent = parent;
        this.name = name;
        this.hidden = hidden;
        this.costList = costList;
    }

    @Override public ResourceLocation getId() { return id; }

    @Override public ResourceLocation getBranch() { return branch; }

    @Override public ResourceLocation getParent() { return parent; }

    @Override public int getDepth() {
        return parent == null ? 1 : GlobalResearchTree.INSTANCE.getResearch(parent).getDepth() + 1;
    }

    /** Le nom du fichier sert de clé de traduction (affiché tel quel s'il n'est pas dans les fichiers de langue). */
    @Override public TranslatableContents getName() { return new TranslatableContents(name, null, new Object[0]); }

    @Override public List<ResourceLocation> getChildren() { return GlobalResearchTree.INSTANCE.getChildren(id); }

    @Override public boolean isHidden() { return hidden; }

    @Override public List<SizedIngredient> getCostList() { return costList; }
}
