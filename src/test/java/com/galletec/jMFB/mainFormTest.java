package com.galletec.jMFB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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
