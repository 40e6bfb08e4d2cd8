package com.galletec.jMFB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class mainFormTest {

    private static mainForm form;
    private static Path shared;
    private Path dir;

    @BeforeClass
    public static void startTheWindow() throws Exception {
        shared = Files.createTempDirectory("jMFB");
        Files.write(shared.resolve("download.zip"), zip(Map.of("a.txt", "a".getBytes(), "folder/b.txt", "b".getBytes())));
        Files.write(shared.resolve("repos.txt"), Arrays.asList(address("download.zip"), address("missing.zip"), address("rom.zip")));
        System.setProperty("user.dir", shared.toString());
        mainForm.main(new String[0]);
        waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
        form = (mainForm) Frame.getFrames()[0];
        waitFor(() -> form.timezoneComboBox.getSelectedIndex() == 76);
    }

    @Before
    public void newWorkingDirectory() throws Exception {
        dir = Files.createTempDirectory("jMFB");
        System.setProperty("user.dir", dir.toString());
        SwingUtilities.invokeAndWait(() -> form.statusLabel.setText(""));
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
        assertTrue(read("Logging.txt").matches("\\[\\d{1,2}:\\d\\d\\] plain message\\R"));
        assertEquals("a warning here" + System.lineSeparator(), read("Warnings.txt"));
    }

    @Test
    public void downloadUnpacksTheSelectedRepoIntoRom() throws Exception {
        form.itemList.setSelectedIndex(0);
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
        Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose);
        assertTrue(read("Logging.txt").contains("FileNotFoundException"));
        assertFalse(Files.exists(dir.resolve("rom")));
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

    private static String address(String name) {
        return shared.resolve(name).toUri().toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
