package com.galvenia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Pilote le jeu comme un joueur : démarre le lanceur, puis tape ses commandes et rend ce qu'elles ont écrit. */
final class Game {

    private Game() {}

    /** Démarre le mod dans gameDir sur un monde des ressources de test (ex. "/colony-world.json"). */
    static void boot(Path gameDir, String worldResource, String... options) throws Exception {
        Path world = Path.of(Game.class.getResource(worldResource).toURI());
        String[] args = new String[4 + options.length];
        args[0] = "--gameDir"; args[1] = gameDir.toString(); args[2] = "--world"; args[3] = world.toString();
        System.arraycopy(options, 0, args, 4, options.length);
        Main.boot(args);
    }

    /** Exécute les commandes du lanceur et rend ce qu'elles ont écrit (images, chat, JEI). */
    static String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) Main.run(line);
        } finally {
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }
}
