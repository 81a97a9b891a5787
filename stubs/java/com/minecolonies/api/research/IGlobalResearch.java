// Stand-in de com.minecolonies.api.research.IGlobalResearch (MineColonies 1.21.1) : une recherche de l'arbre.
package com.minecolonies.api.research;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public interface IGlobalResearch {

    ResourceLocation getId();

    ResourceLocation getBranch();

    /** La recherche parente, null pour une racine. */
    ResourceLocation getParent();

    /** 1 pour une racine, puis un de plus par génération. */
    int getDepth();

    TranslatableContents getName();

    List<ResourceLocation> getChildren();

    boolean isHidden();

    List<SizedIngredient> getCostList();
}
