/*
 * Shows git download progress on the form: sizes in MB go to the label at two decimals, and the
 * raw downloaded and total counts set the bar's percentage.
 */
package com.galletec.jMFB;

import java.math.BigDecimal;

final class GitDownloadProgressUpdater implements Runnable {

    private mainForm form;
    private BigDecimal downloadedMb, totalMb;
    private double downloaded, total;

    GitDownloadProgressUpdater(mainForm form, BigDecimal downloadedMb, BigDecimal totalMb, double downloaded, double total) {
        this.form = form;
        this.downloadedMb = downloadedMb;
        this.totalMb = totalMb;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public final void run() {
        // ROUND_HALF_DOWN rounds a dropped 5 toward zero, so 1.235 shows as 1.23 while 1.236 shows
        // as 1.24.
        form.statusLabel.setText("Getting files from git (" + downloadedMb.setScale(2, BigDecimal.ROUND_HALF_DOWN) + "MB of " + totalMb.setScale(2, BigDecimal.ROUND_HALF_DOWN) + "MB downloaded)...");
        // For example, 5 of 20 gives 0.25 times 100, a bar value of 25.
        form.progressBar.setValue((int) Math.round(downloaded / total * 100));
    }
}
