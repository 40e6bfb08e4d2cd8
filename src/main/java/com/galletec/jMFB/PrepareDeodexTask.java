/*
 * Sets the bar's maximum to 100 to match DeodexProgressUpdater's percentages. It then shows a
 * preparing message and turns off the busy animation.
 */
package com.galletec.jMFB;

final class PrepareDeodexTask implements Runnable {

    private mainForm form;

    PrepareDeodexTask(mainForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        this.form.progressBar.setMaximum(100);
        this.form.statusLabel.setText("Preparing to deodex...");
        this.form.progressBar.setIndeterminate(false);
    }
}
