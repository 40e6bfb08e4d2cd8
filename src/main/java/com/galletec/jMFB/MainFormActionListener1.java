/*
 * Forwards each action event, with the form it was built for, to mainForm.access$000 and does
 * nothing else.
 */
package com.galletec.jMFB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainFormActionListener1 implements ActionListener {

    private mainForm form;

    MainFormActionListener1(mainForm form) {
        this.form = form;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        mainForm.access$000(form, e);
    }
}
