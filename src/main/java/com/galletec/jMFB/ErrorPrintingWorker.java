/*
 * Disables the start button, then runs mainForm.access$800 on a background thread. Any Throwable
 * it raises is caught, and only its message is written to standard output.
 */
package com.galletec.jMFB;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class ErrorPrintingWorker extends SwingWorker {

    private mainForm form;

    private ErrorPrintingWorker(mainForm form) {
        this.form = form;
    }

    @Override
    protected final Object doInBackground() {
        SwingUtilities.invokeLater(() -> this.form.startButton.setEnabled(false));
        try {
            mainForm.access$800(form);
        } catch (Throwable t) {
            // Only the message is printed, and it may be null. The stack trace is not kept.
            System.out.println(t.getMessage());
        }
        return null;
    }

    ErrorPrintingWorker(mainForm form, byte unused) {
        this(form);
    }
}
