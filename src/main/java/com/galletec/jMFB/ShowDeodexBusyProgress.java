/*
 * Puts the form's progress bar into its indeterminate busy animation, with the maximum reset to
 * 100.
 */
package com.galletec.jMFB;

final class ShowDeodexBusyProgress implements Runnable {

    private mainForm form;

    ShowDeodexBusyProgress(mainForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        form.progressBar.setMaximum(100);
        form.progressBar.setIndeterminate(true);
    }
}
