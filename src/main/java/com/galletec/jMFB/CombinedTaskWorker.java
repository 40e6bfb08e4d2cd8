/*
 * Disables the start button, then runs mainForm.access$800 and mainForm.access$900 in that order
 * on a background thread, and queues the button's re-enabling once both return.
 */
package com.galletec.jMFB;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class CombinedTaskWorker extends SwingWorker {

    private mainForm form;

    private CombinedTaskWorker(mainForm form) {
        this.form = form;
    }

    @Override
    protected final Object doInBackground() {
        SwingUtilities.invokeLater(() -> this.form.startButton.setEnabled(false));
        mainForm.access$800(form);
        mainForm.access$900(form);
        // This step is reached only if neither call throws. An exception ends doInBackground
        // first, so the button stays disabled.
        SwingUtilities.invokeLater(() -> this.form.startButton.setEnabled(true));
        return null;
    }

    CombinedTaskWorker(mainForm form, byte unused) {
        this(form);
    }
}
