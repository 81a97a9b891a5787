// Stand-in de mezz.jei.api.runtime.IIngredientFilter (JEI 19) : le champ de recherche de la liste JEI.
package mezz.jei.api.runtime;

public interface IIngredientFilter {

    void setFilterText(String filterText);

    String getFilterText();
}
