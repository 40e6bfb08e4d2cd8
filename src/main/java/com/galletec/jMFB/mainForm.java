/*
 * Swing window that fetches the zip archive named by the selected line of repos.txt and unpacks it
 * into rom/ under the working directory. It then rebuilds each .odex found there into the
 * classes.dex of the .apk or .jar beside it, and writes the chosen timezone into every build.prop.
 * The constructor hooks the button and menu items to listener objects, and the static access
 * methods create the workers or run the step bodies. Both steps go through rom(), so deodexing
 * works on whatever a download left there. Progress and status changes are posted with
 * invokeLater, and the verbosity field set from the menu filters what log passes to the shared
 * logger.
 */
package com.galletec.jMFB;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jf.baksmali.AnalysisArguments;
import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.analysis.InlineMethodResolver;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.dexbacked.DexBackedOdexFile;
import org.jf.dexlib2.iface.MultiDexContainer;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

/**
 * The main window. The start button downloads the selected repo into rom/ and deodexes it; the
 * menu runs either step alone and sets how much they log.
 */
public class mainForm extends JFrame {

    /**
     * Static and shared by the helpers; the constructor gives it a console handler with
     * LogFileFormatter and turns off parent handlers, so records are not also printed by the root
     * handler.
     */
    static Logger logger = Logger.getLogger("com.galletec.jMFB");

    JButton startButton = new JButton("Start");
    JLabel statusLabel = new JLabel("Ready");
    JProgressBar progressBar = new JProgressBar();
    JComboBox timezoneComboBox = new JComboBox();
    /**
     * Row indexes of this list are used directly as indexes into items by the download step.
     */
    JList itemList = new JList(new RepoListModel(this));
    /**
     * Kept in the same order as the combo box entries, because the deodex step looks up the id at
     * the combo box's selected index.
     */
    ArrayList<String> timezoneIds = new ArrayList<String>();
    ArrayList<String> items = new ArrayList<String>();
    /**
     * Zero when repos.txt could not be read, since items then stays empty.
     */
    int itemCount;
    /**
     * Starts at NORMAL to match the radio item that is created selected.
     */
    private Verbosity verbosity = Verbosity.NORMAL;

    mainForm() {
        super("jMFB");
        // Each new form adds one more handler to the static logger, whose formatter is tied to
        // this instance.
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new LogFileFormatter(this));
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);

        startButton.addActionListener(new MainFormActionListener1(this));
        JMenu tasks = new JMenu("Tasks");
        tasks.add(new JMenuItem("Download from git")).addActionListener(new MainFormActionListener2(this));
        tasks.add(new JMenuItem("Deodex")).addActionListener(new MainFormActionListener3(this));
        JMenu verbosityMenu = new JMenu("Verbosity");
        ButtonGroup verbosityGroup = new ButtonGroup();
        // The listeners below are attached by index, so this order (Normal, Verbose, Quiet) is
        // also the menu order.
        JMenuItem[] verbosityItems = {new JRadioButtonMenuItem("Normal", true), new JRadioButtonMenuItem("Verbose"), new JRadioButtonMenuItem("Quiet")};
        verbosityItems[0].addActionListener(new MainFormActionListener4(this));
        verbosityItems[1].addActionListener(new MainFormActionListener5(this));
        verbosityItems[2].addActionListener(new MainFormActionListener6(this));
        for (JMenuItem item : verbosityItems) {
            // The ButtonGroup keeps the three radio items mutually exclusive.
            verbosityGroup.add(item);
            verbosityMenu.add(item);
        }
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(tasks);
        menuBar.add(verbosityMenu);
        setJMenuBar(menuBar);

        JPanel top = new JPanel(new BorderLayout());
        top.add(timezoneComboBox, BorderLayout.CENTER);
        top.add(startButton, BorderLayout.EAST);
        JPanel bottom = new JPanel(new GridLayout(2, 1));
        bottom.add(statusLabel);
        bottom.add(progressBar);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(itemList), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(480, 360);

        // Each line of repos.txt is the address of one repo's zip archive.
        try {
            items.addAll(Files.readAllLines(Paths.get(System.getProperty("user.dir"), "repos.txt")));
        } catch (IOException e) {
            // A missing or unreadable file is shown in a dialog and leaves items empty, so the
            // window still opens with no repos.
            report(e);
        }
        itemCount = items.size();
        new TimezoneLoaderWorker(this, (byte) 0).execute();
    }

    public static void main(String[] args) {
        // The form is built and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new mainForm().setVisible(true));
    }

    static void access$000(mainForm form, ActionEvent e) {
        // A fresh worker is made for each event because a SwingWorker can execute only once.
        new CombinedTaskWorker(form, (byte) 0).execute();
    }

    static void access$100(mainForm form, ActionEvent e) {
        new ErrorPrintingWorker(form, (byte) 0).execute();
    }

    static void access$200(mainForm form, ActionEvent e) {
        new ButtonDisablingWorker(form, (byte) 0).execute();
    }

    static void access$300(mainForm form, ActionEvent e) {
        // Only the field changes; the radio item's checked state is kept by the ButtonGroup.
        form.verbosity = Verbosity.NORMAL;
    }

    static void access$400(mainForm form, ActionEvent e) {
        form.verbosity = Verbosity.VERBOSE;
    }

    static void access$500(mainForm form, ActionEvent e) {
        form.verbosity = Verbosity.QUIET;
    }

    /**
     * Downloads the selected repo's zip archive and unpacks it into rom/.
     */
    static void access$800(mainForm form) {
        try {
            int index = form.itemList.getSelectedIndex();
            // With no selection getSelectedIndex gives -1; throwing here sends it through the same
            // report path as download failures.
            if (index < 0) {
                throw new IOException("No repo is selected");
            }
            String address = form.items.get(index);
            form.log(Verbosity.NORMAL, "Getting files from " + address);
            SwingUtilities.invokeLater(new ShowGitBusyProgress(form));
            URLConnection connection = new URL(address).openConnection();
            // getContentLengthLong gives -1 when the length is unknown; a double keeps the
            // megabyte division below from truncating.
            double total = connection.getContentLengthLong();
            SwingUtilities.invokeLater(new PrepareGitDownloadTask(form));
            File archive = File.createTempFile("jMFB", ".zip");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65536];
                double done = 0;
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Sizes go out in megabytes of 1048576 bytes: after three full 65536-byte
                    // buffers done is 196608, or 0.1875 MB. Each chunk gets its own Runnable so
                    // its values stay fixed while the loop moves on.
                    SwingUtilities.invokeLater(new GitDownloadProgressUpdater(form, BigDecimal.valueOf(done / 1048576), BigDecimal.valueOf(total / 1048576), done, total));
                }
            }
            // Unpacking starts only once the whole archive is on disk, since ZipFile reads the
            // central directory at the end of the file.
            try (ZipFile zip = new ZipFile(archive)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    Path target = rom().resolve(entry.getName());
                    // A file entry needs its parent folder first, e.g. folder/b.txt makes
                    // rom/folder before the copy; REPLACE_EXISTING lets a later download overwrite
                    // files from an earlier one.
                    Files.createDirectories(entry.isDirectory() ? target : target.getParent());
                    if (!entry.isDirectory()) {
                        Files.copy(zip.getInputStream(entry), target, StandardCopyOption.REPLACE_EXISTING);
                        form.log(Verbosity.VERBOSE, "Unpacked " + entry.getName());
                    }
                }
            }
            archive.delete();
            SwingUtilities.invokeLater(() -> form.statusLabel.setText("Files from git are in " + rom()));
            form.log(Verbosity.NORMAL, "Files from git are in " + rom());
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Deodexes every .odex under rom/, then writes the chosen timezone into each build.prop.
     */
    static void access$900(mainForm form) {
        try {
            form.log(Verbosity.NORMAL, "Deodexing " + rom());
            SwingUtilities.invokeLater(new ShowDeodexBusyProgress(form));
            List<Path> files;
            // The walk stream is closed by try-with-resources; the collected list is reused for
            // the build.prop pass, which therefore sees the tree as it was before any .odex was
            // deleted.
            try (Stream<Path> walk = Files.walk(rom())) {
                files = walk.collect(Collectors.toList());
            }
            List<Path> odexFiles = files.stream().filter(p -> p.toString().endsWith(".odex")).collect(Collectors.toList());
            SwingUtilities.invokeLater(new PrepareDeodexTask(form));
            for (int i = 0; i < odexFiles.size(); i++) {
                // Each file is tried alone, so an .odex with no archive beside it is skipped and
                // the rest still get deodexed.
                try {
                    deodex(odexFiles.get(i).toFile());
                    form.log(Verbosity.VERBOSE, "Deodexed " + odexFiles.get(i));
                } catch (Exception e) {
                    // Goes straight to the logger, not through log, so this warning is written at
                    // every verbosity.
                    logger.info("Deodex warning: " + odexFiles.get(i) + " is left as it is (" + e + ")");
                }
                // Progress counts processed files, failed ones included: with three files the
                // updates are 1/3, 2/3 and 3/3.
                SwingUtilities.invokeLater(new DeodexProgressUpdater(form, i + 1, odexFiles.size()));
            }
            // With the combo box at index 3 and timezoneIds holding America/Los_Angeles there, the
            // line is persist.sys.timezone=America/Los_Angeles.
            String timezoneLine = "persist.sys.timezone=" + form.timezoneIds.get(form.timezoneComboBox.getSelectedIndex());
            for (Path buildProp : files) {
                if (buildProp.getFileName().toString().equals("build.prop")) {
                    // ISO-8859-1 maps each byte to one char, so reading and writing back leaves
                    // bytes of any encoding unchanged.
                    List<String> lines = Files.readAllLines(buildProp, StandardCharsets.ISO_8859_1);
                    lines.replaceAll(line -> line.startsWith("persist.sys.timezone=") ? timezoneLine : line);
                    // Existing timezone lines are replaced in place, and the line is appended only
                    // when none was there, so a second run adds no duplicate.
                    if (!lines.contains(timezoneLine)) {
                        lines.add(timezoneLine);
                    }
                    Files.write(buildProp, lines, StandardCharsets.ISO_8859_1);
                }
            }
            SwingUtilities.invokeLater(() -> form.statusLabel.setText("Deodexing done"));
            form.log(Verbosity.NORMAL, "Deodexing done, " + timezoneLine);
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Turns one .odex back into classes.dex inside the .apk or .jar beside it, with the ROM's
     * framework folder as class path, and deletes the .odex.
     */
    private static void deodex(File odex) throws Exception {
        // Strips the suffix: system/app/A.odex gives system/app/A, tried as A.apk and then A.jar.
        String base = odex.getPath().substring(0, odex.getPath().length() - ".odex".length());
        File archive = new File(base + ".apk");
        if (!archive.exists()) {
            archive = new File(base + ".jar");
        }
        if (!archive.exists()) {
            throw new IOException("no .apk or .jar beside it");
        }
        MultiDexContainer<? extends DexBackedDexFile> container = DexFileFactory.loadDexContainer(odex, null);
        // Only the first dex entry of the container is rebuilt.
        MultiDexContainer.DexEntry<? extends DexBackedDexFile> entry = container.getEntry(container.getDexEntryNames().get(0));
        AnalysisArguments analysis = new AnalysisArguments();
        // The class path is the framework folder next to the odex's own folder, e.g.
        // system/app/A.odex uses system/framework.
        analysis.classPathDirectories = Collections.singletonList(new File(odex.getParentFile().getParentFile(), "framework").getPath());
        BaksmaliOptions options = new BaksmaliOptions();
        options.deodex = true;
        options.classPath = analysis.loadClassPathForDexFile(odex.getParentFile(), entry, false);
        // Inline method resolution depends on the odex version, so it is set only when the loaded
        // file really is an odex.
        if (entry.getDexFile() instanceof DexBackedOdexFile) {
            options.inlineResolver = InlineMethodResolver.createInlineMethodResolver(((DexBackedOdexFile) entry.getDexFile()).getOdexVersion());
        }
        // Baksmali writes smali sources into work/smali, and smali assembles them into
        // work/classes.dex.
        Path work = Files.createTempDirectory("jMFB");
        SmaliOptions smaliOptions = new SmaliOptions();
        smaliOptions.outputDexFile = work.resolve("classes.dex").toString();
        try {
            // Both tools signal failure by returning false; either one becomes an exception, so
            // the caller logs a warning and the .odex stays.
            if (!Baksmali.disassembleDexFile(entry.getDexFile(), work.resolve("smali").toFile(), 1, options)
                    || !Smali.assemble(smaliOptions, work.resolve("smali").toString())) {
                throw new IOException("baksmali or smali failed");
            }
            // The archive is opened as a zip filesystem and the copy is committed when it closes,
            // which is why the .odex is deleted only after this block.
            try (FileSystem zip = FileSystems.newFileSystem(archive.toPath())) {
                Files.copy(work.resolve("classes.dex"), zip.getPath("classes.dex"), StandardCopyOption.REPLACE_EXISTING);
            }
            odex.delete();
        } finally {
            try (Stream<Path> walk = Files.walk(work)) {
                // Reverse path order puts children before their parents, so each folder is already
                // empty when it is deleted; this runs whether or not the rebuild succeeded.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static Path rom() {
        // user.dir is read on each call, so changing it later moves rom/ for both steps.
        return Paths.get(System.getProperty("user.dir"), "rom");
    }

    private void log(Verbosity level, String message) {
        // VERBOSE lets every message through; otherwise only an exact match passes, so NORMAL
        // drops the per-file VERBOSE lines and QUIET drops both kinds.
        if (verbosity == Verbosity.VERBOSE || verbosity == level) {
            logger.info(message);
        }
    }

    /**
     * Logs a failure and shows it in a dialog.
     */
    private static void report(Exception e) {
        logger.info(e.toString());
        // The html table prefix makes the dialog wrap the message at a width of 300.
        JOptionPane.showMessageDialog(null, "<html><table width=300>" + e);
    }
}
