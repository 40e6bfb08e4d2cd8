/*
 * Switches the form's progress bar to the indeterminate busy animation and resets its maximum to
 * 100.
 */
package com.galletec.jMFB;

final class ShowGitBusyProgress implements Runnable {

    private mainForm form;

    ShowGitBusyProgress(mainForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        form.progressBar.setMaximum(100);
        form.progressBar.setIndeterminate(true);
    }
}
