/*
 * Shows the name and body of the paper whose rowid is the "id" argument.
 */
package com.talnora.android.followme;

public class AbstractDetailFragment extends FMTemplateFragment {
    public AbstractDetailFragment() {
        super("SELECT name, body FROM papers WHERE rowid = ?");
    }
}
