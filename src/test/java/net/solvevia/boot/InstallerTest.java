/*
 * Drives Installer.run end to end against a local Served server and a temporary Minecraft folder.
 * The command line installs and then uninstalls, and the test checks both the installed files and
 * the user data and profiles that must survive. Bad arguments give exit code 2. With no action the
 * Swing window opens and its install action is fired directly from the content pane's action map.
 * The window test needs a display and polls in real time through waitFor, reading components on
 * the event thread.
 */
package net.solvevia.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class InstallerTest {

    /**
     * The first entry of the served manifest; install must copy it byte for byte.
     */
    private static final String VERSION = "versions/BlockNation-1.21.11/BlockNation-1.21.11.json";

    @TempDir
    Path minecraft;

    @Test
    void commandLineInstallsAndUninstalls() throws Exception {
        Path profiles = minecraft.resolve("launcher_profiles.json");
        // An unrelated profile and a top-level field, both of which must survive install and
        // uninstall.
        Files.writeString(profiles, "{\"profiles\": {\"Vanilla\": {\"type\": \"latest-release\"}}, \"version\": 3}");
        // A world and an options file stand for user data that uninstall has to leave alone.
        Files.createDirectories(minecraft.resolve("saves/World"));
        Files.writeString(minecraft.resolve("options.txt"), "fov:0.5");
        try (Served server = new Served()) {
            // The shared options, spliced in after the action in each call to run.
            String[] where = {"--dir", minecraft.toString(), "--manifest", server.url("/manifest.json")};

            assertEquals(0, Installer.run(new String[]{"--install", where[0], where[1], where[2], where[3]}));
            assertArrayEquals(Files.readAllBytes(Served.ROOT.resolve(VERSION)), Files.readAllBytes(minecraft.resolve(VERSION)));
            assertArrayEquals(Files.readAllBytes(Served.ROOT.resolve("manifest.json")),
                    Files.readAllBytes(minecraft.resolve("blocknation/manifest.json")));
            JsonObject root = JsonParser.parseString(Files.readString(profiles)).getAsJsonObject();
            JsonObject profile = root.getAsJsonObject("profiles").getAsJsonObject("BlockNation");
            assertEquals("custom", profile.get("type").getAsString());
            assertEquals("BlockNation-1.21.11", profile.get("lastVersionId").getAsString());
            assertTrue(profile.get("icon").getAsString().startsWith("data:image/png;base64,"));
            // install edits the JSON it read and adds the new profile into the existing profiles
            // object, so Vanilla is kept.
            assertTrue(root.getAsJsonObject("profiles").has("Vanilla"));

            assertEquals(0, Installer.run(new String[]{"--uninstall", where[0], where[1]}));
            assertFalse(Files.exists(minecraft.resolve("versions/BlockNation-1.21.11")));
            // uninstall deletes each listed file and then its parent folders while they are empty,
            // up to the Minecraft folder; libraries held only installed files here, so it goes
            // entirely.
            assertFalse(Files.exists(minecraft.resolve("libraries")));
            assertFalse(Files.exists(minecraft.resolve("blocknation")));
            root = JsonParser.parseString(Files.readString(profiles)).getAsJsonObject();
            // Only profiles whose lastVersionId equals the version ID are removed.
            assertEquals("[Vanilla]", root.getAsJsonObject("profiles").keySet().toString());
            // writeJson rewrites the whole root, so other top-level fields must come through
            // unchanged.
            assertEquals(3, root.get("version").getAsInt());
            assertTrue(Files.isDirectory(minecraft.resolve("saves/World")));
            assertEquals("fov:0.5", Files.readString(minecraft.resolve("options.txt")));

            // The server answers 404 for this path, so install throws and run turns the exception
            // into exit code 1.
            assertEquals(1, Installer.run(new String[]{"--install", where[0], where[1], where[2], server.url("/gone.json")}));
        }
    }

    @Test
    void helpAndUnknownArguments() {
        assertEquals(0, Installer.run(new String[]{"--help"}));
        // A trailing --dir has no value: i + 1 is not less than the length, so it falls through to
        // the unknown-argument branch.
        assertEquals(2, Installer.run(new String[]{"--dir"}));
        assertEquals(2, Installer.run(new String[]{"--bogus"}));
    }

    @Test
    void windowInstallsOnEnterAndFinishesWhenClosed() throws Exception {
        // Skipped, not failed, where no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display: run under xvfb-run");
        try (Served server = new Served()) {
            // -1 means run opened the window and returned without waiting for it.
            assertEquals(-1, Installer.run(new String[]{"--dir", minecraft.toString(), "--manifest", server.url("/manifest.json")}));
            // The frame appears asynchronously, so it is polled for by its title.
            JFrame frame = waitFor(() -> {
                for (Frame open : Frame.getFrames()) {
                    if (open.isShowing() && open.getTitle().equals("BlockNation Installer")) {
                        return (JFrame) open;
                    }
                }
                return null;
            });
            try {
                // Closed by the system while the install runs: the install still finishes.
                SwingUtilities.invokeAndWait(() -> {
                    ((JComponent) frame.getContentPane()).getActionMap().get("install").actionPerformed(null);
                    // Sent in the same event-thread task, right after the install action, so the
                    // close is dispatched before the install can finish.
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                });
                // The check yields null instead of false, because waitFor keeps polling only while
                // it gets null.
                waitFor(() -> Files.exists(minecraft.resolve("blocknation/manifest.json"))
                        && showsLabel(frame.getContentPane(), "You're all set") ? true : null);
            } finally {
                // Disposed in finally, so a timed-out wait still closes the window.
                SwingUtilities.invokeAndWait(frame::dispose);
            }
        }
    }

    /**
     * Swing components are read on the event thread; the one-element array carries the result out
     * of the lambda.
     */
    private static boolean showsLabel(Container container, String text) throws Exception {
        boolean[] found = {false};
        SwingUtilities.invokeAndWait(() -> found[0] = contains(container, text));
        return found[0];
    }

    private static boolean contains(Container container, String text) {
        for (Component child : container.getComponents()) {
            // A match is a JLabel with exactly this text; every nested container is searched in
            // turn.
            if (child instanceof JLabel && text.equals(((JLabel) child).getText())
                    || child instanceof Container && contains((Container) child, text)) {
                return true;
            }
        }
        return false;
    }

    /** Polls for up to 20 seconds until the check gives something other than null. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        // 200 tries 100 ms apart give the 20-second limit.
        for (int i = 0; i < 200; i++) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
