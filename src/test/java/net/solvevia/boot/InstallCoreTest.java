/*
 * Runs InstallCore.install against a local HTTP server that serves stubs/update-server, with a
 * fresh temporary folder as the Minecraft folder for each test. One test makes a download fail its
 * hash check and expects the earlier copy kept and no manifest recorded. The other installs
 * without the profile step and expects launcher_profiles.json never to be created.
 */
package net.solvevia.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallCoreTest {

    /**
     * A file kept under stubs/update-server; the first test swaps the bytes the server sends for
     * this path.
     */
    private static final String JAR = "libraries/net/solvevia/blocknation/1.0.3/blocknation-1.0.3.jar";

    @TempDir
    Path minecraft;

    @Test
    void wrongHashFailsTheInstallAndKeepsTheOldCopy() throws Exception {
        try (Served server = new Served()) {
            // The listed size, other bytes.
            server.replaced.put("/" + JAR, new byte[(int) Files.size(Served.ROOT.resolve(JAR))]);
            Path jar = minecraft.resolve(JAR);
            Files.createDirectories(jar.getParent());
            Files.write(jar, "old".getBytes());
            // install downloads into a .part file and moves it over the target only after the
            // checks, so the throw comes before the old copy is touched.
            assertThrows(IOException.class,
                    () -> InstallCore.install(minecraft, server.url("/manifest.json"), true, (line, percent) -> { }));
            assertArrayEquals("old".getBytes(), Files.readAllBytes(jar));
            // The manifest is written after every file, so a failed install leaves no record of
            // being installed.
            assertFalse(Files.exists(minecraft.resolve("blocknation/manifest.json")));
        }
    }

    @Test
    void installWithoutProfileLeavesTheLauncherAlone() throws Exception {
        try (Served server = new Served()) {
            // With addProfile false the profile block is skipped, so the launcher file is neither
            // read nor written.
            InstallCore.install(minecraft, server.url("/manifest.json"), false, (line, percent) -> { });
            assertTrue(Files.exists(minecraft.resolve("blocknation/manifest.json")));
            assertFalse(Files.exists(minecraft.resolve("launcher_profiles.json")));
        }
    }
}
