/*
 * Formats log records and appends each message to a text file in the working directory. Messages
 * containing "warning" go to Warnings.txt; the others go to Logging.txt with a time prefix.
 * Whatever the file outcome, the returned text is the bare message plus a line separator.
 */
package com.galletec.jMFB;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import javax.swing.JOptionPane;

final class LogFileFormatter extends Formatter {

    /**
     * The form argument is not kept.
     */
    LogFileFormatter(mainForm form) {
    }

    @Override
    public final String format(LogRecord record) {
        try {
            Date currentDate = new Date();
            // H is the hour from 0 to 23 without padding, so 9:05 in the morning is written as
            // "[9:05] ".
            SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
            // The match is case-sensitive, so a message containing "Warning" still goes to
            // Logging.txt.
            if (!record.getMessage().contains("warning")) {
                // The file is opened in append mode and closed after each record, so earlier lines
                // are kept.
                FileWriter logFileWriter = new FileWriter(System.getProperty("user.dir") + File.separatorChar + "Logging.txt", true);
                logFileWriter.write("[" + dateFormat.format(currentDate) + "] " + record.getMessage() + System.getProperty("line.separator"));
                logFileWriter.close();
            } else {
                FileWriter logFileWriter = new FileWriter(System.getProperty("user.dir") + File.separatorChar + "Warnings.txt", true);
                logFileWriter.write(record.getMessage() + System.getProperty("line.separator"));
                logFileWriter.close();
            }
        } catch (Exception ex) {
            StringWriter details = new StringWriter();
            ex.printStackTrace(new PrintWriter(details));
            // The failure's stack trace is logged and shown in a dialog. The message is still
            // returned below.
            mainForm.logger.info(details.toString());
            JOptionPane.showMessageDialog(null, "<html><table width=300>" + details.toString());
        }
        return record.getMessage() + System.getProperty("line.separator");
    }
}
