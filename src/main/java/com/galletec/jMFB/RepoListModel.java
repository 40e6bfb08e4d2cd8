/*
 * Serves a fixed list of three repository names to a Swing list. The array never changes, so no
 * change events are fired, and the form argument is not kept.
 */
package com.galletec.jMFB;

import javax.swing.AbstractListModel;

final class RepoListModel extends AbstractListModel {

    private String[] repoNames = new String[]{
                "Repo1",
                "Repo2",
                "Repo3"
            };

    RepoListModel(mainForm form) {
    }

    @Override
    public final int getSize() {
        return this.repoNames.length;
    }

    @Override
    public final Object getElementAt(int index) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return this.repoNames[index];
    }
}
