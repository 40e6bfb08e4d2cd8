/*
 * Sets the bar's maximum to 100 to match GitDownloadProgressUpdater's percentages. It then shows a
 * preparing message and turns off the busy animation.
 */
package com.galletec.jMFB;

final class PrepareGitDownloadTask implements Runnable {

    private mainForm form;

    PrepareGitDownloadTask(mainForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        this.form.progressBar.setMaximum(100);
        this.form.statusLabel.setText("Preparing to download from git...");
        this.form.progressBar.setIndeterminate(false);
    }
}
