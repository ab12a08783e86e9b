/*
 * Checks Start's Java discovery with fake Java homes built in a temporary folder. It covers
 * reading a major version from a release file or else from running bin/java, the order Start.javas
 * returns, and the text shown when the running Java is too old.
 */
package net.solvevia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path tmp;

    /** A fake Java home: bin/java, and a release file when a version is given. */
    private Path home(String relative, String version) throws Exception {
        // Only what version lookup touches is made; bin/java stays empty unless a test writes a
        // script into it.
        Path home = tmp.resolve(relative);
        Files.createDirectories(home.resolve("bin"));
        Files.createFile(home.resolve("bin/java"));
        if (version != null) {
            Files.write(home.resolve("release"), ("JAVA_VERSION=\"" + version + "\"\n").getBytes());
        }
        return home;
    }

    @Test
    void readsVersions() throws Exception {
        assertEquals(17, Start.versionOf(home("release", "17.0.10").toFile()));
        // There is no release file, so versionOf has to run bin/java; the script prints its
        // version line to standard error, where java -version writes it.
        Path asked = home("asked", null);
        Files.write(asked.resolve("bin/java"),
                "#!/bin/sh\necho 'openjdk version \"21.0.2\" 2024-01-16' >&2\n".getBytes());
        // The script needs the execute bit and a POSIX shell to run.
        assertTrue(asked.resolve("bin/java").toFile().setExecutable(true));
        assertEquals(21, Start.versionOf(asked.toFile()));
        // Old 1.x strings take the number after the 1, so 1.8.0_402 gives 8.
        assertEquals(8, Start.major("1.8.0_402"));
    }

    @Test
    void searchPutsGameRuntimesLastAndNewestFirst() throws Exception {
        Path game = home(".minecraft/runtime/java-runtime-delta/linux/java-runtime-delta", "21.0.3");
        Path seventeen = home(".jdks/a", "17.0.1");
        Path twentyOne = home(".jdks/b", "21.0.1");
        // A Java 11 home is made but left out of the expected list, so the search must skip it.
        home(".jdks/old", "11.0.2");
        String before = System.getProperty("user.home");
        // javas looks under user.home, so it is pointed at tmp for the search and restored in
        // finally.
        System.setProperty("user.home", tmp.toString());
        List<File> found = new ArrayList<>();
        try {
            for (Start.Java java : Start.javas(false)) {
                // The machine's own Javas are found too; only the fake ones are compared.
                if (java.home.toPath().startsWith(tmp.toRealPath())) {
                    found.add(java.home);
                }
            }
        } finally {
            System.setProperty("user.home", before);
        }
        List<File> expected = new ArrayList<>();
        // The expected order is Java 21, then Java 17, then the game runtime last even though it
        // is also Java 21.
        for (Path path : new Path[]{twentyOne, seventeen, game}) {
            expected.add(path.toRealPath().toFile());
        }
        assertEquals(expected, found);
    }

    @Test
    void tooOldTextNamesWhatWasTried() throws Exception {
        // With nothing tried, the text says that no newer Java was found.
        assertTrue(Start.tooOldText(8, Collections.emptyList()).contains("No newer Java was found"));
        // A home that the text must list among those that would not start.
        Start.Java tried = new Start.Java(home("broken", "21").toFile(), 21, false);
        String text = Start.tooOldText(8, Collections.singletonList(tried));
        assertTrue(text.contains("would not start:\n" + tried.home + "\n"), text);
        assertTrue(text.contains("Java 8:"), text);
    }
}
