// Stand-in de net.minecraft.locale.Language (Minecraft 1.21.1) : la table anglaise, lue dans chaque
// assets/<espace>/lang/en_us.json du class path (dossiers et jars).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Language {

    private static final String LANG_FILE = "lang/en_us.json";
    private static Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static synchronized Language getInstance() {
        // The table is built on first use from every en_us.json on the class path and never
        // changes after that; in the game, the client replaces this instance with the selected
        // language loaded from resource packs.
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public boolean has(String key) { return table.containsKey(key); }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        Set<URI> files = new LinkedHashSet<>();
        try {
            // Fichiers des espaces « minecraft » puis « galvenia » d'abord, puis tous les autres espaces trouvés.
            for (String namespace : new String[] {"minecraft", "galvenia"}) {
                for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/" + LANG_FILE))) files.add(url.toURI());
            }
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if ("file".equals(root.getProtocol())) {
                    File[] namespaces = new File(root.toURI()).listFiles(File::isDirectory);
                    for (File namespace : namespaces == null ? new File[0] : namespaces) {
                        File file = new File(namespace, LANG_FILE);
                        if (file.isFile()) files.add(file.toURI());
                    }
                } else if (root.openConnection() instanceof JarURLConnection connection) {
                    JarFile jar = connection.getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        if (name.matches("assets/[^/]+/" + LANG_FILE)) {
                            files.add(URI.create("jar:" + connection.getJarFileURL() + "!/" + name));
                        }
                    }
                }
            }
            for (URI file : files) {
                try (Reader reader = new InputStreamReader(file.toURL().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        // When a key appears in several files, the last file read wins, so the
                        // other namespaces override minecraft and galvenia; in the game, resource
                        // pack order decides instead.
                        table.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Fichiers de langue illisibles : {}", e.toString());
        }
        return table;
    }
}
