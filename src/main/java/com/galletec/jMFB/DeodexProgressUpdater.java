/*
 * Shows deodex progress on the form: the label gets the counts cut to whole numbers, and the bar
 * gets done/total as a rounded percentage.
 */
package com.galletec.jMFB;

final class DeodexProgressUpdater implements Runnable {

    private mainForm form;
    private double done, total;

    DeodexProgressUpdater(mainForm form, double done, double total) {
        this.form = form;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        form.statusLabel.setText("Deodexing (" + (int) done + " of " + (int) total + " done)...");
        // For example, done 3 and total 8 give 37.5, which rounds to 38. With both at 0 the NaN
        // rounds to 0.
        form.progressBar.setValue((int) Math.round((done / total) * 100));
    }
}
