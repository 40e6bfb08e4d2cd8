/*
 * Forwards each action event, with the form it was built for, to mainForm.access$100 and does
 * nothing else.
 */
package com.galletec.jMFB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainFormActionListener2 implements ActionListener {

    private mainForm form;

    MainFormActionListener2(mainForm form) {
        this.form = form;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        mainForm.access$100(form, e);
    }
}
