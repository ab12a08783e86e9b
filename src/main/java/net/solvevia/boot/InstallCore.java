package net.solvevia.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The install and the uninstall themselves, for the window and the command line alike.
 * Everything here fails with an exception whose message says what went wrong.
 */
final class InstallCore {

    /** The launcher version the install adds; the profile starts it. */
    static final String VERSION_ID = "BlockNation-1.21.11";
    private static final String PROFILE = "BlockNation";

    /** Called from the thread that does the work. A negative percent changes only the text. */
    interface Progress {
        void step(String line, int percent);
    }

    private InstallCore() {
    }

    /** The folder the Minecraft Launcher uses, where Start also looks for its runtimes. */
    static Path defaultMinecraftDir() {
        String home = System.getProperty("user.home", ".");
        if (Start.WINDOWS) {
            String appData = System.getenv("APPDATA");
            return Paths.get(appData != null && !appData.isEmpty() ? appData : home, ".minecraft");
        }
        if (Start.MAC) {
            return Paths.get(home, "Library", "Application Support", "minecraft");
        }
        return Paths.get(home, ".minecraft");
    }

    /** Where a whole install keeps its manifest; the window reads the installed version from it. */
    static Path installedManifest(Path minecraft) {
        return minecraft.resolve("blocknation").resolve("manifest.json");
    }

    /** The PNG beside this class, the launcher profile's icon; null when it is missing. */
    static byte[] logo() {
        try (InputStream in = InstallCore.class.getResourceAsStream("logo.png")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Downloads every file the manifest lists, adds the launcher profile when asked, and records
     * the manifest last, so the version counts as installed only after a whole install.
     */
    static void install(Path minecraft, String manifestUrl, boolean addProfile, Progress progress)
            throws IOException {
        progress.step("Reading the update manifest...", -1);
        Net net = Net.patient();
        byte[] bytes = net.fetch(manifestUrl, 1L << 20, 20_000L);
        Manifest manifest = Manifest.parse(bytes);
        long total = manifest.files.stream().mapToLong(file -> file.size).sum();
        URI base = URI.create(manifestUrl);
        long before = 0;
        for (Manifest.Entry file : manifest.files) {
            Path target = minecraft.resolve(file.path);
            Files.createDirectories(target.getParent());
            // The old copy is replaced only once the new one has passed the size and hash checks.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            String line = "Downloading " + file.path;
            long already = before;
            progress.step(line, percent(already, total));
            net.download(base.resolve(file.url).toString(), part, file.size, "SHA-256",
                    file.sha256, (done, size) -> progress.step(line, percent(already + done, total)));
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            before += file.size;
        }
        if (addProfile) {
            progress.step("Adding BlockNation to the Minecraft Launcher...", -1);
            Path profiles = minecraft.resolve("launcher_profiles.json");
            JsonObject root = Files.isRegularFile(profiles) ? readJson(profiles) : new JsonObject();
            JsonObject profile = child(child(root, "profiles"), PROFILE);
            profile.addProperty("name", PROFILE);
            profile.addProperty("type", "custom");
            profile.addProperty("lastVersionId", VERSION_ID);
            byte[] logo = logo();
            if (logo != null) {
                profile.addProperty("icon", "data:image/png;base64," + Base64.getEncoder().encodeToString(logo));
            }
            writeJson(profiles, root);
        }
        Path record = installedManifest(minecraft);
        Files.createDirectories(record.getParent());
        Files.write(record, bytes);
        progress.step("Installed BlockNation " + manifest.version + ".", 100);
    }

    /**
     * Removes the files the installed manifest lists, versions/versionId, the blocknation folder and
     * the launcher profile that starts versionId. Worlds, servers, settings and other profiles stay.
     */
    static void uninstall(Path minecraft, String versionId, Progress progress) throws IOException {
        progress.step("Removing BlockNation...", -1);
        Path record = installedManifest(minecraft);
        if (Files.isRegularFile(record)) {
            for (Manifest.Entry file : Manifest.parse(Files.readAllBytes(record)).files) {
                Path target = minecraft.resolve(file.path);
                Files.deleteIfExists(target);
                // The folders the install made for it go too, as far up as they are left empty.
                for (Path folder = target.getParent(); folder != null && !folder.equals(minecraft);
                     folder = folder.getParent()) {
                    try {
                        Files.delete(folder);
                    } catch (DirectoryNotEmptyException | NoSuchFileException e) {
                        break;
                    }
                }
            }
        }
        deleteTree(minecraft.resolve("versions").resolve(versionId));
        deleteTree(record.getParent());
        Path profiles = minecraft.resolve("launcher_profiles.json");
        if (Files.isRegularFile(profiles)) {
            progress.step("Removing the launcher profile...", -1);
            JsonObject root = readJson(profiles);
            JsonObject all = root.getAsJsonObject("profiles");
            if (all != null && all.entrySet().removeIf(entry -> {
                JsonElement id = entry.getValue().isJsonObject()
                        ? entry.getValue().getAsJsonObject().get("lastVersionId") : null;
                return id != null && id.isJsonPrimitive() && versionId.equals(id.getAsString());
            })) {
                writeJson(profiles, root);
            }
        }
    }

    private static int percent(long done, long total) {
        return total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
    }

    /** The object under name, added when missing. */
    private static JsonObject child(JsonObject parent, String name) {
        JsonObject child = parent.getAsJsonObject(name);
        if (child == null) {
            child = new JsonObject();
            parent.add(name, child);
        }
        return child;
    }

    private static JsonObject readJson(Path file) throws IOException {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException(file + " is not a JSON object: " + e.getMessage(), e);
        }
    }

    private static void writeJson(Path file, JsonObject root) throws IOException {
        String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest first, so each folder is empty by the time it is deleted.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }
}
