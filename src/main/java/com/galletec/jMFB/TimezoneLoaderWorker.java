/*
 * Parses the bundled timezones.xml on a background thread, then fills the form's timezone combo
 * box and rebuilds its item list on the event thread. Each timezone element's text becomes a combo
 * entry, and its id attribute goes to form.timezoneIds at the same position, so the two stay
 * index-aligned. Configuration, parse and read errors are logged and shown in a dialog.
 */
package com.galletec.jMFB;

import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class TimezoneLoaderWorker extends SwingWorker {

    private mainForm form;

    private TimezoneLoaderWorker(mainForm form) {
        this.form = form;
    }

    @Override
    protected final Object doInBackground() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Validation is off and comment nodes are dropped, so only the timezone elements, their
        // text and their id attributes are used.
        factory.setValidating(false);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setIgnoringComments(true);
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
            // A null handler leaves error reporting to the parser's default behaviour.
            builder.setErrorHandler(null);
        } catch (ParserConfigurationException e) {
            mainForm.logger.info(e.getMessage());
            JOptionPane.showMessageDialog(null, "<html><table width=300>" + e.getMessage());
        }
        Document doc = null;
        try {
            // The file is read from the classpath, so it must be packaged under exactly this path.
            doc = builder.parse(this.getClass().getResource("/com/galletec/jMFB/resources/timezones.xml").openStream());
        } catch (SAXException e) {
            mainForm.logger.info(e.getMessage());
            JOptionPane.showMessageDialog(null, "<html><table width=300>" + e.getMessage());
        } catch (IOException e) {
            mainForm.logger.info(e.getMessage());
            JOptionPane.showMessageDialog(null, "<html><table width=300>" + e.getMessage());
        }
        NodeList timezoneNodes = doc.getElementsByTagName("timezone");
        // The combo box and the list are the window's, so they are filled on the event thread.
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < timezoneNodes.getLength(); i++) {
                Node timezoneNode = timezoneNodes.item(i);
                this.form.timezoneComboBox.addItem(timezoneNode.getTextContent());
                this.form.timezoneIds.add(timezoneNode.getAttributes().getNamedItem("id").getTextContent());
            }
            DefaultListModel repoModel = new DefaultListModel();
            this.form.itemList.setModel(repoModel);
            // Copies the first form.itemCount entries of form.items into a fresh model, so
            // itemCount must not exceed the size of items.
            for (int i = 0; i < this.form.itemCount; i++) {
                repoModel.addElement(this.form.items.get(i));
            }
            // This runs after the combo is filled. setSelectedIndex throws
            // IllegalArgumentException unless the combo holds at least 77 entries.
            this.form.timezoneComboBox.setSelectedIndex(76);
        });
        return null;
    }

    TimezoneLoaderWorker(mainForm form, byte unused) {
        this(form);
    }
}
