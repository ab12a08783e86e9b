/*
 * Checks Manifest.parse on the stub manifest and on broken input. Also checks Net.download against
 * a local server, where a wrong hash or a wrong size must throw and leave no file at the target.
 */
package net.solvevia.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetTest {

    /**
     * The SHA-256 of the three bytes "abc" served below; the first download swaps letters in it to
     * get a digest that cannot match.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @TempDir
    Path tmp;

    @Test
    void parsesManifestsAndRefusesBrokenOnes() throws Exception {
        Manifest manifest = Manifest.parse(Files.readAllBytes(Served.ROOT.resolve("manifest.json")));
        assertEquals("1.0.3", manifest.version);
        Manifest.Entry first = manifest.files.get(0);
        assertEquals("versions/BlockNation-1.21.11/BlockNation-1.21.11.json", first.path);
        // The entry's url names a file under stubs/update-server whose real size must equal the
        // listed one.
        assertEquals(Files.size(Served.ROOT.resolve(first.url)), first.size);
        assertEquals(64, first.sha256.length());
        // Truncated JSON is wrapped by parse as an IOException.
        assertThrows(IOException.class, () -> Manifest.parse("{\"version\": ".getBytes()));
        // Well-formed JSON without a version is refused as well.
        assertThrows(IOException.class, () -> Manifest.parse("{\"files\": []}".getBytes()));
    }

    @Test
    void downloadKeepsOnlyAFileWhoseSizeAndHashMatch() throws Exception {
        try (Served server = new Served()) {
            server.replaced.put("/abc", "abc".getBytes());
            String url = server.url("/abc");
            Path into = tmp.resolve("abc");
            Net net = Net.patient();
            assertThrows(IOException.class, () -> net.download(url, into, 3, "SHA-256", ABC_SHA256.replace('a', 'b'), null));
            assertFalse(Files.exists(into));
            // The digest is right, but the listed size of 4 for 3 bytes still fails the download.
            assertThrows(IOException.class, () -> net.download(url, into, 4, "SHA-256", ABC_SHA256, null));
            assertFalse(Files.exists(into));
            net.download(url, into, 3, "SHA-256", ABC_SHA256, null);
            assertArrayEquals("abc".getBytes(), Files.readAllBytes(into));
        }
    }
}
