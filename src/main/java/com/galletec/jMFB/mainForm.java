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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;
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

/**
 * The main window. The start button downloads the selected repo into rom/ and deodexes it; the
 * menu runs either step alone and sets how much they log.
 */
public class mainForm extends JFrame {

    static Logger logger = Logger.getLogger("com.galletec.jMFB");

    JButton startButton = new JButton("Start");
    JLabel statusLabel = new JLabel("Ready");
    JProgressBar progressBar = new JProgressBar();
    JComboBox timezoneComboBox = new JComboBox();
    JList itemList = new JList(new RepoListModel(this));
    ArrayList<String> timezoneIds = new ArrayList<String>();
    ArrayList<String> items = new ArrayList<String>();
    int itemCount;
    private Verbosity verbosity = Verbosity.NORMAL;

    mainForm() {
        super("jMFB");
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
        JMenuItem[] verbosityItems = {new JRadioButtonMenuItem("Normal", true), new JRadioButtonMenuItem("Verbose"), new JRadioButtonMenuItem("Quiet")};
        verbosityItems[0].addActionListener(new MainFormActionListener4(this));
        verbosityItems[1].addActionListener(new MainFormActionListener5(this));
        verbosityItems[2].addActionListener(new MainFormActionListener6(this));
        for (JMenuItem item : verbosityItems) {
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
            report(e);
        }
        itemCount = items.size();
        new TimezoneLoaderWorker(this, (byte) 0).execute();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new mainForm().setVisible(true));
    }

    static void access$000(mainForm form, ActionEvent e) {
        new CombinedTaskWorker(form, (byte) 0).execute();
    }

    static void access$100(mainForm form, ActionEvent e) {
        new ErrorPrintingWorker(form, (byte) 0).execute();
    }

    static void access$200(mainForm form, ActionEvent e) {
        new ButtonDisablingWorker(form, (byte) 0).execute();
    }

    static void access$300(mainForm form, ActionEvent e) {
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
            if (index < 0) {
                throw new IOException("No repo is selected");
            }
            String address = form.items.get(index);
            form.log(Verbosity.NORMAL, "Getting files from " + address);
            SwingUtilities.invokeLater(new ShowGitBusyProgress(form));
            URLConnection connection = new URL(address).openConnection();
            double total = connection.getContentLengthLong();
            SwingUtilities.invokeLater(new PrepareGitDownloadTask(form));
            File archive = File.createTempFile("jMFB", ".zip");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65536];
                double done = 0;
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    SwingUtilities.invokeLater(new GitDownloadProgressUpdater(form, BigDecimal.valueOf(done / 1048576), BigDecimal.valueOf(total / 1048576), done, total));
                }
            }
            try (ZipFile zip = new ZipFile(archive)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    Path target = rom().resolve(entry.getName());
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

    static void access$900(mainForm form) {
    }

    private static Path rom() {
        return Paths.get(System.getProperty("user.dir"), "rom");
    }

    private void log(Verbosity level, String message) {
        if (verbosity == Verbosity.VERBOSE || verbosity == level) {
            logger.info(message);
        }
    }

    /**
     * Logs a failure and shows it in a dialog.
     */
    private static void report(Exception e) {
        logger.info(e.toString());
        JOptionPane.showMessageDialog(null, "<html><table width=300>" + e);
    }
}
