/*
 * Runs mainForm.access$900 on a background thread after queuing a request on the event thread to
 * disable the form's start button. The byte constructor ignores its argument and delegates to the
 * private one.
 */
package com.galletec.jMFB;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class ButtonDisablingWorker extends SwingWorker {

    private mainForm form;

    private ButtonDisablingWorker(mainForm form) {
        this.form = form;
    }

    @Override
    protected final Object doInBackground() {
        SwingUtilities.invokeLater(() -> this.form.startButton.setEnabled(false));
        mainForm.access$900(form);
        return null;
    }

    ButtonDisablingWorker(mainForm form, byte unused) {
        this(form);
    }
}
