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
        // The resource path must start with "/". A missing resource yields null and fails here.
        Path world = Path.of(Game.class.getResource(worldResource).toURI());
        // Four fixed arguments, followed by any extra options.
        String[] args = new String[4 + options.length];
        args[0] = "--gameDir"; args[1] = gameDir.toString(); args[2] = "--world"; args[3] = world.toString();
        System.arraycopy(options, 0, args, 4, options.length);
        Main.boot(args);
    }

    /** Exécute les commandes du lanceur et rend ce qu'elles ont écrit (images, chat, JEI). */
    static String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // stdout is swapped while the commands run, so their output is captured; autoflush is on.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) Main.run(line);
        } finally {
            // Restored in finally, so a failing command does not leave stdout redirected.
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // Echoed to the real stdout so the output still appears in the test log.
        out.print(text);
        return text;
    }

    /** Démarre le jeu dans une JVM à part, comme la commande Start du README, et rend ce que ses commandes ont écrit. */
    static String start(Path gameDir, String worldResource, String... lines) throws Exception {
        Path world = Path.of(Game.class.getResource(worldResource).toURI());
        // Runs the same java binary and classpath as the test JVM.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "--gameDir", gameDir.toString(), "--world", world.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (var input = game.getOutputStream()) {
            // quit ends the game, and closing the stream sends end of input.
            input.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String text = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // readAllBytes returns once the process closes its output.
        game.waitFor();
        System.out.print(text);
        return text;
    }
}
