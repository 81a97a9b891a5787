// Stand-in de mezz.jei.api.helpers.IJeiHelpers (JEI 19) : aides JEI.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {

    IFocusFactory getFocusFactory();
}
