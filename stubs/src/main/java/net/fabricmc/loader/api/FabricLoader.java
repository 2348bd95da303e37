// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only what Seed Renderer calls.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader: the mods are every {@code fabric.mod.json} on the class path and in the game directory's {@code mods}
 * folder (one directory per mod), plus a fixed "minecraft".
 * The game directory is {@code -Dfabric.gameDir} (default the working directory), the side {@code -Dfabric.side}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Path gameDir = Paths.get(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();
    private final EnvType side = EnvType.valueOf(System.getProperty("fabric.side", "CLIENT").toUpperCase());
    private Map<String, ModContainer> mods;
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final Map<String, Object> instances = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return this.side;
    }

    /** {@code config} under the game directory, created when missing. */
    public Path getConfigDir() {
        Path dir = this.gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    /** The named entrypoints ("main", "client", ...) of every mod, one instance per class. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        mods();
        for (String name : this.entrypoints.getOrDefault(key, List.of())) {
            Object instance = this.instances.get(name);
            if (instance == null) {
                try {
                    // Entries are built only with a public no-argument constructor, so a
                    // "Class::member" entry or a language adapter fails here with
                    // IllegalStateException. Fabric Loader can also bind methods and fields, and
                    // hand entries to a declared adapter.
                    instance = Class.forName(name, true, FabricLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
                this.instances.put(name, instance);
            }
            out.add(type.cast(instance));
        }
        return out;
    }

    private synchronized Map<String, ModContainer> mods() {
        if (this.mods == null) {
            Map<String, ModContainer> found = new LinkedHashMap<>();
            found.put("minecraft", mod("minecraft", "stand-in", List.of()));
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        String id = json.get("id").getAsString();
                        if (found.putIfAbsent(id, mod(id, json.get("version").getAsString(), rootOf(url))) == null
                                && json.get("entrypoints") instanceof JsonObject points) {
                            for (Map.Entry<String, JsonElement> point : points.entrySet()) {
                                for (JsonElement entry : point.getValue().getAsJsonArray()) {
                                    this.entrypoints.computeIfAbsent(point.getKey(), k -> new ArrayList<>()).add(entry.isJsonObject()
                                            ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                                }
                            }
                        }
                    }
                }
                // The mods folder: each directory holding a fabric.mod.json is a mod (its data only; no entrypoints).
                Path folder = this.gameDir.resolve("mods");
                // Only subdirectories holding a fabric.mod.json count as mods here; jar files in
                // the folder are never opened. Fabric Loader loads the mods folder's jar files.
                if (Files.isDirectory(folder)) {
                    try (var dirs = Files.list(folder)) {
                        for (Path dir : dirs.sorted().filter(d -> Files.isRegularFile(d.resolve("fabric.mod.json"))).toList()) {
                            JsonObject json = JsonParser.parseString(Files.readString(dir.resolve("fabric.mod.json"))).getAsJsonObject();
                            found.putIfAbsent(json.get("id").getAsString(), mod(json.get("id").getAsString(), json.get("version").getAsString(), List.of(dir)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            this.mods = found;
        }
        return this.mods;
    }

    /** The directory holding the mod's fabric.mod.json, or the root of its jar. */
    private static List<Path> rootOf(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                String file = url.getPath();
                Path jar = Paths.get(new URI(file.substring(0, file.indexOf("!/"))));
                return List.of(FileSystems.newFileSystem(jar, (ClassLoader) null).getPath("/"));
            }
            return List.of(Paths.get(url.toURI()).getParent());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static ModContainer mod(String id, String version, List<Path> roots) {
        Version v = () -> version;
        ModMetadata meta = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return v;
            }
        };
        List<Path> rootPaths = List.copyOf(roots);
        return new ModContainer() {
            @Override
            public ModMetadata getMetadata() {
                return meta;
            }

            @Override
            public List<Path> getRootPaths() {
                return rootPaths;
            }
        };
    }
}
