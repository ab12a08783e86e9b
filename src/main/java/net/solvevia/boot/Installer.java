package net.solvevia.boot;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The installer proper, which Start hands over to by name: the window, or a
 * command-line action whose exit code ends the process.
 */
public final class Installer {

    /** The project's update server; --manifest points the installer at another one. */
    static final String MANIFEST_URL = "https://craftportal.example/client/manifest.json";

    private static final String USAGE = String.join("\n",
            "Usage: java -jar blocknation-installer.jar [--install | --uninstall | --help] [--dir FOLDER] [--manifest URL]",
            "  (no action)     opens the installer window",
            "  --install       installs BlockNation into the Minecraft folder and adds the launcher profile",
            "  --uninstall     removes BlockNation and its profile; worlds, servers and settings stay",
            "  --help, -h      prints this text",
            "  --dir FOLDER    the Minecraft folder (default " + InstallCore.defaultMinecraftDir() + ")",
            "  --manifest URL  the update manifest's address (default " + MANIFEST_URL + ")");

    private Installer() {
    }

    public static void main(String[] args) {
        int code = run(args);
        // -1 means the window is open, and it keeps the process alive on its own.
        if (code >= 0) {
            System.exit(code);
        }
    }

    /** The exit code of a command-line action, or -1 once the window is opened. */
    static int run(String[] args) {
        String action = null;
        Path dir = null;
        String manifestUrl = MANIFEST_URL;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--install") || arg.equals("--uninstall") || arg.equals("--help") || arg.equals("-h")) {
                action = arg;
            } else if (arg.equals("--dir") && i + 1 < args.length) {
                dir = Paths.get(args[++i]);
            } else if (arg.equals("--manifest") && i + 1 < args.length) {
                manifestUrl = args[++i];
            } else {
                System.err.println("Unknown argument: " + arg + "\n" + USAGE);
                return 2;
            }
        }
        if (action == null) {
            InstallerWindow.open(manifestUrl, dir);
            return -1;
        }
        if (action.equals("--help") || action.equals("-h")) {
            System.out.println(USAGE);
            return 0;
        }
        Path minecraft = dir != null ? dir : InstallCore.defaultMinecraftDir();
        // Downloads report many times with the same line; each line is printed once.
        String[] last = {null};
        InstallCore.Progress progress = (line, percent) -> {
            if (!line.equals(last[0])) {
                System.out.println(last[0] = line);
            }
        };
        try {
            if (action.equals("--install")) {
                InstallCore.install(minecraft, manifestUrl, true, progress);
            } else {
                InstallCore.uninstall(minecraft, InstallCore.VERSION_ID, progress);
            }
            return 0;
        } catch (Exception e) {
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            return 1;
        }
    }
}
