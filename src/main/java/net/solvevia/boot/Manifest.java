package net.solvevia.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The update manifest: the BlockNation version and the files it is made of.
 *
 * <p>The same bytes are served by the update server and kept in the Minecraft
 * folder as blocknation/manifest.json once an install is whole.</p>
 */
final class Manifest {

    /** One file: where it goes below the Minecraft folder, where it comes from, its size and SHA-256. */
    static final class Entry {
        String path;
        /** May be relative to the manifest's own address. */
        String url;
        long size;
        String sha256;
    }

    String version;
    List<Entry> files = new ArrayList<>();

    /** Reads UTF-8 JSON; malformed JSON or a missing version fails. */
    static Manifest parse(byte[] json) throws IOException {
        final Manifest manifest;
        try {
            manifest = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), Manifest.class);
        } catch (JsonParseException e) {
            throw new IOException("the manifest is not valid JSON: " + e.getMessage(), e);
        }
        if (manifest == null || manifest.version == null || manifest.version.isEmpty()) {
            throw new IOException("the manifest names no version");
        }
        if (manifest.files == null) {
            manifest.files = new ArrayList<>();
        }
        return manifest;
    }
}
