// Stand-in de net.neoforged.fml.common.Mod (FML, NeoForge 21.1) : marque la classe principale d'un mod.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** Identifiant du mod. */
    String value();
}
