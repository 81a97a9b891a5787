// Stand-in de net.neoforged.fml.ModContainer (FML, NeoForge 21.1) : un mod chargé.
package net.neoforged.fml;

public class ModContainer {

    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
}
