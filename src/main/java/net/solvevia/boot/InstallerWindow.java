/*
 * Builds and runs a borderless Swing installer window. A static entry point sets rendering and
 * look-and-feel options, then constructs the window on the event dispatch thread, where content()
 * lays out custom-painted components at fixed pixel positions. The typed folder is validated on
 * every edit by checkDir, which reads the version installed there and calls refresh to reword the
 * heading, the main button and the version card. A daemon thread fetches the latest version from
 * the manifest URL, and a worker thread runs the install or uninstall while its progress callbacks
 * are posted back to the event thread. The busy and done flags, shared between those paths, gate
 * clicks and decide what refresh shows.
 */
package net.solvevia.boot;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The standalone installer window.
 *
 * <p>Undecorated, with every part drawn with {@link Graphics2D}: the art on the
 * left, the folder, version and install controls on the right, and its own
 * minimize and close buttons.</p>
 */
final class InstallerWindow {

    /**
     * Shared palette. LINE is white at alpha 30 of 255, so it reads as a faint hairline over the
     * dark background; the colours without private are also reachable from the painting helpers
     * below.
     */
    static final Color BG = new Color(0x080B12);
    static final Color FIELD = new Color(0x111723);
    static final Color LINE = new Color(255, 255, 255, 30);
    static final Color TEXT = new Color(0xF2F4F8);
    static final Color MUTED = new Color(0x9AA3B2);
    static final Color DIM = new Color(0x5F6878);
    static final Color ORANGE = new Color(0xFF8A1F);
    static final Color RED = new Color(0xE5322D);
    static final Color AMBER = new Color(0xFFB347);
    static final Color GREEN = new Color(0x57D36B);
    static final Color ERROR = new Color(0xFF6B5E);

    /**
     * Fixed layout in pixels: the window is W by H, the art column takes the left ART pixels, and
     * PAD insets the right column, so its left edge is ART + PAD = 370 and its width is W - ART -
     * 2 * PAD = 410.
     */
    private static final int W = 820, H = 500, ART = 330, PAD = 40;

    private final String manifestUrl;
    private final Path startDir;

    private JFrame frame;
    private Font display, body;
    private BufferedImage hero, emblem;

    private JLabel heading;
    private JTextField dir;
    private FieldBox field;
    private JLabel dirProblem;
    private Toggle profile;
    private ActionButton install;
    private Link uninstall;
    private Bar bar;
    private JLabel status;
    private VersionCard versions;

    /**
     * Written by the fetch thread and read on the event thread, hence volatile. latest stays null
     * until a fetch succeeds, and latestFailed lets the version card say Offline instead of
     * Checking.
     */
    private volatile String latest;
    private volatile boolean latestFailed;
    /**
     * Version read from the chosen folder by checkDir; null when the folder is invalid or holds no
     * readable installed manifest.
     */
    private String installed;
    /**
     * busy is true from the start of run until its worker reports back, and done only after a
     * successful install. checkDir clears done, so any folder edit drops the finished look.
     */
    private boolean busy, done;
    /**
     * Time in milliseconds of the first Uninstall click. Zero means not armed, and any value older
     * than four seconds counts as disarmed.
     */
    private long uninstallArmedAt;

    private InstallerWindow(String manifestUrl, Path startDir) {
        this.manifestUrl = manifestUrl;
        this.startDir = startDir;
    }

    /**
     * Entry point that may be called from any thread, since the window itself is built later on
     * the event dispatch thread.
     */
    static void open(String manifestUrl, Path startDir) {
        System.setProperty("awt.useSystemAAFontSettings", "on");
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception ignored) { /* the defaults are acceptable */ }
        SwingUtilities.invokeLater(() -> new InstallerWindow(manifestUrl, startDir).build());
    }

    /**
     * Runs on the event dispatch thread. content() must come first because it loads the emblem and
     * creates every component that checkDir, refresh and the icon code touch; checkDir and
     * fetchLatest then run before the frame is shown, so the first paint already reflects the
     * folder and the fetch is under way.
     */
    private void build() {
        Root root = content();

        // Without the emblem resource, fall back to the logo InstallCore carries.
        BufferedImage mark = emblem;
        if (mark == null) {
            try {
                byte[] png = InstallCore.logo();
                if (png != null) mark = ImageIO.read(new ByteArrayInputStream(png));
            } catch (Exception ignored) { /* the default icon is acceptable */ }
        }

        frame = new JFrame("BlockNation Installer");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setUndecorated(true);
        // With neither image available the frame keeps the default icon; otherwise the full image
        // and 32 and 16 pixel copies are offered so the system can pick a size.
        if (mark != null) {
            List<Image> sizes = new ArrayList<>();
            sizes.add(mark);
            sizes.add(mark.getScaledInstance(32, 32, Image.SCALE_SMOOTH));
            sizes.add(mark.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            frame.setIconImages(sizes);
        }
        frame.setContentPane(root);
        // Sizes the frame to the root panel's preferred W by H before centring it on screen.
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        // Validates the starting folder once, which also fills installed and sets the heading and
        // button text before the window appears.
        checkDir();
        fetchLatest();
        frame.setVisible(true);
        // Focus starts on the install button rather than on the folder field.
        install.requestFocusInWindow();
    }

    /**
     * Loads the fonts and images into fields first, since the component constructors and painters
     * read display, body, hero and emblem. Every child is then placed at absolute bounds on a root
     * with a null layout.
     */
    private Root content() {
        // The display face for the art and the headings, the body face for everything else.
        display = font("RussoOne-Regular.ttf");
        // Prefers a specific installed system family and falls back to the logical SansSerif
        // family, which Java always provides.
        String family = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames()).contains("Segoe UI") ? "Segoe UI" : "SansSerif";
        body = new Font(family, Font.PLAIN, 13);
        // If the bundled display font cannot be loaded, a bold variant of the body family stands
        // in, so later deriveFont calls on display never see null.
        if (display == null) display = new Font(family, Font.BOLD, 13);
        hero = image("installer-hero.jpg");
        emblem = image("emblem-128.png");

        Root root = new Root();
        root.setLayout(null);
        root.setPreferredSize(new Dimension(W, H));

        // rx = 330 + 40 = 370 and rw = 820 - 330 - 80 = 410: the left edge and width shared by
        // every control in the right column.
        int rx = ART + PAD, rw = W - ART - PAD * 2;

        // The two window buttons are 36 pixels wide at x = 736 and x = 774, ending 10 pixels
        // before the right edge at 820. Because the frame is undecorated, these are its only
        // minimize and close controls.
        WindowButton min = new WindowButton(false, () -> frame.setState(Frame.ICONIFIED));
        min.setBounds(W - 84, 10, 36, 28);
        root.add(min);
        WindowButton close = new WindowButton(true, () -> frame.dispose());
        close.setBounds(W - 46, 10, 36, 28);
        root.add(close);

        heading = label("Install BlockNation", display.deriveFont(25f), TEXT);
        heading.setBounds(rx, 46, rw, 34);
        root.add(heading);

        // Wrapped through html at rw, which gives a div width of round(404 * 0.8) = 323 pixels, so
        // the text breaks inside its 44 pixel tall box.
        JLabel sub = label(html("Minimap, waypoints, voice chat and zoom for Minecraft 1.21.11."
                        + " Install it once: it updates itself at every start.",
                rw), body, MUTED);
        sub.setVerticalAlignment(SwingConstants.TOP);
        sub.setBounds(rx, 84, rw, 44);
        root.add(sub);

        versions = new VersionCard();
        versions.setBounds(rx, 136, rw, 66);
        root.add(versions);

        JLabel folderLabel = label("MINECRAFT FOLDER", body.deriveFont(Font.BOLD, 10.5f), DIM);
        folderLabel.setBounds(rx, 218, rw, 16);
        root.add(folderLabel);

        // Starts from the folder passed to open, or from the default game folder when none was
        // given.
        dir = new JTextField((startDir != null ? startDir : InstallCore.defaultMinecraftDir()).toString());
        // The field is transparent and has only padding for a border, so the FieldBox behind it
        // supplies the rounded background and outline.
        dir.setOpaque(false);
        dir.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 8));
        dir.setForeground(TEXT);
        dir.setCaretColor(ORANGE);
        dir.setSelectionColor(new Color(0x7A3F0C));
        dir.setSelectedTextColor(TEXT);
        dir.setFont(body.deriveFont(13f));

        field = new FieldBox();
        field.setLayout(null);
        field.setBounds(rx, 238, rw, 40);
        // The text field takes the left rw - 92 = 318 pixels of the box. The Browse button sits at
        // rw - 88 = 322, 4 pixels to its right, with 6 pixels above and below inside the 40 pixel
        // height.
        dir.setBounds(0, 0, rw - 92, 40);
        field.add(dir);
        ActionButton browse = new ActionButton("Browse", ActionButton.GHOST, this::browse);
        browse.setBounds(rw - 88, 6, 82, 28);
        field.add(browse);
        root.add(field);

        // FieldBox picks its outline colour from the field's focus state at paint time, so it has
        // to repaint on each focus change.
        dir.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) { field.repaint(); }
            public void focusLost(FocusEvent e) { field.repaint(); }
        });

        // Starts with a single space, the same text checkDir sets when the folder is valid.
        dirProblem = label(" ", body.deriveFont(12f), ERROR);
        dirProblem.setBounds(rx, 280, rw, 18);
        root.add(dirProblem);

        // Starts switched on. run reads its selected flag once, when a job begins.
        profile = new Toggle("Add BlockNation to the Minecraft Launcher", true);
        profile.setBounds(rx, 302, rw, 24);
        root.add(profile);

        // Both this click and the Enter binding below go through run(true), which rechecks the
        // folder and ignores calls while busy.
        install = new ActionButton("INSTALL", ActionButton.PRIMARY, () -> run(true));
        install.setBounds(rx, 342, rw, 50);
        root.add(install);

        bar = new Bar();
        bar.setBounds(rx, 406, rw, 6);
        root.add(bar);

        status = label("Close the Minecraft Launcher first if it is open.", body.deriveFont(12.5f), MUTED);
        status.setVerticalAlignment(SwingConstants.TOP);
        status.setBounds(rx, 418, rw, 36);
        root.add(status);

        // Uninstall needs two clicks within four seconds, handled by uninstallClicked. refresh
        // hides the link whenever no installed version is found.
        uninstall = new Link("Uninstall", MUTED, ERROR, this::uninstallClicked);
        uninstall.setBounds(rx, 466, 200, 20);
        root.add(uninstall);

        // Opens a fixed page in the system browser through browseTo. Its text is right-aligned
        // inside a 160 pixel box that ends at the right column's edge.
        Link site = new Link("craftportal.example", DIM, AMBER,
                () -> browseTo("https://craftportal.example/client"));
        site.setBounds(rx + rw - 160, 466, 160, 20);
        site.alignRight = true;
        root.add(site);

        // Every insert, removal or attribute change in the folder text revalidates, so typing and
        // the Browse chooser both update the window at once.
        dir.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { checkDir(); }
            public void removeUpdate(DocumentEvent e) { checkDir(); }
            public void changedUpdate(DocumentEvent e) { checkDir(); }
        });

        // Enter installs from anywhere in the window.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "install");
        // WHEN_IN_FOCUSED_WINDOW makes the binding fire whichever child has focus. The enabled
        // check keeps Enter from starting a job while the button is disabled for a bad folder or a
        // running job.
        root.getActionMap().put("install", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) { if (install.isEnabled()) run(true); }
        });

        root.setSize(W, H);
        return root;
    }

    /** Fetches the latest version off the EDT, then refreshes the window. */
    private void fetchLatest() {
        // The network fetch runs on its own thread so it does not hold up the event thread. As a
        // daemon, that thread does not keep the JVM running by itself.
        Thread t = new Thread(() -> {
            try {
                // Any exception from fetching or parsing lands in the catch, which sets
                // latestFailed and leaves latest null.
                latest = Manifest.parse(Net.patient().fetch(manifestUrl, 1L << 20, 20_000L)).version;
            } catch (Exception e) {
                latestFailed = true;
            }
            // refresh is posted back to the event thread after either outcome, because Swing
            // components are only touched there; the volatile writes above are visible to it.
            SwingUtilities.invokeLater(this::refresh);
        }, "BlockNation latest");
        t.setDaemon(true);
        t.start();
    }

    /** The version of BlockNation installed in a given Minecraft folder, or null. */
    private static String installedIn(Path minecraft) {
        // Returns null for a missing manifest file and for any read or parse error, so a damaged
        // install is shown the same way as no install.
        try {
            Path ver = InstallCore.installedManifest(minecraft);
            if (!Files.isRegularFile(ver)) return null;
            return Manifest.parse(Files.readAllBytes(ver)).version;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the heading, the button label and kind, and the uninstall link from installed,
     * latest and done. It returns at once while a job runs, so the INSTALLING or UNINSTALLING
     * label stays in place.
     */
    private void refresh() {
        if (busy) return;
        // After a successful install, the heading that run set is kept instead of being
        // recomputed.
        if (!done) {
            if (installed == null) {
                heading.setText("Install BlockNation");
            } else if (latest != null && !latest.equals(installed)) {
                heading.setText("An update is ready");
            } else {
                heading.setText("BlockNation is installed");
            }
        }
        // For example, installed 1.2 and latest 1.3 gives UPDATE TO 1.3. While latest is still
        // null, or equals installed, the button offers REINSTALL.
        if (installed == null) install.setText("INSTALL");
        else if (latest != null && !latest.equals(installed)) install.setText("UPDATE TO " + latest);
        else install.setText("REINSTALL");
        // done overrides the label chosen just above, turning the button into the green INSTALLED
        // state.
        install.kind = done ? ActionButton.SUCCESS : ActionButton.PRIMARY;
        if (done) install.setText("INSTALLED");
        uninstall.setVisible(installed != null);
        versions.repaint();
        install.repaint();
    }

    /** Validates the typed folder and updates the window to match. */
    private boolean checkDir() {
        // Returns whether the trimmed text names an existing directory. Paths.get can throw
        // InvalidPathException for malformed text, and that counts as invalid.
        boolean ok = false;
        Path p = null;
        try { p = Paths.get(dir.getText().trim()); ok = Files.isDirectory(p); }
        catch (RuntimeException e) { ok = false; }
        dirProblem.setText(ok ? " "
                : "This folder does not exist. Start the Minecraft Launcher once, or choose the folder it uses.");
        // Reading the installed version here means each keystroke in the field rereads the
        // installed manifest from disk.
        installed = ok ? installedIn(p) : null;
        done = false;
        // The button stays disabled during a job even if the folder becomes valid. It is
        // re-enabled through the checkDir that runs when the worker finishes.
        install.setEnabled(ok && !busy);
        refresh();
        return ok;
    }

    /**
     * Ignored while a job is busy. The chooser opens in the folder currently typed.
     */
    private void browse() {
        if (busy) return;
        JFileChooser c = new JFileChooser(dir.getText());
        c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        c.setDialogTitle("Choose your Minecraft folder");
        if (c.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            File f = c.getSelectedFile();
            // Setting the text fires the document listener, which runs checkDir, so no separate
            // validation is needed here.
            dir.setText(f.getAbsolutePath());
        }
    }

    private void uninstallClicked() {
        // Worked timing: with uninstallArmedAt at 0, a click at 10,000 ms arms it and stores
        // 10,000. A second click at 12,500 is within 4,000 ms and runs the uninstall; a second
        // click at 15,000 would arm it again instead.
        long now = System.currentTimeMillis();
        if (now - uninstallArmedAt > 4000) { // the first click only arms it for four seconds
            uninstallArmedAt = now;
            uninstall.setText("Click again to uninstall");
            uninstall.idle = ERROR;
            // A one-shot Swing timer restores the label after four seconds. It fires on the event
            // thread, so it can change the link directly.
            Timer t = new Timer(4000, e -> {
                uninstall.setText("Uninstall");
                uninstall.idle = MUTED;
                uninstall.repaint();
            });
            t.setRepeats(false);
            t.start();
            uninstall.repaint();
            return;
        }
        // Zeroing the armed time makes the next click start a fresh two-click cycle.
        uninstallArmedAt = 0;
        uninstall.setText("Uninstall");
        uninstall.idle = MUTED;
        run(false);
    }

    private void browseTo(String url) {
        try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception ignored) { }
    }

    /**
     * Starts an install or uninstall on a worker thread. The folder path and the profile choice
     * are captured once, so edits made during the job do not reach it.
     */
    private void run(boolean installing) {
        // checkDir both refuses an invalid folder and refreshes installed just before the job
        // starts.
        if (busy || !checkDir()) return;
        final Path minecraft = Paths.get(dir.getText().trim());
        final boolean addProfile = profile.selected;
        // busy is set first, so the Toggle, both Links, Browse and Enter are ignored until the
        // worker reports back.
        busy = true;
        done = false;
        install.setEnabled(false);
        install.setText(installing ? "INSTALLING..." : "UNINSTALLING...");
        install.kind = ActionButton.PRIMARY;
        bar.failed = false;
        // -1 puts the bar into its indeterminate sweep until the first progress callback supplies
        // a percentage.
        bar.setValue(-1);
        status.setForeground(MUTED);
        // Progress callbacks arrive on the worker thread and are re-posted to the event thread. A
        // negative percent updates only the text and leaves the bar as it is.
        InstallCore.Progress progress = (line, percent) -> SwingUtilities.invokeLater(() -> {
            status.setText(html(line, status.getWidth()));
            if (percent >= 0) bar.setValue(percent);
        });
        Thread worker = new Thread(() -> {
            Exception error = null;
            try {
                // Installing is given the manifest URL and the profile choice; uninstalling is
                // given InstallCore.VERSION_ID instead.
                if (installing) InstallCore.install(minecraft, manifestUrl, addProfile, progress);
                else InstallCore.uninstall(minecraft, InstallCore.VERSION_ID, progress);
            } catch (Exception e) {
                error = e;
            }
            // Uses the exception's message, falling back to its toString, which names the
            // exception class, so the status line never shows null.
            final String err = error == null ? null
                    : error.getMessage() != null ? error.getMessage() : error.toString();
            SwingUtilities.invokeLater(() -> {
                // busy must be cleared before checkDir runs; otherwise checkDir would keep the
                // button disabled and refresh would return early.
                busy = false;
                // Re-checks the folder after either outcome, so a partial install or uninstall
                // still shows what is really on disk, and a folder edited meanwhile is validated.
                checkDir();
                // On failure the bar fills red to 100 and the error text replaces the status.
                // refresh then restores the normal heading and button label.
                if (err != null) {
                    bar.failed = true;
                    bar.setValue(100);
                    status.setForeground(ERROR);
                    status.setText(html(err, status.getWidth()));
                    refresh();
                    return;
                }
                if (installing) {
                    // done is set after checkDir because checkDir clears it. The refresh below
                    // then shows INSTALLED and keeps this heading.
                    done = true;
                    bar.setValue(100);
                    heading.setText("You're all set");
                    status.setForeground(TEXT);
                    status.setText(html("Open your launcher, choose BlockNation (Minecraft Launcher) or "
                            + "BlockNation-1.21.11 (TLauncher and others) and press Play.", status.getWidth()));
                } else {
                    // Zero empties the bar and stops its animation timer.
                    bar.setValue(0);
                    status.setForeground(MUTED);
                    status.setText(html("Uninstalled. Your worlds, servers and settings are untouched.",
                            status.getWidth()));
                }
                refresh();
            });
        }, "BlockNation install");
        worker.start();
    }

    private static JLabel label(String text, Font f, Color c) {
        JLabel l = new JLabel(text);
        l.setFont(f);
        l.setForeground(c);
        return l;
    }

    /**
     * Escapes & first, so the entities added for < and > are not escaped twice. It then turns
     * newlines into breaks and wraps the text in a fixed-width div so the JLabel wraps it. A width
     * of 410 gives round(404 * 0.8) = 323 px, while a zero width from a label not yet laid out
     * falls to the 80 px floor.
     */
    private static String html(String text, int width) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
        int w = Math.max(80, Math.round((width - 6) * 0.80f));
        return "<html><div style='width:" + w + "px'>" + t + "</div></html>";
    }

    /**
     * Returns the bundled TrueType font at 13 points, or null when the resource is missing or
     * cannot be read. Registering it also makes the family available by name.
     */
    private static Font font(String resource) {
        try (InputStream in = InstallerWindow.class.getResourceAsStream(resource)) {
            if (in == null) return null;
            Font f = Font.createFont(Font.TRUETYPE_FONT, in);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
            return f.deriveFont(13f);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded, so callers treat the art as
     * optional. ImageIO.read itself returns null for a format it does not recognise.
     */
    private static BufferedImage image(String resource) {
        try (InputStream in = InstallerWindow.class.getResourceAsStream(resource)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** A copy of the graphics with antialiasing and quality rendering hints on. */
    static Graphics2D smooth(Graphics g) {
        // Works on a copy made by create(), so the hints never reach the caller's graphics. Each
        // caller disposes the copy when done.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g2;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, clamped to 0..255. BG at 0.55
     * gives round(255 * 0.55) = 140, while LINE at 0.5 gives 15.
     */
    static Color alpha(Color c, float a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.max(0, Math.min(255, Math.round(c.getAlpha() * a))));
    }

    // --- Components ----------------------------------------------------------

    /** The window: the art on the left, the work on the right, drag from anywhere. */
    private final class Root extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Point inside the window where the last press happened. Dragging moves the frame by how
         * far the pointer has travelled from it.
         */
        private Point grab;

        Root() {
            setOpaque(true);
            MouseAdapter drag = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { grab = e.getPoint(); }
                @Override public void mouseDragged(MouseEvent e) {
                    if (grab == null) return;
                    Point p = frame.getLocation();
                    // The event coordinates are relative to the root, which moves with the frame,
                    // so adding the offset from grab to the frame location keeps the pressed point
                    // under the pointer.
                    frame.setLocation(p.x + e.getX() - grab.x, p.y + e.getY() - grab.y);
                }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            // The gradient runs diagonally from the art's edge at x = 330 to the bottom-right
            // corner to shade the work area; the art then paints over the left part.
            g2.setPaint(new GradientPaint(ART, 0, new Color(0x0B0F18), W, H, BG));
            g2.fillRect(0, 0, W, H);
            paintArt(g2);
            // The hairline border around the window.
            g2.setColor(LINE);
            g2.drawRect(0, 0, W - 1, H - 1);
            g2.dispose();
        }

        private void paintArt(Graphics2D g2) {
            // Draws on its own clipped copy, so the fades and the wordmark cannot spill past x =
            // 330 into the controls.
            Graphics2D c = (Graphics2D) g2.create();
            c.clipRect(0, 0, ART, H);
            c.setColor(new Color(0x0D121C));
            c.fillRect(0, 0, ART, H);

            if (hero != null) {
                // Cover the panel, centred.
                double scale = Math.max(ART / (double) hero.getWidth(), H / (double) hero.getHeight());
                int dw = (int) Math.round(hero.getWidth() * scale);
                int dh = (int) Math.round(hero.getHeight() * scale);
                c.drawImage(hero, (ART - dw) / 2, (H - dh) / 2, dw, dh, null);
            }

            // Fade the meeting edge into the work panel.
            c.setPaint(new GradientPaint(ART - 110, 0, alpha(BG, 0), ART, 0, BG));
            c.fillRect(ART - 110, 0, 110, H);
            // Darken the foot of the art so the wordmark reads.
            c.setPaint(new GradientPaint(0, H - 275, alpha(BG, 0), 0, H, alpha(BG, 0.96f)));
            // The rectangle starts at y = 225 and is H tall, reaching past the bottom, but the
            // clip cuts it off at the window edge.
            c.fillRect(0, H - 275, ART, H);
            // And the brow, where the corner buttons live.
            c.setPaint(new GradientPaint(0, 0, alpha(BG, 0.55f), 0, 90, alpha(BG, 0f)));
            c.fillRect(0, 0, ART, 90);

            // The wordmark: emblem, brand and caption.
            int x = 30, y = H - 128;
            if (emblem != null) c.drawImage(emblem, x, y, 52, 52, null);
            c.setFont(display.deriveFont(30f));
            c.setPaint(new GradientPaint(0, y + 64, Color.WHITE, 0, y + 92, AMBER));
            c.drawString("BLOCKNATION", x, y + 90);
            c.setFont(body.deriveFont(Font.BOLD, 11f));
            c.setColor(ORANGE);
            drawSpaced(c, "CLIENT  ·  MINECRAFT 1.21.11", x + 1, y + 110, 1.6f);
            c.setColor(alpha(ORANGE, 0.90f));
            c.fillRect(x, 26, 28, 3);

            c.setFont(body.deriveFont(Font.BOLD, 10.5f));
            c.setColor(alpha(TEXT, 0.85f));
            drawSpaced(c, "INSTALLER", x, 48, 2.0f);
            c.dispose();
        }
    }

    /** The width of text drawn with extra letter spacing. */
    static float spacedWidth(FontMetrics fm, String s, float gap) {
        // Adds gap after every character, then removes the last one, so gaps fall only between
        // letters. Two characters 7 wide with gap 0.8 give 7 + 0.8 + 7 = 14.8. An empty string
        // returns -gap.
        float w = 0;
        for (int i = 0; i < s.length(); i++) w += fm.charWidth(s.charAt(i)) + gap;
        return w - gap;
    }

    static void drawSpaced(Graphics2D g2, String s, float x, float y, float gap) {
        // Draws one character at a time and advances by its width plus gap, which is the layout
        // spacedWidth measures for sizing.
        FontMetrics fm = g2.getFontMetrics();
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            g2.drawString(ch, x, y);
            x += fm.stringWidth(ch) + gap;
        }
    }

    /** What is installed, what is on offer, and the verdict between them. */
    private final class VersionCard extends JComponent {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            // Reads installed, latest and latestFailed from the enclosing window on every paint,
            // so refresh only has to call repaint.
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            g2.setColor(new Color(255, 255, 255, 10));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));
            g2.setColor(LINE);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 14, 14));

            // The divider sits at 36% of the width, 147.6 pixels on the 410 pixel card, and the
            // second column starts 18 pixels past it.
            float col = w * 0.36f;
            g2.setColor(LINE);
            g2.draw(new Line2D.Float(col, 14, col, h - 14));

            column(g2, 18, "INSTALLED", installed != null ? installed : "Not yet",
                    installed != null ? TEXT : DIM);
            String latestText = latest != null ? latest : (latestFailed ? "Offline" : "Checking...");
            column(g2, Math.round(col) + 18, "LATEST", latestText, latest != null ? TEXT : DIM);

            // The verdict between the installed and the latest version.
            String tag;
            Color tagC;
            // No verdict is drawn until the latest version is known, and so none at all when the
            // fetch failed. The versions are compared as plain strings.
            if (latest == null) { tag = null; tagC = DIM; }
            else if (installed == null) { tag = "READY TO INSTALL"; tagC = ORANGE; }
            else if (latest.equals(installed)) { tag = "UP TO DATE"; tagC = GREEN; }
            else { tag = "UPDATE READY"; tagC = AMBER; }
            if (tag != null) {
                g2.setFont(body.deriveFont(Font.BOLD, 10.5f));
                FontMetrics fm = g2.getFontMetrics();
                // The pill is the spaced tag width plus 34 pixels: text starts after a 10 pixel
                // inset, the 6 pixel dot and a 6 pixel gap, with 12 pixels left on the right. It
                // sits 16 pixels from the right edge and (66 - 24) / 2 = 21 pixels down in the
                // card.
                int tw = Math.round(spacedWidth(fm, tag, 0.8f)) + 34, th = 24;
                int tx = w - tw - 16, ty = (h - th) / 2;
                g2.setColor(alpha(tagC, 0.14f));
                g2.fill(new RoundRectangle2D.Float(tx, ty, tw, th, th, th));
                g2.setColor(alpha(tagC, 0.5f));
                g2.draw(new RoundRectangle2D.Float(tx + 0.5f, ty + 0.5f, tw - 1, th - 1, th, th));
                g2.setColor(tagC);
                g2.fillOval(tx + 10, ty + th / 2 - 3, 6, 6);
                drawSpaced(g2, tag, tx + 22, ty + th / 2f + fm.getAscent() / 2f - 1.5f, 0.8f);
            }
            g2.dispose();
        }

        /**
         * Draws a small spaced caption at baseline 24 and, under it, the value in the display face
         * at baseline 49, both starting at x.
         */
        private void column(Graphics2D g2, int x, String caption, String value, Color vc) {
            g2.setFont(body.deriveFont(Font.BOLD, 10f));
            g2.setColor(DIM);
            drawSpaced(g2, caption, x, 24, 1.4f);
            g2.setFont(display.deriveFont(19f));
            g2.setColor(vc);
            g2.drawString(value, x, 49);
        }
    }

    /** The folder field's rounded box, outlined orange while the field has focus. */
    private final class FieldBox extends JPanel {
        private static final long serialVersionUID = 1L;
        FieldBox() { setOpaque(false); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            g2.setColor(FIELD);
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            // The outline turns orange only while the text field owns focus; the focus listener
            // set up in content() triggers the repaint.
            g2.setColor(dir != null && dir.isFocusOwner() ? alpha(ORANGE, 0.8f) : LINE);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 12, 12));
            g2.dispose();
        }
    }

    /** A drawn button: primary, ghost or success. */
    private final class ActionButton extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * kind is a plain field, so refresh and run can switch the install button between PRIMARY
         * and SUCCESS by assigning it directly.
         */
        static final int PRIMARY = 0, GHOST = 1, SUCCESS = 2;
        private String text;
        private final Runnable action;
        int kind;
        private boolean hover, down;

        ActionButton(String text, int kind, Runnable action) {
            this.text = text;
            this.kind = kind;
            this.action = action;
            setFocusable(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; down = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) { down = true; repaint(); }
                @Override public void mouseReleased(MouseEvent e) {
                    // Fires only if the press began on the button and the pointer is still over it
                    // at release. Leaving the button clears down, so dragging off cancels the
                    // click.
                    boolean fire = down && hover;
                    down = false;
                    repaint();
                    if (fire && isEnabled()) action.run();
                }
            });
        }

        void setText(String t) { text = t; repaint(); }

        /**
         * Disabling also drops the hand cursor and repaints, because paintComponent picks the
         * dimmed colours from isEnabled.
         */
        @Override public void setEnabled(boolean e) {
            super.setEnabled(e);
            setCursor(Cursor.getPredefinedCursor(e ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            float r = kind == GHOST ? 9 : 12;
            boolean live = isEnabled();
            if (kind == PRIMARY) {
                // A soft glow on hover, then the orange-to-red fill.
                if (live && hover) {
                    // Four translucent rounded rectangles, each 1 pixel larger per step, stack
                    // into a glow that is densest near the button. The +2 top offset makes the
                    // glow reach less far above than below.
                    for (int i = 4; i >= 1; i--) {
                        g2.setColor(alpha(ORANGE, 0.05f));
                        g2.fill(new RoundRectangle2D.Float(-i, -i + 2, w + 2 * i, h + 2 * i - 2, r + i, r + i));
                    }
                }
                Color a = live ? (hover ? new Color(0xFFA043) : ORANGE) : new Color(0x5A3A22);
                Color b = live ? (hover ? new Color(0xF0453A) : RED) : new Color(0x4A2422);
                g2.setPaint(new GradientPaint(0, 0, a, w, h, b));
                // While the button is pressed the fill moves down 1 pixel, and the text offset
                // below matches it.
                g2.fill(new RoundRectangle2D.Float(0, down ? 1 : 0, w, h - 1, r, r));
                // A light sheen over the top half.
                g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, live ? 60 : 20),
                        0, h / 2f, new Color(255, 255, 255, 0)));
                g2.fill(new RoundRectangle2D.Float(0, down ? 1 : 0, w, h / 2f, r, r));
                g2.setFont(display.deriveFont(16f));
                g2.setColor(live ? Color.WHITE : new Color(255, 255, 255, 120));
            } else if (kind == SUCCESS) {
                g2.setColor(alpha(GREEN, 0.16f));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h - 1, r, r));
                g2.setColor(alpha(GREEN, 0.7f));
                g2.setStroke(new BasicStroke(1.2f));
                g2.draw(new RoundRectangle2D.Float(0.6f, 0.6f, w - 1.2f, h - 2.2f, r, r));
                g2.setFont(display.deriveFont(16f));
                g2.setColor(GREEN);
            } else {
                g2.setColor(hover && live ? new Color(255, 255, 255, 26) : new Color(255, 255, 255, 12));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, r, r));
                g2.setColor(hover && live ? alpha(AMBER, 0.6f) : LINE);
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, r, r));
                g2.setFont(body.deriveFont(Font.BOLD, 12f));
                g2.setColor(live ? TEXT : DIM);
            }
            FontMetrics fm = g2.getFontMetrics();
            int tw = fm.stringWidth(text);
            // Centres the text box vertically from the font height and ascent, adds 1 while
            // pressed, and lifts every label except ghost ones by 1 pixel.
            float tx = (w - tw) / 2f, ty = (h - fm.getHeight()) / 2f + fm.getAscent() + (down ? 1 : 0)
                    - (kind == GHOST ? 0 : 1);
            if (kind == SUCCESS) {
                // A drawn checkmark before the label.
                float cx = tx - 12, cy = h / 2f;
                g2.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Line2D.Float(cx - 6, cy, cx - 2, cy + 4));
                g2.draw(new Line2D.Float(cx - 2, cy + 4, cx + 6, cy - 5));
                g2.drawString(text, tx + 6, ty);
            } else {
                g2.drawString(text, tx, ty);
            }
            g2.dispose();
        }
    }

    /** A pill switch with its label. */
    private final class Toggle extends JComponent {
        private static final long serialVersionUID = 1L;
        private final String text;
        boolean selected;
        private boolean hover;

        Toggle(String text, boolean selected) {
            this.text = text;
            this.selected = selected;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // Clicks are ignored during a job, since run has already captured the setting.
                    if (!busy) { Toggle.this.selected = !Toggle.this.selected; repaint(); }
                }
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int h = getHeight();
            int tw = 36, th = 20, ty = (h - th) / 2;
            g2.setColor(selected ? ORANGE : new Color(0x2A3140));
            g2.fill(new RoundRectangle2D.Float(0, ty, tw, th, th, th));
            if (hover) {
                g2.setColor(new Color(255, 255, 255, 30));
                g2.draw(new RoundRectangle2D.Float(0.5f, ty + 0.5f, tw - 1, th - 1, th, th));
            }
            g2.setColor(Color.WHITE);
            int knob = th - 6;
            // With a 20 pixel track the knob is 14 wide, sitting at x = 3 when off and at 36 - 14
            // - 3 = 19 when on.
            g2.fillOval(selected ? tw - knob - 3 : 3, ty + 3, knob, knob);
            g2.setFont(body.deriveFont(13f));
            g2.setColor(selected ? TEXT : MUTED);
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text, tw + 12, (h - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }
    }

    /** The progress bar: anti-aliased, a slow shine, and a red look for failure. */
    private final class Bar extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * Negative means indeterminate, 0 means empty, 1 to 99 is partial with a shine, and 100 or
         * more is full.
         */
        private int value = 0;
        boolean failed;
        /**
         * Fires about every 16 ms only to repaint; the sweep and the shine take their position
         * from the clock, not from stored state.
         */
        private final Timer anim = new Timer(16, e -> repaint());

        void setValue(int v) {
            value = v;
            // The timer runs only while something moves, that is when the value is indeterminate
            // or strictly between 0 and 100; 0 and 100 stop it.
            if (v < 0 || v > 0 && v < 100) anim.start();
            else anim.stop();
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            g2.setColor(new Color(255, 255, 255, 18));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            // Phase from 0 to 1 that repeats every 1.6 seconds of clock time, shared by the sweep
            // and the shine.
            double t = (System.nanoTime() / 1e9) % 1.6 / 1.6;
            if (value < 0) {
                // Indeterminate: a segment sweeping across.
                float x = (float) (t * (w + 120)) - 120;
                g2.setPaint(new GradientPaint(x, 0, alpha(ORANGE, 0), x + 60, 0, ORANGE));
                g2.fill(new RoundRectangle2D.Float(Math.max(0, x), 0, Math.min(w, x + 120) - Math.max(0, x), h, h, h));
            } else if (value > 0) {
                // The minimum width is the bar height, so a small percent still draws a complete
                // rounded cap. At 1% of 410 the width is 4.1, which is raised to 6.
                float fw = Math.max(h, w * value / 100f);
                g2.setPaint(failed
                        ? new GradientPaint(0, 0, InstallerWindow.ERROR, fw, 0, RED)
                        : new GradientPaint(0, 0, ORANGE, fw, 0, value >= 100 ? GREEN : AMBER));
                g2.fill(new RoundRectangle2D.Float(0, 0, fw, h, h, h));
                if (value < 100) { // a shine running along the filled part
                    // The shine's bright edge sweeps along the filled width with a 40 pixel fade
                    // trailing behind it, clipped to the rounded fill.
                    float sx = (float) (t * fw);
                    Graphics2D c = (Graphics2D) g2.create();
                    c.clip(new RoundRectangle2D.Float(0, 0, fw, h, h, h));
                    c.setComposite(AlphaComposite.SrcOver);
                    c.setPaint(new GradientPaint(sx - 40, 0, new Color(255, 255, 255, 0),
                            sx, 0, new Color(255, 255, 255, 110)));
                    c.fillRect((int) sx - 40, 0, 40, h);
                    c.dispose();
                }
            }
            g2.dispose();
        }
    }

    /** A text link, underlined on hover. */
    private final class Link extends JComponent {
        private static final long serialVersionUID = 1L;
        private String text;
        Color idle;
        private final Color over;
        private final Runnable action;
        private boolean hover;
        boolean alignRight;

        Link(String text, Color idle, Color over, Runnable action) {
            this.text = text;
            this.idle = idle;
            this.over = over;
            this.action = action;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                // Clicks are ignored while a job is busy, which also blocks a second uninstall and
                // the site link.
                @Override public void mouseClicked(MouseEvent e) { if (!busy) action.run(); }
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        void setText(String t) { text = t; repaint(); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            g2.setFont(body.deriveFont(12.5f));
            FontMetrics fm = g2.getFontMetrics();
            int tw = fm.stringWidth(text);
            // Right alignment puts the end of the text on the component's right edge.
            float x = alignRight ? getWidth() - tw : 0;
            float y = (getHeight() - fm.getHeight()) / 2f + fm.getAscent();
            g2.setColor(hover ? over : idle);
            g2.drawString(text, x, y);
            if (hover) g2.fillRect((int) x, (int) y + 2, tw, 1);
            g2.dispose();
        }
    }

    /** A drawn minimize or close button. */
    private static final class WindowButton extends JComponent {
        private static final long serialVersionUID = 1L;
        private final boolean close;
        private final Runnable action;
        private boolean hover;

        WindowButton(boolean close, Runnable action) {
            this.close = close;
            this.action = action;
            addMouseListener(new MouseAdapter() {
                // These buttons do not check busy, so the window can be minimised or closed during
                // a job.
                @Override public void mouseClicked(MouseEvent e) { action.run(); }
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            if (hover) {
                // Close turns solid red on hover; minimise only lightens its background.
                g2.setColor(close ? new Color(0xC42B1C) : new Color(255, 255, 255, 22));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 8, 8));
            }
            g2.setColor(hover ? Color.WHITE : MUTED);
            g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            float cx = w / 2f, cy = h / 2f;
            if (close) {
                g2.draw(new Line2D.Float(cx - 5, cy - 5, cx + 5, cy + 5));
                g2.draw(new Line2D.Float(cx + 5, cy - 5, cx - 5, cy + 5));
            } else {
                g2.draw(new Line2D.Float(cx - 5, cy, cx + 5, cy));
            }
            g2.dispose();
        }
    }
}
