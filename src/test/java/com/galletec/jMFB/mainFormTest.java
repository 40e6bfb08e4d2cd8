/*
 * Drives the real window end to end. Class setup writes a plain download archive, a ROM archive
 * and a repos.txt listing them as file URLs into a shared temp folder, then starts the form
 * through main and waits for it to show. Before each test user.dir moves to a fresh folder, so
 * each test's rom/ and the Logging.txt and Warnings.txt it reads stay apart, while the single form
 * and its repo list are shared. A replaced RepaintManager records any repaint requested from a
 * SwingWorker thread, and class teardown fails if one happened.
 */
package com.galletec.jMFB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class mainFormTest {

    private static mainForm form;
    private static Path shared;
    /**
     * Set by the repaint manager and checked only once all tests have run.
     */
    private static boolean workerPaintedTheWindow;
    private Path dir;

    @BeforeClass
    public static void startTheWindow() throws Exception {
        shared = Files.createTempDirectory("jMFB");
        Files.write(shared.resolve("download.zip"), zip(Map.of("a.txt", "a".getBytes(), "folder/b.txt", "b".getBytes())));
        Files.write(shared.resolve("rom.zip"), zip(rom()));
        // Three repos: index 0 holds plain files, index 1 points at nothing, index 2 is the ROM.
        Files.write(shared.resolve("repos.txt"), Arrays.asList(address("download.zip"), address("missing.zip"), address("rom.zip")));
        // Set before the form starts so that it reads this repos.txt.
        System.setProperty("user.dir", shared.toString());
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                // The |= keeps the flag once set; only components inside the mainForm count, and
                // worker threads are recognised by their SwingWorker name prefix.
                workerPaintedTheWindow |= c.getTopLevelAncestor() instanceof mainForm && Thread.currentThread().getName().startsWith("SwingWorker");
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        mainForm.main(new String[0]);
        waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
        form = (mainForm) Frame.getFrames()[0];
        waitFor(() -> form.timezoneComboBox.getSelectedIndex() == 76);
    }

    @AfterClass
    public static void workersChangeTheWindowOnTheEventThreadOnly() {
        assertFalse(workerPaintedTheWindow);
    }

    @Before
    public void newWorkingDirectory() throws Exception {
        // repos.txt is not read again, so the repo list keeps the shared addresses while rom/ and
        // the logs go to this folder.
        dir = Files.createTempDirectory("jMFB");
        System.setProperty("user.dir", dir.toString());
        // The menu's workers leave the start button disabled.
        SwingUtilities.invokeAndWait(() -> {
            form.statusLabel.setText("");
            form.startButton.setEnabled(true);
        });
    }

    @Test
    public void startFillsTheTimezonesAndTheRepoList() {
        assertEquals(80, form.timezoneIds.size());
        assertEquals("Magadan", form.timezoneComboBox.getItemAt(76));
        assertEquals("Asia/Magadan", form.timezoneIds.get(76));
        assertEquals(address("rom.zip"), form.itemList.getModel().getElementAt(2));
    }

    @Test
    public void logsPlainMessagesStampedAndWarningsApart() throws Exception {
        mainForm.logger.info("plain message");
        mainForm.logger.info("a warning here");
        // A plain message gets an [h:mm] or [hh:mm] stamp in Logging.txt, while the warning lands
        // unstamped in Warnings.txt.
        assertTrue(read("Logging.txt").matches("\\[\\d{1,2}:\\d\\d\\] plain message\\R"));
        assertEquals("a warning here" + System.lineSeparator(), read("Warnings.txt"));
    }

    @Test
    public void downloadUnpacksTheSelectedRepoIntoRom() throws Exception {
        form.itemList.setSelectedIndex(0);
        // Menu 0 item 0 is Download from git.
        form.getJMenuBar().getMenu(0).getItem(0).doClick();
        waitFor(() -> form.statusLabel.getText().startsWith("Files from git are in"));
        assertEquals("ab", read("rom/a.txt") + read("rom/folder/b.txt"));
        assertEquals(100, form.progressBar.getValue());
    }

    @Test
    public void downloadFromAMissingAddressIsLoggedAndUnpacksNothing() throws Exception {
        form.itemList.setSelectedIndex(1);
        form.getJMenuBar().getMenu(0).getItem(0).doClick();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        // The error dialog is closed so it does not stay open into later tests.
        Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose);
        assertTrue(read("Logging.txt").contains("FileNotFoundException"));
        // rom/ is never created because the connection fails before anything is unpacked.
        assertFalse(Files.exists(dir.resolve("rom")));
    }

    @Test
    public void deodexRebuildsTheArchivesAndWritesTheTimezone() throws Exception {
        SwingUtilities.invokeAndWait(() -> form.timezoneComboBox.setSelectedIndex(3));
        deodexThroughTheMenu();
        // Index 76 is restored so later tests see the same selection as at start.
        SwingUtilities.invokeAndWait(() -> form.timezoneComboBox.setSelectedIndex(76));
        assertTrue(isDeodexed("framework/f") && isDeodexed("app/A"));
        // B.odex has no archive beside it, so it is left in place and named in the warnings.
        assertTrue(Files.exists(dir.resolve("rom/system/app/B.odex")));
        assertTrue(read("Warnings.txt").contains("B.odex"));
        assertEquals("ro.build.id=1\npersist.sys.timezone=America/Los_Angeles\n", read("rom/system/build.prop"));
        assertEquals(100, form.progressBar.getValue());
    }

    @Test
    public void verbositySetsWhatDeodexLogs() throws Exception {
        // Item 2 is Quiet, which drops both NORMAL and VERBOSE messages, so no Logging.txt
        // appears.
        form.getJMenuBar().getMenu(1).getItem(2).doClick();
        deodexThroughTheMenu();
        assertFalse(Files.exists(dir.resolve("Logging.txt")));
        form.getJMenuBar().getMenu(1).getItem(1).doClick();
        deodexThroughTheMenu();
        // Back to Normal so later tests log as usual.
        form.getJMenuBar().getMenu(1).getItem(0).doClick();
        // The start, a line for each of the two files deodexed, and the end.
        assertEquals(4, Files.readAllLines(dir.resolve("Logging.txt")).size());
    }

    @Test
    public void startButtonDownloadsAndDeodexes() throws Exception {
        form.itemList.setSelectedIndex(2);
        form.startButton.doClick();
        waitFor(() -> form.statusLabel.getText().equals("Deodexing done") && form.startButton.isEnabled());
        assertTrue(isDeodexed("app/A"));
    }

    private void deodexThroughTheMenu() throws Exception {
        // The ROM is written again on each call, so the second run here starts from fresh .odex
        // files.
        for (Map.Entry<String, byte[]> file : rom().entrySet()) {
            Files.createDirectories(dir.resolve("rom/" + file.getKey()).getParent());
            Files.write(dir.resolve("rom/" + file.getKey()), file.getValue());
        }
        // Clearing the status first makes the wait below see this run's Deodexing done rather than
        // an earlier one.
        SwingUtilities.invokeAndWait(() -> form.statusLabel.setText(""));
        form.getJMenuBar().getMenu(0).getItem(1).doClick();
        waitFor(() -> form.statusLabel.getText().equals("Deodexing done"));
    }

    /**
     * Two odex files with their archives, one with none, and a build.prop.
     */
    private static Map<String, byte[]> rom() throws Exception {
        // The same minimal archive serves as both f.jar and A.apk, and deodex adds classes.dex to
        // each.
        byte[] archive = zip(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes()));
        return Map.of("system/framework/f.jar", archive, "system/framework/f.odex", odex("Lf;"), "system/app/A.apk", archive,
                "system/app/A.odex", odex("LA;"), "system/app/B.odex", odex("LB;"),
                "system/build.prop", "ro.build.id=1\npersist.sys.timezone=Europe/London\n".getBytes());
    }

    /**
     * The 40-byte odex header, a dex that smali makes of one class, and an empty dependency table.
     */
    private static byte[] odex(String type) throws Exception {
        Path smali = Files.createTempFile("jMFB", ".smali");
        Files.write(smali, (".class public " + type + "\n.super Ljava/lang/Object;\n"
                + ".method public static f()V\n.registers 0\nreturn-void\n.end method\n").getBytes());
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = smali + ".dex";
        assertTrue(Smali.assemble(options, smali.toString()));
        byte[] dex = Files.readAllBytes(Paths.get(options.outputDexFile));
        // allocate zero-fills, so the trailing 16-byte table is all zeros; a 700-byte dex gives a
        // 756-byte file with the table at 740.
        ByteBuffer odex = ByteBuffer.allocate(40 + dex.length + 16).order(ByteOrder.LITTLE_ENDIAN);
        // After the eight leading bytes come the dex offset 40, the dex length, the table offset
        // 40 + dex.length and the table length 16, all little-endian.
        odex.put("dey\n036\0".getBytes()).putInt(40).putInt(dex.length).putInt(40 + dex.length).putInt(16);
        return odex.put(40, dex).array();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private boolean isDeodexed(String name) throws Exception {
        Path system = dir.resolve("rom/system");
        // Names under app are checked as .apk, the rest as .jar.
        try (ZipFile zip = new ZipFile(system.resolve(name + (name.startsWith("app") ? ".apk" : ".jar")).toFile())) {
            // Deodexed means the archive now holds classes.dex and the .odex beside it is gone.
            return zip.getEntry("classes.dex") != null && !Files.exists(system.resolve(name + ".odex"));
        }
    }

    private static String address(String name) {
        // A file: URI, so URL.openConnection reads the archive from disk.
        return shared.resolve(name).toUri().toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 100 ms up to 600 times, about a minute, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
