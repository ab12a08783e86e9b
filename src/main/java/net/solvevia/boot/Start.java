package net.solvevia.boot;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Entry point of the jar.
 *
 * <p>The installer proper is loaded by name, next to this class, only when the
 * Java that opened the jar can run it. When it cannot, this class goes looking
 * for a newer Java itself and starts the installer on it, and only tells the
 * person how to install one when none of those starts.</p>
 *
 * <p>The search runs twice: first a quick one over the usual places, then a
 * deeper one that also scans whole program directories, the registry and more
 * launcher folders.</p>
 */
public final class Start {

    static final int NEEDED = 17;
    private static final String INSTALLER = "net.solvevia.boot.Installer";
    static final String JAVA_PAGE = "https://installer-site.example/client#java";

    /**
     * Lowercased with Locale.ROOT so the "win" and "mac" matches do not depend on the default
     * locale.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    static final boolean WINDOWS = OS.contains("win");
    static final boolean MAC = OS.contains("mac");

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        String specification = System.getProperty("java.specification.version", "");
        // "1.8" reads as 8 and "17" as 17. An empty property reads as 0, which leads to the search
        // below.
        int running = major(specification);
        if (running >= NEEDED) {
            // The installer is reached only by name, so an older Java that cannot run it can still
            // load and run this class.
            handOver(args);
            return;
        }

        File jar = ownJar();
        List<Java> tried = new ArrayList<Java>();
        Set<File> seen = new HashSet<File>();
        if (jar != null) {
            // The quick search runs first, then the deep one.
            for (boolean deep : new boolean[]{false, true}) {
                for (Java java : javas(deep)) {
                    // A home already seen in the quick search is not started again in the deep
                    // one.
                    if (!seen.add(java.home)) {
                        continue;
                    }
                    // Returns true, or does not return at all when it exits with a command-line
                    // action's code.
                    if (startOn(java, jar, args)) {
                        return;
                    }
                    tried.add(java);
                }
            }
        }
        // Reached when this jar's location is unknown or no Java found could start the installer.
        tooOld(running, tried);
    }

    /**
     * Calls the installer's main by name and rethrows whatever it threw.
     */
    private static void handOver(String[] args) throws Exception {
        try {
            Class.forName(INSTALLER)
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwrapped so the caller sees the installer's own exception rather than the
            // reflection wrapper.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /**
     * Runs the installer on another Java. A command-line action is waited for and
     * this process exits with its code; the window counts as started when it is
     * still running after a few seconds or ended with code 0.
     */
    private static boolean startOn(Java java, File jar, String[] args) {
        List<String> tail = Arrays.asList(args);
        // Any of these arguments means a command-line action; without them the installer opens its
        // window.
        boolean window = !tail.contains("--install") && !tail.contains("--uninstall")
                && !tail.contains("--help") && !tail.contains("-h");

        List<String> command = new ArrayList<String>();
        command.add(java.launcher(window).getPath());
        command.add("-cp");
        command.add(jar.getPath());
        command.add(INSTALLER);
        command.addAll(tail);

        ProcessBuilder builder = new ProcessBuilder(command);
        if (window && System.console() == null) {
            // No terminal to share: send the child's streams nowhere.
            File nul = new File(WINDOWS ? "NUL" : "/dev/null");
            // The child's streams are otherwise pipes that nothing here reads, and a child writing
            // into a full pipe would block.
            builder.redirectInput(nul).redirectOutput(nul).redirectError(nul);
        } else {
            builder.inheritIO();
        }

        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            return false;
        }
        try {
            if (!window) {
                // The command-line action's exit code becomes this process's exit code.
                System.exit(process.waitFor());
            }
            // Still running after a few seconds means the window came up.
            return !process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() == 0;
        } catch (InterruptedException e) {
            // An interrupt counts as started, so no further Java is launched.
            return true;
        }
    }

    /** One Java found on this computer, and whether it came with a game launcher. */
    static final class Java {
        final File home;
        final int major;
        final boolean forGame;

        Java(File home, int major, boolean forGame) {
            this.home = home;
            this.major = major;
            this.forGame = forGame;
        }

        File launcher(boolean window) {
            File bin = new File(home, "bin");
            if (!WINDOWS) {
                return new File(bin, "java");
            }
            // javaw.exe opens no console window.
            File javaw = new File(bin, "javaw.exe");
            // Falls back to java.exe when there is no javaw.exe.
            return window && javaw.isFile() ? javaw : new File(bin, "java.exe");
        }

        @Override
        public String toString() {
            return "Java " + major + " at " + home;
        }
    }

    private static final String[] VENDORS = {
        "Eclipse Adoptium", "AdoptOpenJDK", "Eclipse Foundation", "Java",
        "Microsoft", "Zulu", "Azul", "BellSoft", "Amazon Corretto",
        "Semeru", "IBM", "OpenJDK", "ojdkbuild", "RedHat", "Red Hat",
        "SapMachine", "GraalVM", "Oracle"
    };

    /**
     * Every Java 17 or newer found on this computer, each as its home directory.
     * Javas that are not game-launcher runtimes come first; within each group the
     * newest major version comes first.
     *
     * @param deep whether to also scan whole program directories, the registry
     *             and more launcher folders
     */
    static List<Java> javas(boolean deep) {
        // Keyed by canonical home, in discovery order; the value tells whether the home counts as
        // a game-launcher runtime.
        Map<File, Boolean> found = new LinkedHashMap<File, Boolean>();

        String home = System.getProperty("user.home", ".");
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) {
            // Depth 0 checks only the directory itself.
            under(new File(javaHome), 0, found, false);
        }
        onPath(found);

        if (WINDOWS) {
            // The program directories, each once even when variables repeat it.
            Set<String> roots = new LinkedHashSet<String>();
            for (String variable : new String[]{"ProgramW6432", "ProgramFiles", "ProgramFiles(x86)"}) {
                String value = System.getenv(variable);
                if (value != null && !value.isEmpty()) {
                    // Lowercased because Windows paths ignore case, so the same directory from two
                    // variables counts once.
                    roots.add(value.toLowerCase(Locale.ROOT));
                }
            }
            for (String root : roots) {
                if (deep) {
                    // Depth 2 reaches root, then vendor, then home.
                    under(new File(root), 2, found, false);
                } else {
                    for (String vendor : VENDORS) {
                        under(new File(root, vendor), 2, found, false);
                    }
                }
            }
            if (deep) {
                under(file(System.getenv("LOCALAPPDATA"), "Programs"), 2, found, false);
                registry(found);
            }
            // Runtimes the Minecraft launcher downloaded.
            under(file(System.getenv("APPDATA"), ".minecraft", "runtime"), 3, found, true);
            // The Microsoft Store edition keeps its runtime under LocalCache with
            // the same layout, inside the package directory.
            under(file(System.getenv("LOCALAPPDATA"), "Packages",
                       "Microsoft.4297127D64EC6_8wekyb3d8bbwe",
                       "LocalCache", "Local", "runtime"), 3, found, true);
            under(file(System.getenv("ProgramFiles(x86)"), "Minecraft Launcher", "runtime"), 3, found, true);
            // TLauncher downloads the same kind of runtime under a different name.
            under(file(System.getenv("APPDATA"), ".tlauncher", "starter", "jre_default"), 1, found, true);
            if (deep) {
                under(file(System.getenv("APPDATA"), ".tlauncher"), 3, found, true);
            }
        } else if (MAC) {
            under(new File("/Library/Java/JavaVirtualMachines"), 3, found, false);
            under(new File(home, "Library/Java/JavaVirtualMachines"), 3, found, false);
            // A macOS runtime home is <runtime>/<platform>/<flavor>/jre.bundle/Contents/Home,
            // six levels below the runtime root.
            under(new File(home, "Library/Application Support/minecraft/runtime"), 6, found, true);
        } else {
            under(new File("/usr/lib/jvm"), 1, found, false);
            under(new File("/usr/java"), 1, found, false);
            under(new File(home, ".minecraft/runtime"), 3, found, true);
            if (deep) {
                under(new File("/opt"), 2, found, false);
                under(new File(home, ".tlauncher"), 3, found, true);
            }
        }

        // Per-user JDK folders in the home directory.
        under(new File(home, ".jdks"), 1, found, false);
        under(new File(home, ".sdkman/candidates/java"), 1, found, false);

        List<Java> sorted = new ArrayList<Java>();
        for (Map.Entry<File, Boolean> candidate : found.entrySet()) {
            // This may run java -version, waiting up to 10 seconds for each home.
            int major = versionOf(candidate.getKey());
            if (major >= NEEDED) {
                sorted.add(new Java(candidate.getKey(), major, candidate.getValue()));
            }
        }
        // Collections.sort is stable, so homes that compare equal keep their discovery order.
        Collections.sort(sorted, new Comparator<Java>() {
            public int compare(Java a, Java b) {
                if (a.forGame != b.forGame) {
                    return a.forGame ? 1 : -1;
                }
                // Newest first. The subtraction cannot overflow, because major reads at most four
                // digits.
                return b.major - a.major;
            }
        });
        return sorted;
    }

    /**
     * Depth is how many levels below directory to search. The search stops at the first directory
     * holding bin/java, so nothing inside a home is searched.
     */
    private static void under(File directory, int depth, Map<File, Boolean> found, boolean forGame) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File executable = new File(directory, WINDOWS ? "bin/java.exe" : "bin/java");
        if (executable.isFile()) {
            // Seen more than once: it counts as a game runtime only if every sighting was one.
            File key = canonical(directory);
            Boolean previous = found.get(key);
            // Example: a home seen first as a game runtime and then from JAVA_HOME ends as false.
            found.put(key, previous != null ? previous && forGame : forGame);
            return;
        }
        if (depth <= 0) {
            return;
        }
        File[] children = directory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (children == null) {
            return;
        }
        // listFiles gives no fixed order; sorting makes discovery order repeatable.
        Arrays.sort(children);
        for (File child : children) {
            under(child, depth - 1, found, forGame);
        }
    }

    private static void onPath(Map<File, Boolean> found) {
        String path = System.getenv("PATH");
        if (path == null) {
            return;
        }
        for (String element : path.split(File.pathSeparator)) {
            // Quotes are removed because a Windows PATH entry may be quoted.
            File binary = new File(element.replace("\"", ""), WINDOWS ? "java.exe" : "java");
            if (!binary.isFile()) {
                continue;
            }
            // The entry may be a link; the home is the directory above the real bin.
            try {
                // Resolving the real path turns a link such as /usr/bin/java into the bin
                // directory of the actual home.
                File home = binary.toPath().toRealPath().toFile().getParentFile();
                if (home != null) {
                    under(home.getParentFile(), 0, found, false);
                }
            } catch (IOException | RuntimeException ignored) {
                // A PATH entry can be anything, including a path that no longer exists.
            }
        }
    }

    private static void registry(Map<File, Boolean> found) {
        File reg = file(System.getenv("SystemRoot"), "System32", "reg.exe");
        String executable = reg != null ? reg.getPath() : "reg.exe";
        for (String hive : new String[]{"HKLM", "HKCU"}) {
            for (String vendor : new String[]{
                    "JavaSoft", "Eclipse Adoptium", "Eclipse Foundation", "Microsoft\\JDK",
                    "Azul Systems", "BellSoft", "Amazon Corretto"}) {
                // /s lists subkeys recursively, and /reg:64 reads the 64-bit view. A missing key
                // prints no REG_SZ line and adds nothing.
                for (String line : output(10, executable, "query", hive + "\\SOFTWARE\\" + vendor, "/s", "/reg:64")) {
                    int marker = line.indexOf("REG_SZ");
                    if (marker < 0) {
                        continue;
                    }
                    String value = line.substring(marker + "REG_SZ".length()).trim();
                    // Only values that begin with a drive letter, such as C:\..., are taken as
                    // homes.
                    if (value.length() > 2 && value.charAt(1) == ':') {
                        under(new File(value), 0, found, false);
                    }
                }
            }
        }
    }

    /** The major version of the Java at this home: from its release file, else from java -version. */
    static int versionOf(File java) {
        try {
            // ISO_8859_1 decodes any byte, so an odd release file cannot fail with a charset
            // error.
            for (String line : Files.readAllLines(new File(java, "release").toPath(), StandardCharsets.ISO_8859_1)) {
                if (line.startsWith("JAVA_VERSION=")) {
                    // JAVA_VERSION="17.0.10" reads as 17.
                    return major(line.substring("JAVA_VERSION=".length()).replace("\"", ""));
                }
            }
        } catch (IOException ignored) {
            // no release file; ask java
        }
        String executable = new File(java, WINDOWS ? "bin/java.exe" : "bin/java").getPath();
        // java -version writes to the error stream, which output merges. A line like openjdk
        // version "21.0.2" reads as 21.
        for (String line : output(10, executable, "-version")) {
            int open = line.indexOf('"');
            int close = line.indexOf('"', open + 1);
            if (line.contains(" version ") && open >= 0 && close > open) {
                return major(line.substring(open + 1, close));
            }
        }
        // 0 is below NEEDED, so this home is dropped.
        return 0;
    }

    /**
     * 1.8.0_402 reads as 8, 17.0.10 as 17. Only the leading digits count, at
     * most four of them; no digits reads as 0.
     */
    static int major(String version) {
        String text = version.trim();
        // "1.8.0_402" becomes "8.0_402", which reads as 8.
        if (text.startsWith("1.")) {
            text = text.substring(2);
        }
        int number = 0;
        // With four digits at most, the number is at most 9999 and cannot overflow.
        for (int i = 0; i < text.length() && i < 4 && Character.isDigit(text.charAt(i)); i++) {
            number = number * 10 + (text.charAt(i) - '0');
        }
        return number;
    }

    /** The lines a program prints, output and errors together, waiting at most the given seconds. */
    private static List<String> output(int seconds, String... command) {
        // Synchronized because the reader thread adds lines while this thread copies them.
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            final Process process = builder.start();
            // Closing the child's input gives it end of input at once if it reads from it.
            process.getOutputStream().close();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(
                            process.getInputStream(), Charset.defaultCharset()))) {
                        String line;
                        // At most 2000 lines are kept.
                        while ((line = in.readLine()) != null && lines.size() < 2000) {
                            lines.add(line);
                        }
                    } catch (IOException ignored) {
                        // a broken pipe is the same as a missing line
                    }
                }
            }, "BlockNation Start output");
            // A daemon, so a stuck reader cannot keep this JVM alive.
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroy();
            }
            // Waits at most one second for the reader to finish.
            reader.join(1000);
        } catch (IOException | InterruptedException | RuntimeException ignored) {
            // whatever was read so far is the answer
        }
        // Copied under the list's lock so the copy does not race the reader.
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    /** The jar or directory this class was loaded from, or null when that cannot be told. */
    private static File ownJar() {
        URL where;
        try {
            where = Start.class.getProtectionDomain().getCodeSource().getLocation();
        } catch (RuntimeException e) {
            return null;
        }
        try {
            // toURI undoes escapes such as %20; the fallback decodes the path of a URL that is not
            // a valid URI.
            return new File(where.toURI());
        } catch (Exception e) {
            try {
                return new File(URLDecoder.decode(where.getPath(), "UTF-8"));
            } catch (Exception broken) {
                return null;
            }
        }
    }

    /**
     * Returns null when the variable is unset or empty, which under() skips.
     */
    private static File file(String root, String... parts) {
        if (root == null || root.isEmpty()) {
            return null;
        }
        File built = new File(root);
        for (String part : parts) {
            built = new File(built, part);
        }
        return built;
    }

    /**
     * Canonical form resolves links and "..", so one home reached by two paths is one key.
     */
    private static File canonical(File directory) {
        try {
            return directory.getCanonicalFile();
        } catch (IOException e) {
            return directory.getAbsoluteFile();
        }
    }

    static String tooOldText(int running, List<Java> tried) {
        StringBuilder text = new StringBuilder();
        text.append("The BlockNation installer needs Java ").append(NEEDED).append(" or newer.\n");
        text.append("This computer opened it with an older one, Java ")
                .append(running > 0 ? String.valueOf(running) : "?").append(":\n");
        text.append(System.getProperty("java.home", "?")).append("\n\n");
        if (tried.isEmpty()) {
            text.append("No newer Java was found on this computer.\n");
        } else {
            text.append("A newer Java was found, but it would not start:\n");
            for (Java java : tried) {
                text.append(java.home).append('\n');
            }
        }
        text.append("Get Java 21 (free), install it, then open the installer again.");
        return text.toString();
    }

    private static void tooOld(int running, List<Java> tried) {
        String message = tooOldText(running, tried);
        // With no display, the message goes to standard error and the process exits with 1.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message + "\nJava 21: " + JAVA_PAGE);
            System.exit(1);
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // cosmetic
        }
        Object[] buttons = {"Get Java 21", "Close"};
        // Index 0 is "Get Java 21"; Close and closing the dialog return other values.
        if (JOptionPane.showOptionDialog(null, message, "BlockNation Installer",
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                buttons, buttons[0]) == 0) {
            try {
                Desktop.getDesktop().browse(new URI(JAVA_PAGE));
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null,
                        "Open this page in your browser:\n" + JAVA_PAGE,
                        "BlockNation Installer", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        // Exits with 1 whichever button was chosen.
        System.exit(1);
    }
}
