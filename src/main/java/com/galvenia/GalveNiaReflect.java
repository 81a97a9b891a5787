package com.galvenia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/**
 * Recherche par réflexion partagée par les lecteurs MineColonies.
 * Parcourt la classe, ses superclasses et ses interfaces, membres publics ou non
 * (rendus accessibles) : MineColonies n'est jamais lié à la compilation.
 */
public final class GalveNiaReflect {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private GalveNiaReflect() {}

    /** Méthode aux types de paramètres exacts. */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... params) throws NoSuchMethodException {
        // Arrays.equals requires exactly the same parameter types, so a subtype or a boxed type
        // does not match; with no params only a no-argument method matches.
        return find(clazz, name, m -> Arrays.equals(m.getParameterTypes(), params));
    }

    /** Méthode de ce nom : la version sans argument d'abord, sinon la première trouvée. */
    public static Method findMethodByName(Class<?> clazz, String name) throws NoSuchMethodException {
        try {
            // The no-argument overload wins. Otherwise any overload may be returned, because
            // getDeclaredMethods returns methods in no particular order.
            return find(clazz, name, m -> m.getParameterCount() == 0);
        } catch (NoSuchMethodException e) {
            return find(clazz, name, m -> true);
        }
    }

    /** Méthode de ce nom prenant argc arguments. */
    public static Method findMethodByArity(Class<?> clazz, String name, int argc) throws NoSuchMethodException {
        return find(clazz, name, m -> m.getParameterCount() == argc);
    }

    /** Méthode de ce nom prenant un seul int. */
    public static Method findMethodWithInt(Class<?> clazz, String name) throws NoSuchMethodException {
        // Accepts both the primitive int and the boxed Integer.
        return find(clazz, name, m -> m.getParameterCount() == 1
                && (m.getParameterTypes()[0] == int.class || m.getParameterTypes()[0] == Integer.class));
    }

    /** Méthode de ce nom prenant un seul BlockPos. */
    public static Method findMethodWithBlockPos(Class<?> clazz, String name) throws NoSuchMethodException {
        // isAssignableFrom also accepts a parameter declared as a supertype of BlockPos, such as
        // Object.
        return find(clazz, name, m -> m.getParameterCount() == 1
                && m.getParameterTypes()[0].isAssignableFrom(BlockPos.class));
    }

    /** Première méthode sans argument existante parmi ces noms, ou null. */
    public static Method findFirst(Class<?> clazz, String[] names) {
        for (String n : names) {
            // Each name is tried with no parameter types, so the order of names sets the priority.
            try { return findMethod(clazz, n); } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    /** Champ de ce nom, déclaré dans la classe ou une superclasse. */
    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c : hierarchy(clazz)) {
            try {
                Field f = c.getDeclaredField(name);
                // trySetAccessible returns false instead of throwing, and the field is returned
                // either way.
                f.trySetAccessible();
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    /** Appelle la méthode sans argument ; les erreurs remontent à l'appelant. */
    public static Object invoke(Object obj, String name) throws Exception {
        // The lookup starts from the runtime class, so an override in a subclass is found first.
        return findMethod(obj.getClass(), name).invoke(obj);
    }

    private static Method find(Class<?> clazz, String name, Predicate<Method> accept) throws NoSuchMethodException {
        // The class comes first, then its superclasses, then its interfaces, so the most specific
        // declaration wins.
        for (Class<?> c : hierarchy(clazz)) {
            for (Method m : c.getDeclaredMethods()) {
                // Bridge methods are skipped so that the declared method itself is returned.
                if (m.getName().equals(name) && !m.isBridge() && accept.test(m)) {
                    m.trySetAccessible();
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /** La classe, ses superclasses, puis toutes ses interfaces. */
    private static List<Class<?>> hierarchy(Class<?> clazz) {
        Set<Class<?>> seen = new LinkedHashSet<>();
        Deque<Class<?>> todo = new ArrayDeque<>();
        // The superclass chain starts with clazz itself; for an interface it holds only clazz.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) seen.add(c);
        // Interfaces are queued from the closest class first.
        for (Class<?> c : new ArrayList<>(seen)) todo.addAll(Arrays.asList(c.getInterfaces()));
        while (!todo.isEmpty()) {
            Class<?> i = todo.poll();
            // add returns false for an interface already seen, so shared super-interfaces are
            // visited once and the loop ends.
            if (seen.add(i)) todo.addAll(Arrays.asList(i.getInterfaces()));
        }
        return new ArrayList<>(seen);
    }
}
