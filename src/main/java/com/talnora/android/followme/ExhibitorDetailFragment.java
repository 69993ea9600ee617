/*
 * Shows the name and description of the exhibitor whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class ExhibitorDetailFragment extends FMTemplateFragment {
    public ExhibitorDetailFragment() {
        super("SELECT name, description FROM exhibitors WHERE rowid = ?");
    }
}
